package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Edits one Color through three 0..255 sliders and a swatch. It listens to its own sliders, and
 * the alpha of the current value is carried over unchanged on every slider edit.
 */
public class GuiParameterRGBColorImpl implements GuiParameterRGBColor, GuiParameter, Cloneable, GuiParameterChangeListener {
	private static final int SWATCH_SIZE = 40;

	private DebuggerService bug;

	/**
	 * Lets a final non-real-time update be passed on even when the color did not change from the
	 * last real-time update.
	 */
	private boolean lastUpdateWasRealTime = false;

	private Color dataValue;

	/**
	 * Set by setValue so that dataChanged skips a slider callback made while setValue sets the
	 * sliders. It is cleared by the first such dataChanged call, whatever its source, or when
	 * setValue has finished setting the sliders.
	 */
	private boolean setValueCalled = false;

	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;

	private JLabel parameterLabel;

	private JPanel colorSwatch;

	private GuiParameterSlider redSlider = null;

	private GuiParameterSlider greenSlider = null;

	private GuiParameterSlider blueSlider = null;

	private JPanel ourPanel = null;

	private int weight = 0;

	String labelText = null;

	String toolTipText = null;

	private boolean borderVisible = true;

	private boolean enabled = true;

	// Individual Component Labels and Tool Tips
	private String redLabelText = "";
	private String greenLabelText = "";
	private String blueLabelText = "";

	private String redSliderToolTipText;
	private String greenSliderToolTipText;
	private String blueSliderToolTipText;

	private boolean visible = true;

	/**
	 * Failure to find the debugger is swallowed, so bug may stay null. Any use of it must allow
	 * for that.
	 */
	public GuiParameterRGBColorImpl() {
		try {
			bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");

		} catch (Exception e) {
			// The debugger service is optional.
		}
	}

	/**
	 * 
	 * @param dataValue -
	 *            Color
	 */
	public void setInitialValue(Color dataValue) {
		// Only stores the value, because the sliders may not exist yet. Call this before
		// getJPanel, since the sliders take their start values from it. A null color throws in
		// copyColor.
		this.dataValue = copyColor(dataValue);
	}

	/**
	 * Must be called after getJPanel()
	 * 
	 * @param dataValue -
	 *            Color
	 * @param fireDataChangeEvent
	 * @throws ApplicationException
	 */
	public void setValue(Color dataValue, boolean fireDataChangeEvent, boolean realTimeChange) throws ApplicationException {
		// Precondition: getJPanel has already run. Otherwise redSlider is null and this throws
		// NullPointerException after dataValue has been replaced.
		this.dataValue = copyColor(dataValue);

		// Indicate that we are doing this update and should just ignore the
		// updates we will get due to this call.
		setValueCalled = true;

		// Set the sliders
		redSlider.setValue(new Integer(this.dataValue.getRed()), false, realTimeChange);

		greenSlider.setValue(new Integer(this.dataValue.getGreen()), false, realTimeChange);

		blueSlider.setValue(new Integer(this.dataValue.getBlue()), false, realTimeChange);

		// The sliders are set, so later slider callbacks come from the user.
		setValueCalled = false;

		// The swatch is updated whether or not listeners are told.
		updateColorSwatch();
		if (fireDataChangeEvent) {
			fireGUIParameterChangeListenerDataChanged(this, realTimeChange);
		}

	}

	public Color getValue() {
		// Each call returns a new Color instance.
		return copyColor(dataValue);
	}

	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener guiParameterChangeListener) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		GUIParameterChangeListenerList.add(guiParameterChangeListener);
	}

	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener guiParameterChangeListener) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(guiParameterChangeListener);
		}
	}

	/**
	 * The list is copied under the lock and listeners run outside it. A listener can then add or
	 * remove listeners without a ConcurrentModificationException. An exception from one listener
	 * stops delivery to the rest.
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData source, boolean realTimeChange) throws ApplicationException {
		ArrayList<GuiParameterChangeListener> clonedListenerList = null;

		synchronized (this) {
			if (GUIParameterChangeListenerList == null) {
				return;
			}
			// Clone the Listener List so the original can be safely changed.
			clonedListenerList = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList.clone();
		}

		for (int i = 0; i < clonedListenerList.size(); i++) {
			clonedListenerList.get(i).dataChanged(source, realTimeChange);
		}
	}

	/**
	 * If this routine gets an update whose color differs from the current
	 * color, the listeners are notified with the given realTimeUpdate flag. If
	 * the color is unchanged, the listeners are only notified when a
	 * non-realTimeUpdate follows a realTimeUpdate, so that the final value is
	 * reported as a non-realTime update.
	 * 
	 * @param source
	 * @param realTimeUpdate
	 * @throws ApplicationException
	 */
	public void dataChanged(GuiParameterData source, boolean realTimeUpdate) throws ApplicationException {
		// Swallows exactly one callback, the one caused by setValue pushing values into the
		// sliders.
		if (setValueCalled) {
			// Ignore this update
			setValueCalled = false;
			return;
		}

		// Start from the current components so only the moved channel changes. Alpha is kept as
		// is.
		int red = dataValue.getRed();
		int green = dataValue.getGreen();
		int blue = dataValue.getBlue();
		int alpha = dataValue.getAlpha();

		// A source other than the three sliders leaves the color as it was. Then only the
		// real-time rule below can cause a notification.
		if (source == redSlider) {
			red = redSlider.getValue().intValue();
		} else if (source == greenSlider) {
			green = greenSlider.getValue().intValue();
		} else if (source == blueSlider) {
			blue = blueSlider.getValue().intValue();
		}

		Color newColor = new Color(red, green, blue, alpha);

		// Example: dragging red from 100 to 120 sends real-time updates that each differ and are
		// passed on. The release then sends 120 again as non-real-time. It matches but is still
		// passed on because the previous update was real-time.
		if (!newColor.equals(dataValue) || ((realTimeUpdate == false) && (lastUpdateWasRealTime == true))) {
				dataValue = copyColor(newColor);

				updateColorSwatch();
				try {
					fireGUIParameterChangeListenerDataChanged(this, realTimeUpdate);
				} catch (ApplicationException ae) {
					// A listener failure is not rethrown to the slider. It requests application
					// shutdown instead.
					Application.getInstance().requestApplicationShutdown(new ApplicationException("Problem firing data change listeners.", ae));
				}
		}

		// Recorded even when no notification was sent.
		lastUpdateWasRealTime = realTimeUpdate;
	}

	/**
	 * Honours the borderVisible property.
	 * Uses labelText and toolTipText.
	 */
	public javax.swing.JPanel getJPanel() throws ApplicationException {
		// Built once. Later changes to labels, tool tips or the border flag do not alter the
		// returned panel.
		if (ourPanel != null) {
			return ourPanel;
		}

		// The "parameters" module must be a GuiParameterService. The factory weights 0, 1 and 2
		// keep red, green and blue in that order, because the set sorts by weight.
		GuiParameterService gps = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");

		// Create the data set parameter
		GuiParameterSet parameterSet = (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet", "", "", 0, false);

		// Add the RGB Sliders
		redSlider = (GuiParameterSlider) gps.GUIParameterFactory("GuiParameterSlider", redLabelText, redSliderToolTipText, 0, false);
		// dataValue must be set before this point, or getRed throws NullPointerException.
		redSlider.setInitialValue(new Integer(dataValue.getRed()));
		// The 0..255 range matches the per-channel range of Color. A value outside it would make
		// the Color constructor in dataChanged throw.
		redSlider.setMinValue(new Integer(0));
		redSlider.setMinLabel("0");
		redSlider.setMaxValue(new Integer(255));
		redSlider.setMaxLabel("255");
		redSlider.setIncrement(new Integer(1));
		redSlider.setTickSpacing(new Integer(32));
		// Registering this object is why setValue needs the setValueCalled guard.
		redSlider.addGUIParameterChangeListener(this);
		parameterSet.add(redSlider);

		greenSlider = (GuiParameterSlider) gps.GUIParameterFactory("GuiParameterSlider", greenLabelText, greenSliderToolTipText, 1, false);
		greenSlider.setInitialValue(new Integer(dataValue.getGreen()));
		greenSlider.setMinValue(new Integer(0));
		greenSlider.setMinLabel("0");
		greenSlider.setMaxValue(new Integer(255));
		greenSlider.setMaxLabel("255");
		greenSlider.setIncrement(new Integer(1));
		greenSlider.setTickSpacing(new Integer(32));
		greenSlider.addGUIParameterChangeListener(this);
		parameterSet.add(greenSlider);

		blueSlider = (GuiParameterSlider) gps.GUIParameterFactory("GuiParameterSlider", blueLabelText, blueSliderToolTipText, 2, false);
		blueSlider.setInitialValue(new Integer(dataValue.getBlue()));
		blueSlider.setMinValue(new Integer(0));
		blueSlider.setMinLabel("0");
		blueSlider.setMaxValue(new Integer(255));
		blueSlider.setMaxLabel("255");
		blueSlider.setIncrement(new Integer(1));
		blueSlider.setTickSpacing(new Integer(32));
		blueSlider.addGUIParameterChangeListener(this);
		parameterSet.add(blueSlider);

		// Create our main panel and set it to use a Y_AXIS BoxLayout.
		ourPanel = new JPanel();
		ourPanel.setLayout(new BoxLayout(ourPanel, BoxLayout.Y_AXIS));

		// Fix labelText if it is null.
		if (labelText == null) {
			// This also changes the stored field, so getLabelText returns "" afterwards rather
			// than null.
			labelText = "";
		}

		// Create the panel's JLabel
		parameterLabel = new JLabel(labelText, SwingConstants.LEFT);
		parameterLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Create the Color Swatch
		colorSwatch = new JPanel();
		// colorSwatch must exist before updateColorSwatch runs, or setBackground throws
		// NullPointerException.
		updateColorSwatch();

		// Create a panel to hold the label and the color swatch
		JPanel colorLabelPanel = new JPanel();
		// The 40x40 preferred size applies to the whole label-and-swatch row.
		colorLabelPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		colorLabelPanel.setLayout(new BoxLayout(colorLabelPanel, BoxLayout.X_AXIS));
		colorLabelPanel.setBorder(BorderFactory.createEmptyBorder());
		colorLabelPanel.add(parameterLabel);
		colorLabelPanel.add(Box.createHorizontalStrut(5));
		colorLabelPanel.add(colorSwatch);

		// Add the color/label panel to our panel
		ourPanel.add(colorLabelPanel);

		// Add a vertical strut between the color/label panel and the slider
		// panel.
		ourPanel.add(Box.createVerticalStrut(5));

		// Add the component parameterSet's panel.
		ourPanel.add(parameterSet.getJPanel());

		// Add the tool tip text.
		parameterLabel.setToolTipText(toolTipText);
		parameterSet.setToolTipText(toolTipText);
		colorSwatch.setToolTipText(toolTipText);

		// The title stays empty because labelText is already shown by the JLabel.
		if (borderVisible == true) {
			// The border is drawn with an empty title.
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			// If we want to not have the border visible, create an empty border.
			ourPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		}

		ourPanel.setVisible(visible);
		return ourPanel;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * Shallow copy. The clone shares the listener list, the sliders and the built panel with the
	 * original.
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		return super.clone();
	}

	private void updateColorSwatch() {
		colorSwatch.setBackground(dataValue);
	}

	private Color copyColor(Color c) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/**
	 * Is this border visible?
	 * 
	 * @param borderVisible -
	 *            boolean.
	 */
	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;
	}

	/**
	 * Get the status of the border visible flag.
	 * 
	 * @return boolean - true = visible.
	 */
	public boolean isBorderVisible() {
		return borderVisible;
	}

	/**
	 * Returns the enabled flag of the control.
	 * 
	 * @return true if the control is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the enabled state of the red, green and blue sliders, the color
	 * swatch and the label of the control.
	 * 
	 * @param enabled -
	 *            Should the components be enabled?
	 */
	public void setEnabled(boolean enabled) {
		// The null checks allow calls before getJPanel has created the components.
		this.enabled = enabled;

		// Update the individual components
		if (blueSlider != null) {
			blueSlider.setEnabled(enabled);
		}
		if (colorSwatch != null) {
			colorSwatch.setEnabled(enabled);
		}
		if (greenSlider != null) {
			greenSlider.setEnabled(enabled);
		}
		if (parameterLabel != null) {
			parameterLabel.setEnabled(enabled);
		}
		if (redSlider != null) {
			redSlider.setEnabled(enabled);
		}
	}

	/**
	 * @return Returns the redLabelText.
	 */
	public String getRedLabelText() {
		return redLabelText;
	}

	/**
	 * @param redLabelText
	 *            The redLabelText to set.
	 */
	public void setRedLabelText(String redLabelText) {
		this.redLabelText = redLabelText;
	}

	/**
	 * @return Returns the greenLabelText.
	 */
	public String getGreenLabelText() {
		return greenLabelText;
	}

	/**
	 * @param greenLabelText
	 *            The greenLabelText to set.
	 */
	public void setGreenLabelText(String greenLabelText) {
		this.greenLabelText = greenLabelText;
	}

	/**
	 * @return Returns the blueLabelText.
	 */
	public String getBlueLabelText() {
		return blueLabelText;
	}

	/**
	 * @param blueLabelText
	 *            The blueLabelText to set.
	 */
	public void setBlueLabelText(String blueLabelText) {
		this.blueLabelText = blueLabelText;
	}

	/**
	 * @return Returns the redSliderToolTipText.
	 */
	public String getRedSliderToolTipText() {
		return redSliderToolTipText;
	}

	/**
	 * @param redSliderToolTipText
	 *            The redSliderToolTipText to set.
	 */
	public void setRedSliderToolTipText(String redSliderToolTipText) {
		this.redSliderToolTipText = redSliderToolTipText;
	}

	/**
	 * @return Returns the greenSliderToolTipText.
	 */
	public String getGreenSliderToolTipText() {
		return greenSliderToolTipText;
	}

	/**
	 * @param greenSliderToolTipText
	 *            The greenSliderToolTipText to set.
	 */
	public void setGreenSliderToolTipText(String greenSliderToolTipText) {
		this.greenSliderToolTipText = greenSliderToolTipText;
	}

	/**
	 * @return Returns the blueSliderToolTipText.
	 */
	public String getBlueSliderToolTipText() {
		return blueSliderToolTipText;
	}

	/**
	 * @param blueSliderToolTipText
	 *            The blueSliderToolTipText to set.
	 */
	public void setBlueSliderToolTipText(String blueSliderToolTipText) {
		this.blueSliderToolTipText = blueSliderToolTipText;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Updates the value of the visible property.
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;

		// Update the main JPanel if its been created.
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}
}
