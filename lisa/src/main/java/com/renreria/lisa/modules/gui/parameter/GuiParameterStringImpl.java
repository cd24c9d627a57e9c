package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A text-field parameter. dataValue is the model, and getJPanel builds the Swing field only when
 * first asked. Enter or focus loss copies the field text back into dataValue and notifies
 * listeners with continuousUpdate false.
 */
public class GuiParameterStringImpl implements GuiParameterString, GuiParameter,
		Cloneable, ChangeListener, ActionListener, FocusListener {
	/**
	 * Access to the message logger
	 */
	DebuggerService bug;

	private String dataValue;

	/**
	 * Created by the first add and never reset, so null means no listener was ever added. A clone
	 * made after that point shares this same list object.
	 */
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;

	private int weight = 0;

	String labelText = "";

	String toolTipText = "";

	JTextField ourTextField = null;
	JLabel ourTextLabel = null;

	private JPanel ourPanel = null;

	private boolean borderVisible = true;

	private boolean enabled = true;

	private boolean visible = true;

	// HORIZONTAL puts the label beside the field, anything else stacks them vertically
	private int layoutDirection = HORIZONTAL;

	/**
	 * The basic constructor.
	 */
	public GuiParameterStringImpl() {
		// A missing debugger is treated as fatal. Shutdown is requested, but the constructor still
		// returns normally.
		try {
			bug = (DebuggerService) Application.getUtilities().getModuleManager()
					.getModule("debugger");
		} catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(
				new ApplicationException( "Unable to get debugger!", e)
			);
		}
	}

	/**
	 * Only records the value. A built text field keeps its old text, and no listener is told.
	 */
	public void setInitialValue(String value) {
		dataValue = value;
	}

	/**
	 * This sets the string data parameter and fires the data changed events if
	 * flag is TRUE. <br>
	 * Just setting the dataValue WON'T update the text field or fire the events.
	 * 
	 * @param value
	 *            The new string value.
	 * @param fireEvents
	 *            If TRUE, then the data changed events will be fired.
	 * @param continuousUpdate
	 *            Passed on to the listeners.
	 * @throws ApplicationException
	 */
	public void setValue(String value, boolean fireEvents,
			boolean continuousUpdate)
			throws ApplicationException {
		// Assigned first because updateTextField and any listener calling getValue both read
		// dataValue.
		dataValue = value;

		// Set the value of the text field if it exists.
		updateTextField();

		if (fireEvents) {
			// Listeners receive this object as the event, so getValue already returns the new
			// value.
			fireGUIParameterChangeListenerDataChanged(this, continuousUpdate);
		}
	}

	public String getValue() {
		return dataValue;
	}

	/**
	 * Add a GuiParameterChangeListener to the listener list.
	 * 
	 * @param listener
	 *            The GuiParameterChangeListener to be added
	 */
	public synchronized void addGUIParameterChangeListener(
			GuiParameterChangeListener listener) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		GUIParameterChangeListenerList.add(listener);
	}

	/**
	 * Removes a GuiParameterChangeListener from the listener
	 * list.
	 * 
	 * @param listener
	 *            The GuiParameterChangeListener to be removed
	 */
	public synchronized void removeGUIParameterChangeListener(
			GuiParameterChangeListener listener) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(listener);
		}
	}

	/**
	 * Notifies all registered listeners about the event.
	 * 
	 * @param evt
	 *            Parameter to pass to each listener
	 * @see #addGUIParameterChangeListener(GuiParameterChangeListener)
	 * @throws ApplicationException 
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData evt, boolean continuousUpdate) throws ApplicationException {
		ArrayList<GuiParameterChangeListener> listenersNow;
		synchronized (this) {
			if (GUIParameterChangeListenerList == null) {
				// No current listeners, so return
				return;
			}
			// Copy under the lock, then call the listeners outside it. A listener may then add or
			// remove listeners during dataChanged without disturbing this loop, and the monitor is
			// not held while it runs.
			listenersNow = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList.clone();
		}

		// Fire the event to all registered listeners
		for (int i = 0; i < listenersNow.size(); i++) {
			// An ApplicationException from one listener stops the loop, and later listeners are
			// not called.
			listenersNow.get(i).dataChanged(evt, continuousUpdate); 
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#setWeight(int)
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#getWeight()
	 */
	public int getWeight() {
		return weight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#setLabelText(java.lang.String)
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#getLabelText()
	 */
	public String getLabelText() {
		return labelText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#setToolTipText(java.lang.String)
	 */
	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GuiParameter#getToolTipText()
	 */
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * This creates a shallow clone of this object
	 * 
	 * @return The cloned object.
	 * @throws CloneNotSupportedException
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly. The clone shares the text field, the panel and any
		// existing listener list with this object.
		return this.clone();
	}

	/**
	 * Not used.
	 */
	public void stateChanged(ChangeEvent e) {
	}

	public void actionPerformed( ActionEvent e )
	{
		bug.logMessage("JTextField", "JTextField actionPerformed called.");
		// Enter pressed in the field. Focus loss fires a second time afterwards, even when nothing
		// changed.
		dataValue = ourTextField.getText();
		try {
			fireGUIParameterChangeListenerDataChanged( this, false );
		} catch (ApplicationException e1) {
			// actionPerformed cannot throw a checked exception, so a listener failure becomes a
			// shutdown request.
			Application.getInstance().requestApplicationShutdown(
				new ApplicationException( "Problem firing the data change events.", e1 )
			);
		}
	}
	
    public void focusGained( FocusEvent e )
    {
    	// Selecting everything on focus makes typing replace the old value.
    	ourTextField.selectAll();
    }
    
	public void focusLost( FocusEvent e ) {
		bug.logMessage("JTextField", "JTextField focusLost called.");
		dataValue = ourTextField.getText();
		try {
			fireGUIParameterChangeListenerDataChanged( this, false );
		} catch (ApplicationException e1) {
			Application.getInstance().requestApplicationShutdown(
				new ApplicationException( "Problem firing the data change events.", e1 )
			);
		}
	}

    /**
     * This builds the JPanel that represents this GUI Parameter.
     * 
     * @return The JPanel that contains the GUI parameter.
     */
	public JPanel getJPanel() throws ApplicationException {
		// The panel is built once. Later calls to setLayoutDirection, setLabelText, setToolTipText
		// or setBorderVisible do not alter an existing panel.
		if (ourPanel != null) {
			// The panel already exists, so return it.
			return ourPanel;
		}
	
		ourPanel = new JPanel();
		BoxLayout myBoxLayout = null;

		if (layoutDirection == HORIZONTAL) {
			myBoxLayout = new BoxLayout(ourPanel, BoxLayout.X_AXIS);
		} else {
			myBoxLayout = new BoxLayout(ourPanel, BoxLayout.Y_AXIS);
		}

		ourPanel.setLayout(myBoxLayout);

		// Add the label.
		ourTextLabel = new JLabel(labelText, SwingConstants.LEFT);
		if (layoutDirection == HORIZONTAL) {
			ourTextLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		}
		else {
			ourTextLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			// The 65535 maximum width lets the vertical BoxLayout stretch the label across the
			// panel.
			ourTextLabel.setMaximumSize(new Dimension(65535, ourTextLabel.getPreferredSize().height));
		}

		// Create the text field.
		ourTextField = new JTextField();
		ourTextField.setColumns(8);
	 	ourTextField.addActionListener(this);
	 	ourTextField.addFocusListener(this);
		if (layoutDirection == HORIZONTAL) {
			ourTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		else {
			ourTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
			ourTextField.setMaximumSize(new Dimension(65535, ourTextField.getPreferredSize().height));
		}

		// Show the current value.
		updateTextField();
		
		// Applies a setEnabled(false) made before the panel existed.
		if (enabled == false) {
			ourTextField.setEnabled(false);
			ourTextLabel.setEnabled(false);
		}

		// Applies a setVisible(false) made before the panel existed.
		if (visible == false) {
			ourPanel.setVisible(false);
		}

		ourPanel.add(ourTextLabel);
		ourPanel.add(Box.createHorizontalStrut(5));
		ourPanel.add(ourTextField);
		ourTextField.setToolTipText(toolTipText);

		if (borderVisible) {
			// An empty title draws only the border line, with no caption.
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}

		return ourPanel;
	}

	/**
	 * This updates the value of the text field<br>
	 * if it exists.
	 */
	private void updateTextField() {
		if (ourTextField != null) {
			ourTextField.setText(dataValue);
		}
	}

	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;
	}

	public boolean isBorderVisible() {
		return borderVisible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * This turns on and off the GUI parameter. <br>
	 * This is used for those parameters that only make <br>
	 * sense in some circumstances.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		// Before the panel is built only the flag is stored, and getJPanel reads it later.
		if (ourTextField != null) {
			ourTextField.setEnabled(this.enabled);
		}

		if (ourTextLabel != null) {
			ourTextLabel.setEnabled(this.enabled);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * This shows the parameter. This is useful if it <br>
	 * must change in response to some action from the <br>
	 * User. Making the parameter visible and invisible <br>
	 * is accomplished using this method.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;

		// Hides the whole panel, so the label and the field go together.
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}

	/**
	 * Returns the layoutDirection of this parameter.
	 * 
	 * @return <code>int</code> for the layout direction
	 */
	public int getLayoutDirection() {
		return layoutDirection;
	}

	/**
	 * Sets the layout of this parameter
	 * 
	 * @param layoutDirection
	 *            0 for a horizontal layout, any other value for a
	 *            vertical layout
	 */
	public void setLayoutDirection(int layoutDirection) {
		this.layoutDirection = layoutDirection;
	}
	
	/**
	 * This adds a key listener to the input field. This allows the 
	 * calling code to receive key controlled changes to the input field.
	 * @param listener A KeyListener instance.
	 * @throws ApplicationException
	 */
	public void addKeyListener(KeyListener listener) throws ApplicationException {
		
		// Building the panel just to reach the field fixes its layout, label and tool tip at their
		// current values.
		if( ourTextField == null ){
			getJPanel();
		}
		
		ourTextField.addKeyListener( listener );
	
	}
}
