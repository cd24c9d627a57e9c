/*
 * Lets the user pick a color in a JColorChooser that keeps its RGB and HSB tabs, shows the pick in
 * a small swatch, and reports changes to the registered GuiParameterChangeListener objects.
 * getJPanel builds the label, chooser and swatch once and subscribes stateChanged to the chooser's
 * selection model. A user pick reaches dataValue through stateChanged. setValue writes both
 * dataValue and the chooser, and raises setValueCalled so the resulting model event is not
 * reported a second time. Colors are copied on the way in and out, and setValue needs getJPanel to
 * have run first, because it uses the chooser and swatch directly.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GuiParameterColorImpl implements GuiParameterColor, GuiParameter, Cloneable, ChangeListener {

   /**
    * Preferred width and height, in pixels, of the bordered wrapper around the swatch.
    */
   private final static int SWATCH_SIZE = 40;
   private DebuggerService bug;
   private Color dataValue; // The value of this piece of data
   private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList; // the listeners that react to changes in this data
   private JColorChooser ourChooser;
   private JPanel colorSwatch;
   private javax.swing.JPanel ourPanel = null;
   private boolean mouseIsPressed = false;
   /**
    * Raised by setValue around its chooser update so stateChanged can tell a change made in code
    * from a user pick.
    */
   private boolean setValueCalled = false;
   private int weight = 0;
   String labelText = null;
   String toolTipText = null;
   private boolean borderVisible = true;
   private boolean enabled = true;
   private boolean visible = true;

   /**
    * Any exception from the debugger lookup is ignored here, which leaves bug null.
    */
   public GuiParameterColorImpl() {
      try {
         bug = ( DebuggerService ) Application.getUtilities().getModuleManager().getModule( "debugger" );
      } catch ( Exception ae ) {
         ; // do nothing
      }
   }

   /**
    * Stores a copy and touches no component; call it before getJPanel, which builds the chooser
    * from this value and copies it, so the value cannot be null.
    */
   public void setInitialValue( Color value ) {
      dataValue = copyColor( value );
   }

   /**
    * The chooser is updated while setValueCalled is raised, so its change event is dropped;
    * listeners fire only from the notify branch below, with trackingMouse as the adjusting flag.
    */
   public void setValue( Color value, boolean fireListeners, boolean trackingMouse ) throws ApplicationException {
      dataValue = copyColor( value );
      setValueCalled = true; // tell ChangeListener not to fire events.
      ourChooser.setColor( dataValue );
      // An unchanged color fires no event to consume the flag, so it is lowered here as well.
      setValueCalled = false;
      updateColorSwatch();
      if( fireListeners == true ) {
         fireGUIParameterChangeListenerDataChanged( this, trackingMouse );
      }
   }

   /**
    * Returns a copy, so callers never hold the instance stored here.
    */
   public Color getValue() {
      return copyColor( dataValue );
   }

   public synchronized void addGUIParameterChangeListener( GuiParameterChangeListener listener ) {
      if( GUIParameterChangeListenerList == null ) {
         GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
      }
      GUIParameterChangeListenerList.add( listener );
   }

   public synchronized void removeGUIParameterChangeListener( GuiParameterChangeListener listener ) {
      if( GUIParameterChangeListenerList != null ) {
         GUIParameterChangeListenerList.remove( listener );
      }
   }

   private void fireGUIParameterChangeListenerDataChanged( GuiParameterData source, boolean mouseIsPressed ) throws ApplicationException {
      ArrayList<?> targets = null;
      synchronized( this ) {
         if( GUIParameterChangeListenerList == null ) {
            return;
         }
         // Listeners run on a snapshot taken under the lock, so a listener can add or remove
         // listeners during dataChanged.
         targets = ( ArrayList<?> ) GUIParameterChangeListenerList.clone();
      }

      for( int i = 0; i < targets.size(); i++ ) {
         ( ( GuiParameterChangeListener ) targets.get( i ) ).dataChanged( source, mouseIsPressed );
      }
   }

   public JPanel getJPanel() throws ApplicationException {
      // if panel already exists, return it
      if( ourPanel != null ) {
         return ourPanel;
      }

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      ourPanel = new JPanel();
      ourPanel.setLayout( gridBag );

      // create the label
      if( labelText == null ) {
         labelText = "";
      }
      JLabel label = new JLabel( labelText, SwingConstants.LEFT );
      label.setAlignmentX( JLabel.CENTER_ALIGNMENT );

      // create the color chooser without the swatches panel
      ourChooser = new JColorChooser( copyColor( dataValue ) );
      // An empty panel replaces the default preview.
      ourChooser.setPreviewPanel( new JPanel() );
      AbstractColorChooserPanel oldPanels[] = ourChooser.getChooserPanels();
      // Panels are matched by class name; only the swatch panel is removed, and the RGB and HSB
      // branches leave their panels in place.
      for( int i = 0; i < oldPanels.length; i++ ) {
         String clsName = oldPanels[i].getClass().getName();
         if( clsName.equals( "javax.swing.colorchooser.DefaultSwatchChooserPanel" ) ) {
            ourChooser.removeChooserPanel( oldPanels[i] );
         } else if( clsName.equals( "javax.swing.colorchooser.DefaultRGBChooserPanel" ) ) {
            ;
         } else if( clsName.equals( "javax.swing.colorchooser.DefaultHSBChooserPanel" ) ) {
            ;
         }
      }
      // Because stateChanged listens on the selection model, it sees every color change, whether
      // it comes from the user or from setColor.
      ourChooser.getSelectionModel().addChangeListener( this );

      // create and add the swatch
      colorSwatch = new JPanel();
      updateColorSwatch();
      JPanel jp = new JPanel();
      jp.setPreferredSize( new Dimension( SWATCH_SIZE, SWATCH_SIZE ) );
      jp.setLayout( new BorderLayout() );
      jp.setBorder( BorderFactory.createTitledBorder( "" ) );
      jp.add( colorSwatch, BorderLayout.CENTER );

      // resize the parts
      c.insets = new Insets( 2, 6, 2, 6 );
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.gridwidth = GridBagConstraints.RELATIVE;
      c.anchor = GridBagConstraints.WEST;
      gridBag.setConstraints( label, c );

      ourPanel.add( label );
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      // REMAINDER ends the first row at the swatch, and weightx 1.0 gives that column all the
      // extra width.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.CENTER;

      gridBag.setConstraints( jp, c );
      ourPanel.add( jp );

      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 0.0;
      // The chooser starts a second row and spans two columns, under both the label and the
      // swatch.
      c.gridwidth = 2;
      c.anchor = GridBagConstraints.WEST;
      gridBag.setConstraints( ourChooser, c );
      ourPanel.add( ourChooser );

      // set the tool tip text
      label.setToolTipText( toolTipText );
      ourChooser.setToolTipText( toolTipText );
      colorSwatch.setToolTipText( toolTipText );

      if( borderVisible ) {
         ourPanel.setBorder( BorderFactory.createTitledBorder( "" ) );
      } else {
         ourPanel.setBorder( BorderFactory.createEmptyBorder() );
      }

      ourPanel.setVisible( visible );
      return ourPanel;
   }

   /**
    * Called when the color chooser's selection changes. The change caused by
    * setValue is ignored; otherwise the chosen color is stored, the swatch is
    * updated and the listeners are notified.
    */
   public void stateChanged( ChangeEvent event ) {
      bug.logMessage( this, "entering stateChanged" );
      if( setValueCalled ) {
         bug.logMessage( this, "leaving stateChanged. setValue was called." );
         // Clearing the flag here means only the one event caused by setValue is skipped.
         setValueCalled = false;
         return; // do not fire events if setValue was called.
      }
      // The flag is read once, so every listener sees the value it had when this event arrived.
      boolean tempIsPressed = mouseIsPressed;
      dataValue = copyColor( ourChooser.getColor() );
      updateColorSwatch();

      try {
         fireGUIParameterChangeListenerDataChanged( this, tempIsPressed );
      } catch ( ApplicationException ae ) {
         // stateChanged cannot throw ApplicationException, so a listener failure asks the
         // application to shut down.
         Application.getInstance().requestApplicationShutdown( new ApplicationException( "Problem firing data change listeners.", ae ) );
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
    * Object.clone makes a shallow copy: the clone shares the chooser, swatch, panel and listener
    * list with this object.
    */
   @SuppressWarnings( "unchecked" )
   @Override
   public Object cloneMe() throws CloneNotSupportedException {
      return clone();
   }

   private void updateColorSwatch() {
      colorSwatch.setBackground( dataValue );
   }

   /**
    * Builds a new Color with the same red, green, blue and alpha; for example, (255, 128, 0, 200)
    * becomes an equal but separate instance. The input must not be null.
    */
   private Color copyColor( Color inColor ) {
      return new Color( inColor.getRed(), inColor.getGreen(), inColor.getBlue(), inColor.getAlpha() );
   }

   @Override
   public void setBorderVisible( boolean value ) {
      borderVisible = value;
   }

   @Override
   public boolean isBorderVisible() {
      return this.borderVisible;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   @Override
   public void setEnabled( boolean value ) {
      // Only the chooser and swatch follow the flag; the label and panel keep their state.
      enabled = value;
      if( ourChooser != null ) {
         ourChooser.setEnabled( enabled );
      }
      if( colorSwatch != null ) {
         colorSwatch.setEnabled( enabled );
      }
   }

   @Override
   public boolean isVisible() {
      return visible;
   }

   @Override
   public void setVisible( boolean value ) {
      this.visible = value;
      if( ourPanel != null ) {
         ourPanel.setVisible( this.visible );
      }
   }

}
