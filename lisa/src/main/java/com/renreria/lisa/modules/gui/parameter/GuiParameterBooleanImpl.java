/*
 * Backs a boolean parameter with one JCheckBox that getJPanel builds on first call. The value
 * lives in dataValue and changes by two paths: setValue pushes it into the checkbox, and
 * actionPerformed reads it back from the checkbox after a user click. Either path can notify the
 * registered GuiParameterChangeListener objects through one fire method, which copies the listener
 * list under the object's lock and calls each listener outside it. The enabled and visible flags
 * are kept in fields, applied when the panel is built, and pushed to components that already
 * exist.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GuiParameterBooleanImpl implements GuiParameterBoolean, GuiParameter, Cloneable, ActionListener {

   /**
    * Looked up from the module manager in the constructor and used for the log messages in
    * actionPerformed.
    */
   DebuggerService bug;
   private boolean dataValue; // The value of this piece of data
   private int weight = 0;
   String labelText = "";
   String toolTipText = "";
   private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList; // the listeners that react to changes in this data
   JCheckBox ourCheckBox = null;
   private javax.swing.JPanel ourPanel = null;
   private boolean borderVisible = true;
   private boolean enabled = true;
   private boolean visible = true;

   /**
    * Fetches the debugger module; if the lookup throws, the application is asked to shut down.
    */
   public GuiParameterBooleanImpl() {
      try {
         bug = ( DebuggerService ) Application.getUtilities().getModuleManager().getModule( "debugger" );
      } catch ( ApplicationException ae ) {
         Application.getInstance().requestApplicationShutdown( new ApplicationException( "Unable to get debugger!", ae ) );
      }
   }

   /**
    * Stores the value without touching the checkbox or any listener; a checkbox built later picks
    * it up through updateComponents.
    */
   public void setInitialValue( boolean value ) {
      dataValue = value;
   }

   @Override
   public void setValue( boolean value, boolean fireListeners, boolean trackingMouse ) throws ApplicationException {
      dataValue = value;
      // Calling setSelected on a JCheckBox fires no ActionEvent, so this does not re-enter
      // actionPerformed, and listeners fire only from the branch below.
      updateComponents();
      if( fireListeners == true ) {
         fireGUIParameterChangeListenerDataChanged( this, trackingMouse );
      }
   }

   @Override
   public boolean getValue() {
      return dataValue;
   }

   @Override
   public synchronized void addGUIParameterChangeListener( GuiParameterChangeListener listener ) {
      if( GUIParameterChangeListenerList == null ) {
         GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
      }
      GUIParameterChangeListenerList.add( listener );
   }

   @Override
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
         // The snapshot is taken while holding the lock, so a listener can add or remove listeners
         // during dataChanged without disturbing this loop, and no lock is held while listeners
         // run.
         targets = ( ArrayList<?> ) GUIParameterChangeListenerList.clone();
      }

      for( int i = 0; i < targets.size(); i++ ) {
         ( ( GuiParameterChangeListener ) targets.get( i ) ).dataChanged( source, mouseIsPressed );
      }
   }

   @Override
   public void setWeight( int value ) {
      weight = value;
   }

   @Override
   public int getWeight() {
      return weight;
   }

   @Override
   public void setLabelText( String label ) {
      this.labelText = label;
   }

   @Override
   public String getLabelText() {
      return this.labelText;
   }

   @Override
   public void setToolTipText( String label ) {
      this.toolTipText = label;
   }

   @Override
   public String getToolTipText() {
      return this.toolTipText;
   }

   /**
    * Object.clone makes a shallow copy: the clone shares the listener list, checkbox and panel, so
    * once this object has built its panel, the clone's getJPanel returns that same panel.
    */
   @SuppressWarnings( "unchecked" )
   @Override
   public Object cloneMe() throws CloneNotSupportedException {
      return clone();
   }

   /**
    * Runs when the user toggles the checkbox. The new value is read from the checkbox, listeners
    * get adjusting set to false, and an ApplicationException from a listener asks the application
    * to shut down.
    */
   public void actionPerformed( ActionEvent e ) {
      bug.logMessage( this, "JCheckBox actionPerformed called." );
      dataValue = ourCheckBox.isSelected();
      bug.logMessage( this, "dataValue = " + Boolean.toString( dataValue ) );
      try {
         fireGUIParameterChangeListenerDataChanged( this, false );
      } catch ( ApplicationException ae ) {
         Application.getInstance().requestApplicationShutdown( new ApplicationException( "Problem firing the data change events.", ae ) );
      }
   }

   @Override
   public JPanel getJPanel() throws ApplicationException {
      // The panel is built only once, so label, tooltip and border changes made after that never
      // reach it.
      if( ourPanel != null ) {
         return ourPanel;
      }

      // create the panel
      ourPanel = new javax.swing.JPanel();
      BoxLayout boxLayout = new BoxLayout( ourPanel, BoxLayout.X_AXIS );
      ourPanel.setLayout( boxLayout );

      // create the checkbox
      ourCheckBox = new JCheckBox();
      ourCheckBox.setText( labelText );
      ourCheckBox.addActionListener( this );
      ourCheckBox.setAlignmentX( JComponent.LEFT_ALIGNMENT );
      // Syncs the checkbox with any value set earlier; the action listener added above is not
      // triggered, because setSelected fires no action event.
      updateComponents();

      // add the checkbox to the panel
      ourPanel.add( ourCheckBox );
      ourCheckBox.setToolTipText( toolTipText );

      // put the border around the panel
      if( borderVisible ) {
         ourPanel.setBorder( BorderFactory.createTitledBorder( "" ) );
      } else {
         ourPanel.setBorder( BorderFactory.createEmptyBorder() );
      }
      ourPanel.setEnabled( enabled );
      ourCheckBox.setEnabled( enabled );
      ourPanel.setVisible( visible );

      return ourPanel;
   }

   /**
    * The null check lets setValue run before the panel exists.
    */
   private void updateComponents() {
      if( ourCheckBox != null ) {
         ourCheckBox.setSelected( dataValue );
      }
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
      enabled = value;
      if( ourPanel != null ) {
         ourPanel.setEnabled( enabled );
      }
      if( ourCheckBox != null ) {
         ourCheckBox.setEnabled( enabled );
      }
   }

   @Override
   public boolean isVisible() {
      return visible;
   }

   @Override
   public void setVisible( boolean value ) {
      visible = value;
      if( ourPanel != null ) {
         ourPanel.setVisible( visible );
      }
   }


}
