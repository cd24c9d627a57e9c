/*
 * Presents a parameter as one fixed-size JButton inside a panel that getJPanel builds on first
 * call. The button holds no value. A left-button release inside the button while it is enabled
 * counts as a press, and each press notifies the registered GuiParameterChangeListener objects
 * with adjusting set to false. Text, size and the enabled flag are kept in fields so they can be
 * set before the panel exists; text, enabled and visible are also pushed to components that
 * already exist.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GuiParameterButtonImpl implements GuiParameterButton, GuiParameter, Cloneable, ChangeListener, ActionListener {

   private javax.swing.JPanel ourPanel = null;
   private JButton ourButton = null;
   private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList; // the listeners that react to changes in this data
   private String directory = "";
   private String buttonText = ""; // the text for the button
   private int buttonHeight = 20; // the height for the button
   private int buttonWidth = 50; // the width for the button
   private int weight = 0;
   String labelText = null;
   String toolTipText = null;
   private boolean borderVisible = true;
   private boolean enabled = true;
   private boolean visible = true;

   public javax.swing.JPanel getJPanel() throws ApplicationException {
      // if panel already exists, return it
      if( ourPanel != null ) {
         return ourPanel;
      }

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      ourPanel = new javax.swing.JPanel();
      ourPanel.setLayout( gridBag );

      // default the label text
      if( labelText == null ) {
         labelText = "";
      }

      // create the button
      ourButton = new JButton();
      ourButton.setText( buttonText );
      // Width and height are read only here, as minimum, maximum and preferred size, so a layout
      // can neither stretch nor shrink the button; later calls to the size setters do not change
      // the button on screen.
      ourButton.setMinimumSize( new Dimension( buttonWidth, buttonHeight ) );
      ourButton.setMaximumSize( new Dimension( buttonWidth, buttonHeight ) );
      ourButton.setPreferredSize( new Dimension( buttonWidth, buttonHeight ) );
      ourButton.setEnabled( enabled );
      // Press detection uses the raw mouse events instead of the button's own action events.
      ourButton.addMouseListener( new MouseListener() {

         @Override
         public void mouseClicked( MouseEvent event ) {
            ;
         }

         @Override
         public void mousePressed( MouseEvent event ) {
            ;
         }

         @Override
         public void mouseReleased( MouseEvent event ) {
            // Because the release point must lie inside the button, a press dragged off before
            // release fires nothing; the enabled check keeps a disabled button silent.
            if( SwingUtilities.isLeftMouseButton( event ) && ourButton.isEnabled() && ourButton.contains( event.getPoint() ) ) {
               buttonPressed();
            }
         }

         @Override
         public void mouseEntered( MouseEvent event ) {
            ;
         }

         @Override
         public void mouseExited( MouseEvent event ) {
            ;
         }
      } );
      ourPanel.add( ourButton );

      ourPanel.setBorder( BorderFactory.createEmptyBorder() );

      ourPanel.setVisible( visible );
      return ourPanel;
   }

   /**
    * Reports the press to listeners as a finished change; since a mouse callback cannot throw
    * ApplicationException, a listener failure asks the application to shut down.
    */
   private void buttonPressed() {
      try {
         fireGUIParameterChangeListenerDataChanged( this, false );
      } catch ( ApplicationException ae ) {
         Application.getInstance().requestApplicationShutdown( new ApplicationException( "Problem firing the data change events.", ae ) );
      }
   }

   public void stateChanged( ChangeEvent event ) {
   }

   public void actionPerformed( ActionEvent event ) {
   }

   private void fireGUIParameterChangeListenerDataChanged( GuiParameterData source, boolean mouseIsPressed ) throws ApplicationException {
      ArrayList<?> targets = null;
      synchronized( this ) {
         if( GUIParameterChangeListenerList == null ) {
            return;
         }
         // The list is copied inside the lock, so listeners can change the registrations during
         // dataChanged without breaking the loop.
         targets = ( ArrayList<?> ) GUIParameterChangeListenerList.clone();
      }

      for( int i = 0; i < targets.size(); i++ ) {
         ( ( GuiParameterChangeListener ) targets.get( i ) ).dataChanged( source, mouseIsPressed );
      }
   }

   public void setWeight( int value ) {
      weight = value;
   }

   public int getWeight() {
      return weight;
   }

   public void setLabelText( String label ) {
      this.labelText = label;
   }

   public String getLabelText() {
      return this.labelText;
   }

   public void setToolTipText( String label ) {
      this.toolTipText = label;
   }

   public String getToolTipText() {
      return this.toolTipText;
   }

   /**
    * Object.clone makes a shallow copy: the clone shares the listener list, button and panel, so
    * once the panel is built, the clone's getJPanel returns this same panel.
    */
   @SuppressWarnings( "unchecked" )
   @Override
   public Object cloneMe() throws CloneNotSupportedException {
      return clone();
   }

   @Override
   public void setBorderVisible( boolean value ) {
      this.borderVisible = value;
   }

   @Override
   public boolean isBorderVisible() {
      return this.borderVisible;
   }

   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Only the button follows the flag; the panel itself stays enabled.
    */
   public void setEnabled( boolean value ) {
      enabled = value;
      if( ourButton != null ) {
         ourButton.setEnabled( enabled );
      }
   }

   public boolean isVisible() {
      return visible;
   }

   public void setVisible( boolean value ) {
      visible = value;
      if( ourPanel != null ) {
         ourPanel.setVisible( visible );
      }
   }

   /**
    * The list is created on the first add; a remove before any add does nothing.
    */
   public void addGUIParameterChangeListener( GuiParameterChangeListener listener ) throws ApplicationException {
      if( GUIParameterChangeListenerList == null ) {
         GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
      }
      GUIParameterChangeListenerList.add( listener );
   }

   public void removeGUIParameterChangeListener( GuiParameterChangeListener listener ) throws ApplicationException {
      if( GUIParameterChangeListenerList != null ) {
         GUIParameterChangeListenerList.remove( listener );
      }
   }

   public String getDirectory() {
      return this.directory;
   }

   /**
    * Unlike height and width, new text is pushed to a button that already exists.
    */
   @Override
   public void setButtonText( String text ) {
      buttonText = text;
      if( ourButton != null ) {
         ourButton.setText( text );
      }
   }

   @Override
   public int getButtonHeight() {
      return buttonHeight;
   }

   @Override
   public void setButtonHeight( int value ) {
      buttonHeight = value;
   }

   @Override
   public int getButtonWidth() {
      return buttonWidth;
   }

   @Override
   public void setButtonWidth( int value ) {
      buttonWidth = value;
   }

}
