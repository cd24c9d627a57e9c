/*
 * Presents an integer value as a grey-level control made of a slider, a text field showing the
 * number, and a swatch painted in the matching grey between a black and a white square. The value
 * lives in dataValue. The slider callback, the text field callback and setValue each write it,
 * refresh the other views and notify the registered GuiParameterChangeListeners. The widgets exist
 * only after getJPanel has run, so setValue needs that call first. setRange, the captions and the
 * tool tip must be set before that call to take effect.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* View documentation at the GuiParameterGreyScale interface.  */

public class GuiParameterGreyScaleImpl implements GuiParameterGreyScale, GuiParameter,
		Cloneable, ChangeListener, ActionListener {
	/**
	 * Serves both as the text field's column count and as the pixel side of the black and white
	 * reference squares.
	 */
	private final static int TEST_SWATCH_WIDTH = 8;

	/*
	 * Whether the last slider update arrived while the value was still
	 * adjusting, so the final release is always reported to the listeners.
	 */
	private boolean lastUpdateWasRealTime = false;
	/* The current value. */
	private int dataValue = 30000;

	private static String minLabel = "Dark";
	private String maxLabel = "Light";

	/* The list of GUI Change Listeners. */
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;
	private JSlider ourSlider;
	private JTextField ourTextField;
	private JPanel colorSwatch;
	/*
	 * This is the jpanel holding the GUI.
	 */
	private JPanel ourPanel = null;

	/* Shared Attributes. */
	private int weight = 0;
	String labelText = null;
	String toolTipText = null;
	/**
	 * minValue is the slider's left end and the origin of the swatch scale; maxValue is its right
	 * end and is set by setRange as the range minus one.
	 */
	private int minValue=0;
	private int maxValue=65535;
	private boolean borderVisible=true;
	private boolean visible=true;

	@Override
	public void setInitialValue(int number) {
		dataValue = number;
	}

	@Override
	public void setValue(int number, boolean fireListeners,boolean canBeIgnored) throws ApplicationException {
		dataValue = number;
		// Enforce bounds.
		conformDataValue();

		// dataValue is written before the slider moves, so the slider's change event finds an
		// equal value in stateChanged and does not notify listeners a second time.
		ourSlider.setValue(dataValue);
		updateTextField();
		updateColorSwatch();
		if (fireListeners) {
			fireGUIParameterChangeListenerDataChanged(this,canBeIgnored);
		}
	}

	@Override
	public int getValue() {
		return this.dataValue;
	}

	@Override
	public synchronized void addGUIParameterChangeListener(
			GuiParameterChangeListener l) {
		if (GUIParameterChangeListenerList == null)
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		GUIParameterChangeListenerList.add(l);
	}

	@Override
	public synchronized void removeGUIParameterChangeListener(
			GuiParameterChangeListener l) {
		if (GUIParameterChangeListenerList != null)
			GUIParameterChangeListenerList.remove(l);
	}

	/**
	 * Fires the event when the data changes.
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData d,boolean canBeIgnored)
			throws ApplicationException {
		// return if the list is not defined.
		ArrayList<?> copiedList;
		// The list is copied under the lock and the listeners are called outside it, so a listener
		// that adds or removes listeners during dispatch only changes the next notification.
		synchronized (this) {
			if (GUIParameterChangeListenerList == null)
				return;
			copiedList = (ArrayList<?>) GUIParameterChangeListenerList.clone();
		}
		for (int loop = 0; loop < copiedList.size(); loop++) {
			((GuiParameterChangeListener) copiedList.get(loop)).dataChanged(d,canBeIgnored);
		}
	}

	@Override
	public JPanel getJPanel() throws ApplicationException {
		// The panel is built once and cached, so the label text, tool tip, border and range are
		// read only on this first build.
		if (ourPanel != null)
			return ourPanel;

		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		ourPanel = new JPanel();
		ourPanel.setLayout(gbag);

		if (labelText == null)
			labelText = "";
		JLabel ourLabel = new JLabel(labelText, SwingConstants.LEFT);
		ourLabel.setAlignmentX(0.5f);

		// Clamps dataValue before it seeds the slider, which takes minValue and maxValue here; a
		// later setRange never reaches the slider.
		conformDataValue();
		ourTextField = new JTextField();
		ourTextField.setColumns(TEST_SWATCH_WIDTH);
		updateTextField();
		ourTextField.addActionListener(this);
		
		ourSlider = new JSlider(JSlider.HORIZONTAL, minValue, this.maxValue, dataValue);
		ourSlider.addChangeListener(this);
		// Set the labels
		ourSlider.setMajorTickSpacing(4095);
		ourSlider.setPaintTicks(true);
		// Captions go only at the two ends, minLabel keyed at minValue and maxLabel at maxValue;
		// with both null, no labels are painted.
		if(minLabel==null && this.maxLabel==null){
			ourSlider.setPaintLabels(false);
		}else{
			Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer,JLabel>();
			if(minLabel!=null){
				labelTable.put(new Integer(minValue), new JLabel(minLabel));
			}
			if(this.maxLabel!=null){
				labelTable.put(new Integer(this.maxValue), new JLabel(this.maxLabel));
			}
			ourSlider.setLabelTable(labelTable);
			ourSlider.setPaintLabels(true);
		}
		// Create the color swatch.
		colorSwatch = new JPanel();
		updateColorSwatch();
		JPanel swatch = new JPanel();
		swatch.setLayout(new BorderLayout());
		swatch.setBorder(BorderFactory.createTitledBorder(""));
		swatch.add(colorSwatch, BorderLayout.CENTER);
		JPanel black = new JPanel();
		black.setBackground(new Color(0, 0, 0));
		black.setPreferredSize(new Dimension(TEST_SWATCH_WIDTH,TEST_SWATCH_WIDTH));
		swatch.add(black, BorderLayout.WEST);
		JPanel white = new JPanel();
		white.setBackground(new Color(255, 255, 255));
		white.setPreferredSize(new Dimension(TEST_SWATCH_WIDTH,TEST_SWATCH_WIDTH));
		swatch.add(white, BorderLayout.EAST);

		/* Add all of the GUIs to the JPanel */
		c.insets = new Insets(2, 6, 2, 6);

		// Add the label.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		// The label fills the row up to its last cell (RELATIVE) and the text field closes the row
		// (REMAINDER); the slider and swatch repeat this pattern on a second row.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.WEST;
		gbag.setConstraints(ourLabel, c);
		ourPanel.add(ourLabel);

		// Add the text field.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		gbag.setConstraints(ourTextField, c);
		ourPanel.add(ourTextField);

		// Add the Slider.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.CENTER;
		gbag.setConstraints(ourSlider, c);
		ourPanel.add(ourSlider);

		// Add the color swatch.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		gbag.setConstraints(swatch, c);
		ourPanel.add(swatch);

		/* Set the tool tips on all of the components */
		ourLabel.setToolTipText(toolTipText);
		ourTextField.setToolTipText(toolTipText);
		ourSlider.setToolTipText(toolTipText);
		colorSwatch.setToolTipText(toolTipText);

		if (borderVisible) {
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}

		ourPanel.setVisible(visible);
		return ourPanel;
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		final int sourceValue = source.getValue();
		boolean realTime = source.getValueIsAdjusting();
		// Notifies when the value moved, or when a drag has just ended on a value already reported
		// during it. The last adjusting event fires with canBeIgnored true, and the release event,
		// though equal, fires again with false, so listeners always get a final value.
		if (sourceValue != dataValue || (!realTime && lastUpdateWasRealTime)) {
			dataValue = sourceValue;
			updateTextField();
			updateColorSwatch();
			try {
				fireGUIParameterChangeListenerDataChanged(this,realTime);
			} catch (ApplicationException ex) {
				// A listener failure cannot be thrown out of a Swing callback, so it becomes a
				// shutdown request.
				Application.getInstance().requestApplicationShutdown(
						new ApplicationException(
								"Problem firing the data change events.", ex));
			}
		}
		lastUpdateWasRealTime = realTime;
	}

	/**
	 * Listen to the text field.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// If parseInt throws, dataValue is never assigned and keeps its old value. Otherwise
			// the value is clamped, so typing 70000 with the default range leaves 65535 in the
			// field after the refresh below.
			dataValue = Integer.parseInt(ourTextField.getText());
			// Enforce bounds.
			conformDataValue();
		} catch (NumberFormatException ex) {
			// signal the bad input and select it for correction.
			Toolkit.getDefaultToolkit().beep();
			ourTextField.selectAll();
			return;
		}

		// numbers are good, fire the listeners
		updateTextField();
		updateColorSwatch();
		// Because dataValue already matches, stateChanged sees no change, and only the explicit
		// notification below, with canBeIgnored false, reaches listeners.
		ourSlider.setValue(dataValue);
		try {
			fireGUIParameterChangeListenerDataChanged(this,false);
		} catch (ApplicationException ex) {
			Application.getInstance().requestApplicationShutdown(
					new ApplicationException(
							"Problem firing the data change events.", ex));
		}
	}

	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public int getWeight() {
		return this.weight;
	}

	@Override
	public void setLabelText(String label) {
		labelText = label;
	}

	@Override
	public String getLabelText() {
		return labelText;
	}

	@Override
	public void setToolTipText(String tip) {
		toolTipText = tip;
	}

	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	@Override
	public Object cloneMe() throws CloneNotSupportedException {
		// Object.clone copies field by field, so the copy starts with this instance's value,
		// range, captions and shared attributes.
		return super.clone();
	}

	/**
	 * This method updates the text in the text field.
	 */
	private void updateTextField() {
		ourTextField.setText(String.format("%d", dataValue));

	}

	/**
	 * This method updates the colorSwatch.
	 */
	private void updateColorSwatch() {
		// Maps the value linearly onto 0..1 and uses it for equal red, green and blue. With the
		// default range 0..65535, a value of 30000 gives about 0.458, a darker-than-middle grey.
		float v = (float) (dataValue-this.minValue) / (this.maxValue-this.minValue);
		colorSwatch.setBackground(new Color(v,v,v));
	}

	private void conformDataValue() {
		if (dataValue < 0)
			dataValue = 0;
		if(dataValue>maxValue){
			dataValue=maxValue;
		}
	}

	@Override
	public void setRange(int i) {
		// Takes the count of values, so setRange(256) makes 255 the largest value and getRange
		// returns 256 again.
		maxValue=i-1;
	}

	@Override
	public int getRange() {
		return maxValue+1;
	}

	@Override
	public void setBorderVisible(boolean visible) {
		borderVisible=visible;
		
	}

	@Override
	public boolean isBorderVisible() {
		return borderVisible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible=visible;
		if(ourPanel!=null){
			ourPanel.setVisible(this.visible);
		}
	}
}
