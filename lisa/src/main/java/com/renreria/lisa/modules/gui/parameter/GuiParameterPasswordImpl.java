/*
 * Edits one string through a Swing label and password field arranged with a BoxLayout. The
 * constructor fetches the debugger module by name, and getJPanel builds the components once,
 * caches them and fills the field from the stored value. Pressing Enter or losing focus copies the
 * field's text into the value and notifies listeners from a copied list every time, even when the
 * text did not change. Layout direction, label, tool tip and border are read only when the panel
 * is built, while enabled and visible also reach existing components.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * This password field supports the following GUI parameters:
 *   1. borderVisible (boolean)
 *   2. enabled (boolean)
 */
public class GuiParameterPasswordImpl implements GuiParameterString, GuiParameter, Cloneable, ChangeListener,
		ActionListener, FocusListener {
	DebuggerService bug;
	private String dataValue;
	transient private ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;
	private int weight = 0;
	String labelText = "";
	String toolTipText = "";
	JPasswordField ourTextField = null;
	JLabel ourTextLabel = null;
	private JPanel ourPanel = null;
	private boolean borderVisible = true;	
	private boolean enabled = true;
	private boolean visible = true;
	private int layoutDirection = BoxLayout.X_AXIS;
	
	/**
	 * A failed lookup becomes a shutdown request rather than an exception, so construction still
	 * completes and leaves the debugger field null.
	 */
	public GuiParameterPasswordImpl() {
		try {
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException ae) {
			Application.getInstance().requestApplicationShutdown(
					new ApplicationException("Unable to get debugger!", ae));
		}
	}

	public void setInitialValue(String newValue) {
		dataValue = newValue;
	}

	/**
	 * The field is refreshed only if the panel exists, and listeners are told only when
	 * fireDataChangedEvent is true.
	 */
	public void setValue(String newValue, boolean fireDataChangedEvent,
			boolean lastUpdate) throws ApplicationException {
		dataValue = newValue;
		updateTextField();
		if (fireDataChangedEvent == true)
			fireGUIParameterChangeListenerDataChanged(this, lastUpdate);
	}

	public String getValue() {
		return (dataValue);
	}

	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener sl) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		GUIParameterChangeListenerList.add(sl);
	}

	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener sl) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(sl);
		}
	}

	// Called from within this object.
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData src, boolean lastUpdate)
			throws ApplicationException {
		ArrayList<GuiParameterChangeListener> list;

		synchronized (this) {
			if (GUIParameterChangeListenerList == null)
				return;
			// Listeners are called from a copy taken under the lock, so they can register or
			// unregister mid-dispatch without affecting the current round, and they run without
			// this object's monitor.
			list = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList
					.clone();
		}

		for (int i = 0; i < list.size(); i++) {
			GuiParameterChangeListener guiParmCL = list.get(i);
			guiParmCL.dataChanged(src, lastUpdate);
		}
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return (weight);
	}

	public void setLabelText(String s) {
		labelText = s;
	}

	public String getLabelText() {
		return (labelText);
	}

	public void setToolTipText(String s) {
		toolTipText = s;
	}

	public String getToolTipText() {
		return (toolTipText);
	}

	public Object cloneMe() throws CloneNotSupportedException {
		return (super.clone());
	}

	public void stateChanged(ChangeEvent e) {
	}
	
	/**
	 * Enter and focus loss share the same steps: log, copy the field's text into the value, then
	 * notify with lastUpdate false. A listener failure becomes a shutdown request because the
	 * Swing callback cannot throw it.
	 */
	public void actionPerformed(ActionEvent e) {
		bug.logMessage("JTextField", "JTextField actionPerformed called.");
		
		dataValue = ourTextField.getText();		
		try {
			fireGUIParameterChangeListenerDataChanged(this, false);
		} catch (ApplicationException ae) {
			Application
					.getInstance()
					.requestApplicationShutdown(
							new ApplicationException(
									"Problem firing the data change events.",
									ae));
		}		
	}

	public void focusGained(FocusEvent e) {
		ourTextField.selectAll();
	}

	public void focusLost(FocusEvent e) {
		bug.logMessage("JTextField", "JTextField focusLost called.");
		
		dataValue = ourTextField.getText();		
		try {
			fireGUIParameterChangeListenerDataChanged(this, false);
		} catch (ApplicationException ae) {
			Application
					.getInstance()
					.requestApplicationShutdown(
							new ApplicationException(
							"Problem firing the data change events.",
							ae));
		}		
	}
	
	public JPanel getJPanel() throws ApplicationException {
		if (ourPanel != null)
			return(ourPanel);
		
		ourPanel = new JPanel();
		
		BoxLayout boxLayout = null;
		// Any direction other than X_AXIS gives a vertical layout.
		if (layoutDirection == BoxLayout.X_AXIS)
			boxLayout = new BoxLayout(ourPanel, BoxLayout.X_AXIS);
		else
			boxLayout = new BoxLayout(ourPanel, BoxLayout.Y_AXIS);
		ourPanel.setLayout(boxLayout);
		
		ourTextLabel = new JLabel(labelText, SwingConstants.LEFT);
		// In a horizontal layout the label sits beside the field. In a vertical one both are left
		// aligned and capped only in height, so they widen to the panel instead of growing taller.
		if (layoutDirection == BoxLayout.X_AXIS)
			ourTextLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
		else {
			ourTextLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			ourTextLabel.setMaximumSize(new Dimension(65535,
					ourTextLabel.getPreferredSize().height)); // Doubt more than 64k wide is needed :^)			
		}
		
		ourTextField = new JPasswordField();
		ourTextField.setColumns(8);
		ourTextField.addActionListener(this);
		ourTextField.addFocusListener(this);
		if (layoutDirection == BoxLayout.X_AXIS)
			ourTextField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
		else {
			ourTextField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
			// The same width cap is used so the field spans the panel at its own height.
			ourTextField.setMaximumSize(new Dimension(65535,
					ourTextField.getPreferredSize().height)); // Doubt more than 64k wide is needed :^)			
		}
		
		updateTextField();
		
		// Only the disabled state needs applying here, since new components start enabled.
		if (enabled == false) {
			ourTextField.setEnabled(false);
			ourTextLabel.setEnabled(false);
		}
			
		ourPanel.add(ourTextLabel);
		ourPanel.add(Box.createHorizontalStrut(5));
		ourPanel.add(ourTextField);

		// Only the field gets the tool tip; the label has none.
		ourTextField.setToolTipText(toolTipText);
		
		if (borderVisible == true)
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		else
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		ourPanel.setVisible(visible);
		return (ourPanel);
	}

	/**
	 * Used both at build time and by setValue; before the panel exists there is nothing to update.
	 */
	private void updateTextField() {
		if (ourTextField != null)
			ourTextField.setText(dataValue);
	}

	public void setBorderVisible(boolean b) {
		borderVisible = b;		
	}

	public boolean isBorderVisible() {
		return(borderVisible);
	}

	public boolean isEnabled() {
		return (enabled);
	}

	/**
	 * Applied at once to existing components, and also read by getJPanel if they are built later.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		if (ourTextField != null)
			ourTextField.setEnabled(enabled);
		if (ourTextLabel != null)
			ourTextLabel.setEnabled(enabled);
	}
	
	public boolean isVisible() {
		return(visible);
	}

	public void setVisible(boolean v) {
		visible = v;
		if (ourPanel != null)
			ourPanel.setVisible(visible);
	}

	public int getLayoutDirection() {
		return layoutDirection;
	}

	/**
	 * Read only by getJPanel, so a change after the panel is built has no effect on it.
	 */
	public void setLayoutDirection(int i) {
		layoutDirection = i;
	}

	/**
	 * Builds the panel first when needed so the listener always lands on the field. Layout, label,
	 * tool tip and border settings made after that are therefore ignored.
	 */
	public void addKeyListener(KeyListener kl) throws ApplicationException {
		if (ourTextField == null)
			getJPanel();
		ourTextField.addKeyListener(kl);
	}
}
