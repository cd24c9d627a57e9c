/*
 * Edits one boxed number through a Swing label and text field, keeping the value in its original
 * wrapper type. The value is set with setInitialValue or setValue, and getJPanel builds the
 * components once and caches them. updateTextField renders the value and updateData parses typed
 * text back into it. Pressing Enter, or leaving the field after an edit, parses the text,
 * re-renders it and notifies listeners from a copied list. Label, tool tip and border settings are
 * read only when the panel is first built, while enabled and visible are also pushed to components
 * that already exist.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GuiParameterNumberImpl implements GuiParameterNumber, GuiParameter, Cloneable, ActionListener, FocusListener {
	private boolean lastUpdateWasRealTime = false;
	private Number dataValue;
	/**
	 * Created on the first registration and guarded by this object's monitor; while it is null,
	 * firing does nothing.
	 */
	transient private ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;
	private JTextField ourTextField;
	private JLabel numberLabel;
	private JPanel ourPanel = null;
	private int weight = 0;
	String labelText = null;
	String toolTipText = null;
	/**
	 * Null until the first render, when a default is picked from the value's type; that default is
	 * then kept for all later renders.
	 */
	private String valueDisplayFormat = null;
	private boolean borderVisible = true;
	private boolean visible = true;
	private boolean enabled = true;

	public void setInitialValue(Number newValue) {
		dataValue = newValue;
	}

	/**
	 * The text field is refreshed only if the panel has already been built, and lastUpdate is
	 * passed through to every listener when an event is requested.
	 */
	public void setValue(Number newValue, boolean fireDataChangedEvent,
			boolean lastUpdate) throws ApplicationException {
		dataValue = newValue;
		updateTextField();
		if (fireDataChangedEvent == true)
			fireGUIParameterChangeListenerDataChanged(this, lastUpdate);
	}

	public Number getValue() {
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
			// The copy is taken inside the lock and walked outside it, so listeners run without
			// this object's monitor and list changes during dispatch affect only the next round.
			// An ApplicationException from one listener stops the rest.
			list = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList
					.clone();
		}

		for (int i = 0; i < list.size(); i++) {
			GuiParameterChangeListener guiParmCL = list.get(i);
			guiParmCL.dataChanged(src, lastUpdate);
		}
	}

	public JPanel getJPanel() throws ApplicationException {
		if (ourPanel != null)
			return (ourPanel);
		
		// The value's runtime type picks both the display format and the parser, so a value must
		// be set before the components exist.
		if (dataValue == null)
			throw new ApplicationException("Error 111: The GuiParameter was not initialized.");

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		ourPanel = new JPanel();
		ourPanel.setLayout(gbl);

		if (labelText == null)
			labelText = "";
		numberLabel = new JLabel(labelText, SwingConstants.LEFT);
		numberLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		numberLabel.setEnabled(enabled);
		
		ourTextField = new JTextField();
		ourTextField.setColumns(12);
		updateTextField();
		ourTextField.addActionListener(this);
		ourTextField.addFocusListener(this);
		ourTextField.setEnabled(enabled);
		
		// The label takes the horizontal slack, with fill and weight 1, and RELATIVE leaves the
		// last cell for the text field, which REMAINDER closes and anchors east.
		gbc.insets = new Insets(2, 6, 2, 6);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(numberLabel, gbc);
		ourPanel.add(numberLabel);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(ourTextField, gbc);
		ourPanel.add(ourTextField);
		
		numberLabel.setToolTipText(toolTipText);
		ourTextField.setToolTipText(toolTipText);
		
		if (borderVisible == true)
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		else
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		ourPanel.setVisible(visible);
		return (ourPanel);
	}

	/*
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		// On a parse failure the text stays selected for correction and no event fires; on success
		// the text is re-rendered, so typing 7 into a Double field shows 7.00.
		if (updateData() == false)
			return;
		updateTextField();

		// A listener failure cannot be thrown out of the Swing callback, so it is wrapped and
		// handed to the application as a shutdown request.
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

	/**
	 * Object.clone copies fields one by one, so the copy shares the listener list and, if already
	 * built, the panel and its components.
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		return (super.clone());
	}

	private void updateTextField() {
		// The text field only exists once the panel has been built.
		if (ourTextField == null)
			return;
		if (dataValue instanceof Integer) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%d";
			ourTextField.setText(String.format(valueDisplayFormat, (Integer) dataValue));
		}
		else if (dataValue instanceof Double) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%.2f";
			ourTextField.setText(String.format(valueDisplayFormat, (Double) dataValue));
		}
		else if (dataValue instanceof Float) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%.2f";
			ourTextField.setText(String.format(valueDisplayFormat, (Float) dataValue));
		}
		else if (dataValue instanceof Long) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%d";
			ourTextField.setText(String.format(valueDisplayFormat, (Long) dataValue));
		}
		else if (dataValue instanceof Short) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%d";
			ourTextField.setText(String.format(valueDisplayFormat, (Short) dataValue));
		}
		else if (dataValue instanceof Byte) {
			if (valueDisplayFormat == null)
				valueDisplayFormat = "%d";
			ourTextField.setText(String.format(valueDisplayFormat, (Byte) dataValue));
		}
	}

	/**
	 * Replaces the value with a new object of the same wrapper type parsed from the text, and
	 * returns false only when parsing fails. For any other Number type nothing is parsed and true
	 * is returned. For example, "300" in a Byte field is out of range, so the value stays as it
	 * was.
	 */
	private boolean updateData() {
		try {
			if (dataValue instanceof Integer) {
				int i = Integer.parseInt(ourTextField.getText());
				dataValue = new Integer(i);
			}
			else if (dataValue instanceof Double) {
				double d = Double.parseDouble(ourTextField.getText());
				dataValue = new Double(d);
			}
			else if (dataValue instanceof Float) {
				float f = Float.parseFloat(ourTextField.getText());
				dataValue = new Float(f);
			}
			else if (dataValue instanceof Long) {
				long l = Long.parseLong(ourTextField.getText());
				dataValue = new Long(l);
			}
			else if (dataValue instanceof Short) {
				short s = Short.parseShort(ourTextField.getText());
				dataValue = new Short(s);
			}
			else if (dataValue instanceof Byte) {
				byte b = Byte.parseByte(ourTextField.getText());
				dataValue = new Byte(b);
			}
		} catch (NumberFormatException nfe) {
			Toolkit.getDefaultToolkit().beep();
			ourTextField.selectAll();
			return (false);
		}
		return (true);
	}

	
	/**
	 * The pattern goes to String.format with the value as its argument, so it needs a conversion
	 * that fits the wrapper type, such as %d for Integer or %.3f for Double. It takes effect on
	 * the next render.
	 */
	public void setValueDisplayFormat(String s) {
		valueDisplayFormat = s;
	}

	public void setBorderVisible(boolean b) {
		borderVisible = b;		
	}

	public boolean isBorderVisible() {
		return(borderVisible);
	}

	public boolean isVisible() {
		return(visible);
	}

	public void setVisible(boolean v) {
		visible = v;
		if (ourPanel != null)
			ourPanel.setVisible(visible);
	}
	
	public boolean isEnabled() {
		return(enabled);
	}

	public void setEnabled(boolean b) {
		enabled = b;
		if (ourTextField != null)
			ourTextField.setEnabled(enabled);
		if (numberLabel != null)
			numberLabel.setEnabled(enabled);
	}

	/*
	 * FocusListener
	 */
	public void focusGained(FocusEvent e) {
		ourTextField.selectAll();
	}

	/**
	 * Does the same as pressing Enter when the text differs from the displayed value, so a focus
	 * loss without an edit leaves the value as it is and fires no event.
	 */
	public void focusLost(FocusEvent e) {
		String typed = ourTextField.getText();
		// Rendering the current value gives the text an unedited field would show. With a Double
		// of 3.14159 and %.2f that is 3.14, so leaving a field that still shows 3.14 neither fires
		// an event nor rounds the stored value.
		updateTextField();
		if (typed.equals(ourTextField.getText()))
			return;
		// The typed text is put back because the render above overwrote it, and updateData parses
		// whatever the field holds.
		ourTextField.setText(typed);
		if (updateData() == false)
			return;
		updateTextField();		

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
}
