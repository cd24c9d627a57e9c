package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @description <P>This is some of the boilerplate to implement GUIParameter's
 *              interface, which should be most of what most of the GUIParameter
 *              implementors need. However, if someone is extending the
 *              GUIParameter in some drastically different way and needs to deal
 *              with low level aspects of the JPanel, it is possible to override
 *              getJPanel the same way that Java objects can override a parent
 *              method. In other words, any methods in GUIParameter (and its
 *              parents) can be overridden.
 */
public class GuiParameterSliderImpl implements GuiParameterSlider, GuiParameter, Cloneable, ChangeListener, ActionListener {
	private boolean lastUpdateWasRealTime = false;

	/**
	 * Under log scale this holds the linear slider position; getValue, setValue, setInitialValue
	 * and the text field deal in the log-scale value.
	 */
	private Number dataValue; // Holds the actual data value to control, and
								// manages conversion between slider values.
	private Number minValue;
	private Number maxValue;
	private String minLabel = null; // Label shown at the minimum end of the
									// slider.
	private String maxLabel = null; // Label shown at the maximum end of the
									// slider.
	private Number increment; // The resolution that the slider can be
								// incremented in (the value the slider is
								// rounded to).

	// Listeners notified when the value changes; not serialized.
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;

	// The following do not need to be copied.
	private JSlider ourSlider = null;
	private JTextField ourTextField = null;
	private JPanel ourPanel = null;
	private JLabel ourSliderLabel = null;
	private JButton ourUpButton = null;
	private Timer ourUpButtonTimer = null;
	private JButton ourDownButton = null;
	private Timer ourDownButtonTimer = null;

	private int weight = 0; // What fraction of the available space in the panel
	String labelText = null;
	String toolTipText = null;
	private Number tickSpacing = null;
	private String valueDisplayFormat = null;
	private boolean borderVisible = true;
	private boolean enabled = true;
	private boolean visible = true;
	private int orientation = JSlider.HORIZONTAL;
	private int scaleType = SCALE_LINEAR;
	private int labelType = MANUAL_LABELS;
	private int labelCount = 5;

	/**
	 * 
	 * @param initialValue
	 * @throws ApplicationException
	 * @description Sets the initial value, and must be called after all other
	 *              initialization parameters are set through calls to
	 *              setIncrement, setMinValue, and setMaxValue.
	 */
	@Override
	public void setInitialValue(Number initialValue) throws ApplicationException {
		// Under log scale minValue and maxValue must already be set, and scaleType must be set
		// before this call for the conversion to happen.
		if (scaleType == SCALE_LOGARITHMIC) {
			dataValue = log2actual(initialValue);
		} else {
			dataValue = initialValue;
		}
	}

	/**
	 * 
	 * @param newValue
	 * @param generateEvent
	 * @param isAdjusting
	 * @throws ApplicationException
	 * @description This can be used by event owners to set the value when an
	 *              event has occurred that changes the widget's data object's
	 *              value.
	 */
	@Override
	public void setValue(Number newValue, boolean generateEvent, boolean isAdjusting) throws ApplicationException {
		if (scaleType == SCALE_LOGARITHMIC) {
			newValue = log2actual(newValue);
		}

		DebuggerService debuggerService = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		debuggerService.logMessage(this, "value = " + newValue);

		// The round trip through the slider scale snaps the value to the increment grid and clamps
		// it to min..max. Example: min 0, increment 0.5 turns 2.3 into 2.5.
		int newSliderValue = actual2slider(newValue);

		debuggerService.logMessage(this, "newSliderValue = " + newSliderValue);

		Number equivalentActualValue = slider2actual(newSliderValue);

		debuggerService.logMessage(this, "newValue = " + equivalentActualValue.doubleValue());

		// dataValue is stored before the slider moves, so the stateChanged call that
		// ourSlider.setValue triggers normally finds no change and fires nothing; any event comes
		// from generateEvent below. ourSlider exists only after getJPanel has run.
		dataValue = equivalentActualValue;

		// Set the new value on the slider--the underlying value changes
		// automatically, but no event is generated.
		ourSlider.setValue(newSliderValue);

		// Show the new value in the text box.
		updateTextField();

		if (generateEvent) {
			// Inform the event owners.
			fireGUIParameterChangeListenerDataChanged(this, isAdjusting);
		}
	}

	/**
	 * 
	 * @return The current value.
	 * @throws ApplicationException
	 */
	@Override
	public Number getValue() throws ApplicationException {
		if (scaleType == SCALE_LOGARITHMIC) {
			return actual2log(dataValue);
		} else {
			return dataValue;
		}
	}

	@Override
	public Number getMinValue() {
		return minValue;
	}

	@Override
	public void setMinValue(Number minValue) throws ApplicationException {
		this.minValue = minValue;
		setSliderDecorations();
	}

	@Override
	public Number getMaxValue() {
		return maxValue;
	}

	@Override
	public void setMaxValue(Number maxValue) throws ApplicationException {
		this.maxValue = maxValue;
		setSliderDecorations();
	}

	@Override
	public String getMinLabel() {
		return minLabel;
	}

	@Override
	public void setMinLabel(String minLabel) throws ApplicationException {
		this.minLabel = minLabel;
		setSliderDecorations();
	}

	@Override
	public String getMaxLabel() {
		return maxLabel;
	}

	@Override
	public void setMaxLabel(String maxLabel) throws ApplicationException {
		this.maxLabel = maxLabel;
		setSliderDecorations();
	}

	@Override
	public Number getIncrement() {
		return increment;
	}

	@Override
	public void setIncrement(Number increment) throws ApplicationException {
		if (increment instanceof Integer) {
			// An Integer increment must be at least 1; any other Number must be above 0. The
			// increment's type also decides whether slider2actual and the log conversions return
			// Integer or Double.
			if ((Integer) increment >= 1) {
				this.increment = increment;
			} else {
				throw new ApplicationException("Error 112: Integer increment must be >= 1");
			}
		} else if (increment.doubleValue() > 0.0) {
			this.increment = increment;
		} else {
			throw new ApplicationException("Error 112: Real number increment must be >= 0");
		}
		setSliderDecorations();
	}

	@Override
	public void setIncrementCount(int numIns) throws ApplicationException {
		if ((minValue == null) || (maxValue == null)) {
			throw new ApplicationException("Error 112: Log scale requires that min and max values be defined. Call setMinValue and setMaxValue before setInitialValue");
		}
		// Always yields a Double increment. Example: min 0, max 10, numIns 4 gives 2.5.
		setIncrement(((maxValue.doubleValue() - minValue.doubleValue()) / (numIns)));
	}

	/**
	 * 
	 * @param l
	 * @description Adds a listener to be informed when the value changes.
	 *              These methods are synchronized because multiple threads
	 *              will be involved in their calling.
	 */
	@Override
	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener l) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}

		GUIParameterChangeListenerList.add(l);
	}

	/**
	 * 
	 * @param l
	 * @description Removes a previously added listener. These methods are
	 *              synchronized because multiple threads will be involved in
	 *              their calling.
	 */
	@Override
	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener l) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(l);
		}
	}

	/**
	 * 
	 * @param e
	 * @param isAdjusting
	 * @description Fires the dataChanged events stored in
	 *              GUIParameterChangeListenerList.
	 */
	@SuppressWarnings("unchecked")
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData e, boolean isAdjusting) throws ApplicationException {
		ArrayList<GuiParameterChangeListener> clonedList;

		/*
		 * Lock on this (so that another thread trying to add or remove a
		 * guiParameterChangeListener blocks.)
		 */
		synchronized (this) {
			if (GUIParameterChangeListenerList == null) {
				return;
			} else {
				// Listeners run on a copy taken under the lock, so a listener may add or remove
				// listeners during the callback, and the lock is not held while listeners run.
				clonedList = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList.clone();
			}
		}

		for (int i = 0; i < clonedList.size(); i++) {
			clonedList.get(i).dataChanged(e, isAdjusting);
		}
	}

	/**
	 * 
	 * @return
	 * @throws ApplicationException
	 * @description Builds the panel on the first call and returns it; later
	 *              calls return the same panel.
	 */
	@Override
	public JPanel getJPanel() throws ApplicationException {
		if (ourPanel != null) {
			return ourPanel;
		}

		// Set the tick spacing if it hasn't been set already.
		if (tickSpacing == null) {
			// This runs before the type conversion below, so tickSpacing keeps increment's
			// original type even if increment is converted.
			tickSpacing = increment;
		}

		// All four must be set before the first call; once the panel is cached these checks never
		// run again.
		if ((increment == null) || (minValue == null) || (maxValue == null) || (dataValue == null)) {
			throw new ApplicationException("Error 112: One of the initialization paramters was not specified for GUIParamterSlider (increment, minValue, maxValue, or initialValue)");
		}

		// Unless all four already share one of Integer, Double or Float,
		// convert increment, minValue and maxValue to the type of dataValue.
		if (!((increment instanceof Integer) && (minValue instanceof Integer) && (maxValue instanceof Integer) && (dataValue instanceof Integer)) && !((increment instanceof Double) && (minValue instanceof Double) && (maxValue instanceof Double) && (dataValue instanceof Double)) && !((increment instanceof Float) && (minValue instanceof Float) && (maxValue instanceof Float) && (dataValue instanceof Float))) {
			// Only an Integer, Double or Float dataValue triggers conversion. An Integer dataValue
			// truncates, e.g. an increment of 2.7 becomes 2.
			if (dataValue instanceof Integer) {
				increment = Math.max(1, increment.intValue());
				minValue = minValue.intValue();
				maxValue = maxValue.intValue();
			} else if (dataValue instanceof Double) {
				increment = increment.doubleValue();
				minValue = minValue.doubleValue();
				maxValue = maxValue.doubleValue();
			} else if (dataValue instanceof Float) {
				increment = increment.floatValue();
				minValue = minValue.floatValue();
				maxValue = maxValue.floatValue();
			}
		}

		GridBagLayout theLayout = new GridBagLayout();
		GridBagConstraints theConstraints = new GridBagConstraints();

		// Create the panel that we're going to return.
		ourPanel = new JPanel();
		ourPanel.setVisible(visible);

		// Set the layout.
		ourPanel.setLayout(theLayout);

		if (labelText == null) {
			labelText = ""; // The default label is empty.
		}

		// Create the slider label.
		ourSliderLabel = new JLabel(labelText, JLabel.LEFT);
		ourSliderLabel.setAlignmentX(0.5f);
		ourSliderLabel.setEnabled(enabled);

		// Snaps the initial value to the grid and gives it the Number type slider2actual returns,
		// so the equals checks in stateChanged compare like types.
		dataValue = slider2actual(actual2slider(dataValue));
		// Create the text field.
		ourTextField = new JTextField();
		ourTextField.setColumns(7);
		updateTextField();
		ourTextField.addActionListener(this);
		ourTextField.setEnabled(enabled);

		int buttonWidth = 16;
		int buttonHeight = 8;

		// Create up button.
		ourUpButton = new JButton();
		URL url = GuiParameterSliderImpl.class.getResource("up.png");
		if (url != null) {
			ourUpButton.setIcon(new ImageIcon(url));
		} else {
			throw new ApplicationException("Error 112: Image icon not found.");
		}
		ourUpButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		ourUpButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		ourUpButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		ourUpButton.setEnabled(enabled);
		ourUpButton.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			// The timer fires its first step after 300 ms, then every 100 ms while the button is
			// held.
			@Override
			public void mousePressed(MouseEvent e) {
				// Start repeating while the button is held down.
				if (!ourUpButton.isEnabled()) {
					return;
				}
				ourUpButtonTimer.start();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Release stops the timer and applies one more step, so a short click moves one
				// increment and a hold moves one per timer tick plus one on release.
				try {
					if (ourUpButtonTimer.isRunning()) {
						ourUpButtonTimer.stop();
					}
					if (!ourUpButton.isEnabled()) {
						return;
					}

					DebuggerService debuggerService = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
					double logValue = 0;

					// Under log scale the step is taken on the linear position: the shown value is
					// converted back, increment added, converted again, and setValue converts it
					// back once more. Each step therefore moves the slider one increment.
					if (scaleType == SCALE_LOGARITHMIC) {
						// Increase the value logarithmically
						double currentActualValue = log2actual(getValue().doubleValue()).doubleValue();
						double newActualValue = currentActualValue + increment.doubleValue();
						logValue = actual2log(newActualValue).doubleValue();

					} else {
						// Increase the value by the increment
						logValue = getValue().doubleValue() + increment.doubleValue();
					}

					setValue(logValue, true, false);

					// Set the initial values for the Timer
					ourUpButtonTimer.setInitialDelay(300);
					ourUpButtonTimer.setDelay(100);

				} catch (ApplicationException e1) {
					// An ApplicationException from a step requests application shutdown.
					Application.getUtilities().requestApplicationShutdown(e1);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});
		// The mouse listener above reads ourUpButtonTimer only when an event arrives, after this
		// assignment.
		ourUpButtonTimer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Increment the value
				try {
					DebuggerService debuggerService = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");

					double logValue = 0;

					if (scaleType == SCALE_LOGARITHMIC) {
						// Increase the value logarithmically
						double currentActualValue = log2actual(getValue().doubleValue()).doubleValue();
						double newActualValue = currentActualValue + increment.doubleValue();
						logValue = actual2log(newActualValue).doubleValue();

					} else {
						// Increase the value by the increment
						logValue = getValue().doubleValue() + increment.doubleValue();
					}

					setValue(logValue, true, false);

				} catch (ApplicationException e1) {
					Application.getUtilities().requestApplicationShutdown(e1);
				}

			}
		});
		ourUpButtonTimer.setInitialDelay(300);

		// Create down button.
		ourDownButton = new JButton();
		url = GuiParameterSliderImpl.class.getResource("down.png");
		if (url != null) {
			ourDownButton.setIcon(new ImageIcon(url));
		} else {
			throw new ApplicationException("Error 112: Image icon not found.");
		}
		ourDownButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		ourDownButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		ourDownButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		ourDownButton.setEnabled(enabled);

		ourDownButtonTimer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Decrement the value
				try {
					double logValue = 0;

					if (scaleType == SCALE_LOGARITHMIC) {
						// Decrease the value logarithmically
						double currentActualValue = log2actual(getValue().doubleValue()).doubleValue();
						double newActualValue = currentActualValue - increment.doubleValue();
						logValue = actual2log(newActualValue).doubleValue();

					} else {
						// Decrease the value by the increment
						logValue = getValue().doubleValue() - increment.doubleValue();
					}

					setValue(logValue, true, false);

				} catch (ApplicationException e1) {
					Application.getUtilities().requestApplicationShutdown(e1);
				}

			}
		});
		ourDownButtonTimer.setInitialDelay(300);

		ourDownButton.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Start repeating while the button is held down.
				if (!ourDownButton.isEnabled()) {
					return;
				}
				ourDownButtonTimer.start();

			}

			@Override
			public void mouseReleased(MouseEvent e) {
				try {
					if (ourDownButtonTimer.isRunning()) {
						ourDownButtonTimer.stop();
					}
					if (!ourDownButton.isEnabled()) {
						return;
					}

					double logValue = 0;

					if (scaleType == SCALE_LOGARITHMIC) {
						// Decrease the value logarithmically
						double currentActualValue = log2actual(getValue().doubleValue()).doubleValue();
						double newActualValue = currentActualValue - increment.doubleValue();
						logValue = actual2log(newActualValue).doubleValue();

					} else {
						// Decrease the value by the increment
						logValue = getValue().doubleValue() - increment.doubleValue();
					}

					setValue(logValue, true, false);

					// Set the initial values for the Timer
					ourDownButtonTimer.setInitialDelay(300);
					ourDownButtonTimer.setDelay(100);

				} catch (ApplicationException e1) {
					Application.getUtilities().requestApplicationShutdown(e1);
				}

			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});

		// Create the slider.
		ourSlider = new JSlider(this.orientation);
		ourSlider.addChangeListener(this);
		ourSlider.setEnabled(enabled);

		// Update the slider minimum, maximum, current value, and tick
		// spacing.
		setSliderDecorations();

		// Create a JPanel to hold the Text field and the buttons
		GridBagLayout tfLayout = new GridBagLayout();
		GridBagConstraints tfConstraints = new GridBagConstraints();
		tfConstraints.insets = new Insets(1, 1, 0, 0);
		JPanel subPanel = new JPanel();
		subPanel.setLayout(tfLayout);

		// Add the text field on the left of the sub panel, stretching
		// horizontally and aligned east.
		tfConstraints.fill = GridBagConstraints.HORIZONTAL;
		tfConstraints.weightx = 1.0;
		// The text field spans both rows so the up and down buttons stack beside it.
		tfConstraints.gridheight = 2;
		tfConstraints.anchor = GridBagConstraints.EAST;
		tfLayout.setConstraints(ourTextField, tfConstraints);
		subPanel.add(ourTextField);

		// Add the up button to the sub panel
		tfConstraints.weightx = 0;
		tfConstraints.fill = GridBagConstraints.NONE;
		tfConstraints.gridx = 1;
		tfConstraints.gridy = 0;
		tfConstraints.gridwidth = 0;
		tfConstraints.gridheight = GridBagConstraints.RELATIVE;
		tfConstraints.anchor = GridBagConstraints.WEST;
		tfLayout.setConstraints(ourUpButton, tfConstraints);
		subPanel.add(ourUpButton);

		// Add the down button to the sub panel
		tfConstraints.fill = GridBagConstraints.NONE;
		tfConstraints.gridx = 1;
		tfConstraints.gridy = 1;
		tfConstraints.gridheight = GridBagConstraints.REMAINDER;
		tfConstraints.gridwidth = GridBagConstraints.REMAINDER;
		tfConstraints.anchor = GridBagConstraints.WEST;
		tfLayout.setConstraints(ourDownButton, tfConstraints);
		subPanel.add(ourDownButton);

		// Prepare the constraints
		theConstraints.insets = new Insets(2, 6, 2, 6);

		// JSlider.VERTICAL stacks label, text field and slider in rows; any other
		// value puts label and text field on one row, the slider below, and minLabel and maxLabel
		// in a further row.
		if (this.orientation == JSlider.VERTICAL) {
			theConstraints.fill = GridBagConstraints.HORIZONTAL;
			theConstraints.weighty = 0;
			theConstraints.gridx = 0;
			theConstraints.gridy = 0;
			theConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theConstraints.weightx = 1.0;
			theConstraints.gridheight = 1;
			theConstraints.anchor = GridBagConstraints.WEST;
			theLayout.setConstraints(ourSliderLabel, theConstraints);
			ourPanel.add(ourSliderLabel);

			theConstraints.fill = GridBagConstraints.HORIZONTAL;
			theConstraints.weighty = 0;
			theConstraints.gridx = 0;
			theConstraints.gridy = 1;
			theConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theConstraints.weightx = 1;
			theConstraints.anchor = GridBagConstraints.NORTH;
			theLayout.setConstraints(subPanel, theConstraints);
			ourPanel.add(subPanel);

			// Add a slider to the panel, below the text field, using all
			// available space and aligned west.
			theConstraints.fill = GridBagConstraints.BOTH;
			theConstraints.weighty = 1;
			theConstraints.weightx = 1;
			theConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theConstraints.gridx = 0;
			theConstraints.gridy = 2;
			theConstraints.anchor = GridBagConstraints.WEST;
			theLayout.setConstraints(ourSlider, theConstraints);
			ourPanel.add(ourSlider);
		} else {
			// Put the label on the left of the first row, taking all available
			// horizontal space, and the text field with its buttons at the
			// end of the row.
			theConstraints.fill = GridBagConstraints.HORIZONTAL;
			theConstraints.weightx = 1;
			theConstraints.gridwidth = GridBagConstraints.RELATIVE;
			theConstraints.anchor = GridBagConstraints.WEST;
			theLayout.setConstraints(ourSliderLabel, theConstraints);
			ourPanel.add(ourSliderLabel);

			theConstraints.fill = GridBagConstraints.NONE;
			theConstraints.weightx = 0;
			theConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theConstraints.anchor = GridBagConstraints.EAST;
			theLayout.setConstraints(subPanel, theConstraints);
			ourPanel.add(subPanel);

			// Add a slider to the panel, directly below the label.
			theConstraints.fill = GridBagConstraints.HORIZONTAL;
			theConstraints.weightx = 0;
			theConstraints.gridwidth = GridBagConstraints.REMAINDER;
			theConstraints.anchor = GridBagConstraints.CENTER;
			theLayout.setConstraints(ourSlider, theConstraints);
			ourPanel.add(ourSlider);

			// Display the min and max labels if the user provided them.
			if (minLabel != null) {
				JLabel minLabelComp = new JLabel(minLabel);
				minLabelComp.setHorizontalAlignment(JLabel.LEFT);
				theConstraints.fill = GridBagConstraints.HORIZONTAL;
				theConstraints.weightx = 1;
				theConstraints.gridwidth = 1;
				theConstraints.anchor = GridBagConstraints.WEST;
				theLayout.setConstraints(minLabelComp, theConstraints);
				ourPanel.add(minLabelComp);
			}
			if (maxLabel != null) {
				JLabel maxLabelComp = new JLabel(maxLabel);
				maxLabelComp.setHorizontalAlignment(JLabel.RIGHT);
				theConstraints.fill = GridBagConstraints.HORIZONTAL;
				theConstraints.weightx = 1;
				theConstraints.gridwidth = 1;
				theConstraints.anchor = GridBagConstraints.EAST;
				theLayout.setConstraints(maxLabelComp, theConstraints);
				ourPanel.add(maxLabelComp);
			}

		}

		ourSliderLabel.setToolTipText(toolTipText);
		ourTextField.setToolTipText(toolTipText);
		ourSlider.setToolTipText(toolTipText);

		if (borderVisible) {
			// An empty title draws the frame with no caption.
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}
		// Return the panel.
		return ourPanel;
	}

	/**
	 * 
	 * @throws ApplicationException
	 * @description Updates the min, max, and ticks on a slider that has
	 *              already been created for the panel. This also sets the
	 *              slider's value without firing change events.
	 */
	private void setSliderDecorations() throws ApplicationException {
		if (ourSlider == null) {
			// Before getJPanel builds the slider, setters only store their values; the build
			// applies them.
			return; // Wait until ourSlider exists.
		}

		// Remove listener so setValue on the slider will not result in getting
		// spurious call
		ourSlider.removeChangeListener(this);

		// Set the tick spacing if it hasn't been set already.
		if (tickSpacing == null) {
			tickSpacing = increment;
		}

		// Set the JSlider minimum, maximum and current values.
		ourSlider.setMinimum((actual2slider(minValue)));
		ourSlider.setMaximum((actual2slider(maxValue)));
		ourSlider.setValue((actual2slider(dataValue)));

		// Set the JSlider tick spacing
		ourSlider.setMajorTickSpacing((int) Math.round(tickSpacing.doubleValue() / increment.doubleValue()));
		ourSlider.setPaintTicks(true);

		// If the tick spacing and the increment are the same, the slider
		// will snap the requested value to the nearest
		// tic only and will not permit off tic values.
		if (tickSpacing.equals(increment)) {
			ourSlider.setSnapToTicks(true);

		} else {
			ourSlider.setSnapToTicks(false);
		}

		// Create the label table that will be used to display a label and the
		// tics on the slider at the same time
		Hashtable<Integer, JLabel> table = new Hashtable<Integer, JLabel>();

		// Set the JSlider label type if there is one
		if (labelType > 0) {
			// labelType 1 shows only minLabel and maxLabel, 2 shows them plus inner values, 3
			// shows evenly spaced values including both ends; 0 or less shows none.
			if ((labelType == MANUAL_LABELS) || (labelType == SEMI_AUTOMATIC_LABELS)) {
				if (minLabel != null) {
					table.put(new Integer(actual2slider(minValue)), new JLabel(minLabel));
				}
				if (maxLabel != null) {
					table.put(new Integer(actual2slider(maxValue)), new JLabel(maxLabel));
				}
			}

			if ((labelType == AUTOMATIC_LABELS) || (labelType == SEMI_AUTOMATIC_LABELS)) {

				// Label labelCount evenly spaced values; when the min and max
				// labels are also shown, skip the two end points.

				int upperIndex;
				int ticNumber;
				int d;
				String stg;

				double deltaValue;
				double currentValue;

				upperIndex = labelCount;

				// Example: min 0, max 100, labelCount 5 gives 25; type 3 labels 0, 25, 50, 75,
				// 100, type 2 labels 25, 50, 75 between the end labels. labelCount must be at
				// least 2 for a finite spacing.
				deltaValue = (maxValue.doubleValue() - minValue.doubleValue()) / (upperIndex - 1);
				currentValue = minValue.doubleValue();

				ticNumber = 0;
				d = upperIndex;
				if (labelType == SEMI_AUTOMATIC_LABELS) {
					currentValue = currentValue + deltaValue;
					d = d - 2;
				}

				while (ticNumber < d) {

					Number newVal = null;
					if (scaleType == SCALE_LOGARITHMIC) {
						newVal = actual2log(currentValue);
					} else {
						newVal = currentValue;
					}

					if (increment instanceof Integer) {
						if (valueDisplayFormat == null) {
							// A default stored here or in updateTextField stays in
							// valueDisplayFormat and is used for labels and text field from then
							// on.
							valueDisplayFormat = "%d";
						}
						stg = String.format(valueDisplayFormat, newVal.intValue());

					} else {
						if (valueDisplayFormat == null) {
							valueDisplayFormat = "%.2f";
						}
						stg = String.format(valueDisplayFormat, newVal.doubleValue());
					}

					// put the new string key pair into the table
					table.put(new Integer(actual2slider(currentValue)), new JLabel(stg));
					// increment the current number
					currentValue = currentValue + deltaValue;

					// increment the tic count

					ticNumber = ticNumber + 1;
				}
			}
			// If not labels then leave table empty

		}

		// If table has more than the zero number of entries then enable painted
		// labels else disable them
		if (table.size() > 0) {
			ourSlider.setLabelTable(table);
			ourSlider.setPaintLabels(true);
		} else {
			ourSlider.setPaintLabels(false);
		}

		// Fire the change listener back up.
		ourSlider.addChangeListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider theSlider = (JSlider) e.getSource();

		Number newValue = slider2actual(theSlider.getValue());
		boolean isAdjusting = theSlider.getValueIsAdjusting();

		// Fires when the value changed, or when a drag ends on a value already reported during the
		// drag; the second case gives listeners a final event with isAdjusting false. equals is
		// type-sensitive, so dataValue must have the type slider2actual returns, which getJPanel
		// sets up.
		if (!(newValue.equals(dataValue)) || (!isAdjusting && lastUpdateWasRealTime)) {
			// If the value changed, or a drag of the slider just ended,
			// change the data value and the text field.
			dataValue = newValue;

			try {
				updateTextField();
			} catch (ApplicationException exception) {
				Application.getUtilities().requestApplicationShutdown(exception);
			}

			try {
				// Inform the event owners, passing whether the slider is still
				// being adjusted.
				fireGUIParameterChangeListenerDataChanged(this, isAdjusting);
			} catch (ApplicationException exception) {
				Application.getInstance().requestApplicationShutdown(new ApplicationException("Problem firing the data change events.", exception));
			}
		}

		lastUpdateWasRealTime = isAdjusting;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int newSliderValue;

		try {
			if (dataValue instanceof Integer) {
				// Parsing follows dataValue's type: with an Integer value, text such as "3.5"
				// fails to parse and beeps.
				int textVal = Integer.parseInt(ourTextField.getText());
				// Under log scale the typed number is a shown value and is converted to the linear
				// position before snapping.
				if (scaleType == SCALE_LOGARITHMIC) {
					try {
						textVal = log2actual(textVal).intValue();
					} catch (ApplicationException exception) {
						Application.getUtilities().requestApplicationShutdown(exception);
					}
				}
				// Typed values are snapped and clamped, e.g. 25 with max 20 becomes 20.
				newSliderValue = actual2slider(new Integer(textVal));
				dataValue = slider2actual(newSliderValue);
			} else {
				double textVal = Double.parseDouble(ourTextField.getText());
				if (scaleType == SCALE_LOGARITHMIC) {
					try {
						textVal = log2actual(textVal).doubleValue();
					} catch (ApplicationException exception) {
						Application.getUtilities().requestApplicationShutdown(exception);
					}
				}
				newSliderValue = actual2slider(new Double(textVal));
				dataValue = slider2actual(newSliderValue);
			}
		} catch (NumberFormatException exception) {
			// The user entered junk into the box. Let the "dataValue" stand.
			// "Beep" back at the user.
			Toolkit.getDefaultToolkit().beep();

			// select the incorrect text so the user can easily retry
			ourTextField.selectAll();
			return;
		}

		// Reformat the text box to match the new value.
		try {
			updateTextField();
		} catch (ApplicationException exception) {
			Application.getUtilities().requestApplicationShutdown(exception);
		}

		// Move the slider.
		ourSlider.setValue(newSliderValue);

		// Inform the event owners by firing an event that tells them that the
		// data has changed.
		try {
			fireGUIParameterChangeListenerDataChanged(this, false);
		} catch (ApplicationException exception) {
			Application.getInstance().requestApplicationShutdown(new ApplicationException("Problem firing the data change events.", exception));
		}
	}

	/**
	 * 
	 * @param theValue
	 * @description Sets the weight (fraction of space that this widget will get
	 *              when added to the panel.
	 */
	@Override
	public void setWeight(int theValue) {
		weight = theValue;
	}

	/**
	 * 
	 * @return
	 * @description Returns the weight (fraction of space that this widget will
	 *              get when added to the panel.
	 */
	@Override
	public int getWeight() {
		return weight;
	}

	/**
	 * 
	 * @param theValue
	 * @description Sets the text to go before the parameter field.
	 */
	@Override
	public void setLabelText(String theValue) {
		labelText = theValue;
	}

	/**
	 * 
	 * @return
	 * @description Returns the text that goes before the parameter field.
	 */
	@Override
	public String getLabelText() {
		return labelText;
	}

	/**
	 * 
	 * @param theValue
	 * @description Sets the toolTip text.
	 */
	@Override
	public void setToolTipText(String theValue) {
		toolTipText = theValue;
	}

	/**
	 * 
	 * @return
	 * @description Returns the toolTip text.
	 */
	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * @return
	 * @throws CloneNotSupportedException
	 * @description Returns a shallow copy made by Object.clone.
	 */
	@Override
	public Object cloneMe() throws CloneNotSupportedException {
		// Fields are copied by reference, so the copy shares the listener list and, once built,
		// the same Swing components.
		return super.clone();
	}

	private Number slider2actual(int sliderValue) {
		// Inverse of actual2slider: index 7 with min 10 and increment 0.5 gives 13.5. The result
		// is an Integer for an Integer increment and a Double otherwise.
		double returnValue = (sliderValue * increment.doubleValue()) + minValue.doubleValue();

		if (increment instanceof Integer) {
			return new Integer((int) Math.round(returnValue));
		} else {
			return new Double(returnValue);
		}
	}

	private int actual2slider(Number actualValue) {
		// Tick index i stands for minValue + i * increment. Example: min 10, max 20, increment 0.5
		// gives indices 0..20, and 13.3 maps to index 7 (6.6 rounded).
		int returnValue = (int) Math.round((actualValue.doubleValue() - minValue.doubleValue()) / increment.doubleValue());

		// Bounds checking: clamp to the slider's range.
		if (returnValue < 0) {
			returnValue = 0;
		}
		int maxTic = (int) Math.round((maxValue.doubleValue() - minValue.doubleValue()) / increment.doubleValue());
		if (returnValue > maxTic) {
			returnValue = maxTic;
		}

		return returnValue;
	}

	private Number actual2log(Number actualValue) throws ApplicationException {
		if ((minValue == null) || (maxValue == null)) {
			throw new ApplicationException("Error 112: Log scale requires that min and max values be defined. Call setMinValue and setMaxValue before setInitialValue");
		}

		double minLog = Math.log10(minValue.doubleValue());
		double maxLog = Math.log10(maxValue.doubleValue());
		double p = maxLog - minLog;
		// Maps a linear position in minValue..maxValue onto a base-10 scale with the same end
		// points. Example: min 1, max 1000: 1 stays 1, 1000 stays 1000, and the midpoint 500.5
		// becomes 10^1.5, about 31.6. Both bounds must be positive and distinct for a finite
		// result.
		double logValue = Math.pow(10, p * (actualValue.doubleValue() - minValue.doubleValue()) / (maxValue.doubleValue() - minValue.doubleValue()) + minLog);
		if (increment instanceof Integer) {
			return new Integer((int) Math.round(logValue));
		} else {
			return new Double(logValue);
		}
	}

	private Number log2actual(Number logValue) throws ApplicationException {
		if ((minValue == null) || (maxValue == null)) {
			throw new ApplicationException("Error 112: Log scale requires that min and max values be defined. Call setMinValue and setMaxValue before setInitialValue");
		}

		double valueLog = Math.log10(logValue.doubleValue());
		double minLog = Math.log10(minValue.doubleValue());
		double maxLog = Math.log10(maxValue.doubleValue());

		double deltaMax = maxValue.doubleValue() - minValue.doubleValue();
		double deltaLog = maxLog - minLog;
		// Calculate the proportion of the this value compared to the max on a
		// log10 scale
		double newVal = ((valueLog - minLog) * deltaMax / deltaLog) + minValue.doubleValue();

		if (increment instanceof Integer) {
			return new Integer((int) Math.round(newVal));
		} else {
			return new Double(newVal);
		}
	}

	/**
	 * @param tickSpacing
	 *            the tickSpacing to set
	 */
	@Override
	public void setTickSpacing(Number tickSpacing) throws ApplicationException {
		this.tickSpacing = tickSpacing;
		setSliderDecorations();
	}

	/**
	 * @param tickCount
	 *            the Number of ticks to set
	 */
	@Override
	public void setTickCount(int tickCount) throws ApplicationException {
		if ((minValue == null) || (maxValue == null)) {
			throw new ApplicationException("Error 112: Log scale requires that min and max values be defined. Call setMinValue and setMaxValue before setInitialValue");
		}

		// Spacing that puts tickCount ticks across the range including both ends. Example: min 0,
		// max 100, tickCount 5 gives 25, as a Double.
		setTickSpacing(((maxValue.doubleValue() - minValue.doubleValue()) / (tickCount - 1)));
	}

	/**
	 * @return the tickSpacing
	 */
	@Override
	public Number getTickSpacing() {
		return tickSpacing;
	}

	private void updateTextField() throws ApplicationException {
		// Format the current value into the string
		if (dataValue instanceof Integer) {

			if (valueDisplayFormat == null) {
				valueDisplayFormat = "%d";
			}

			// getValue returns the log-scale value under SCALE_LOGARITHMIC, so the field shows the
			// number the user would type back.
			ourTextField.setText(String.format(valueDisplayFormat, (getValue()).intValue()));
		} else {

			if (valueDisplayFormat == null) {
				valueDisplayFormat = "%.2f";
			}

			ourTextField.setText(String.format(valueDisplayFormat, (getValue()).doubleValue()));
		}
	}

	/**
	 * @param aValueDisplayFormat
	 * @description Sets the format string used to display the value.
	 */
	@Override
	public void setValueDisplayFormat(String aValueDisplayFormat) {
		// The format must suit the value type: "%d" makes String.format throw
		// IllegalFormatConversionException when given a double.
		valueDisplayFormat = aValueDisplayFormat;
	}

	/**
	 * @return true if border is visible
	 */
	@Override
	public boolean isBorderVisible() {
		return borderVisible;
	}

	/**
	 * @param theValue
	 *            whether the border is visible
	 */
	@Override
	public void setBorderVisible(boolean theValue) {
		this.borderVisible = theValue;
	}

	/**
	 * @return the enabled
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	@Override
	public void setEnabled(boolean enabled) {

		this.enabled = enabled;

		// Components exist only after getJPanel; before that only the flag is stored, and
		// getJPanel applies it to label, text field and slider.
		if (ourSlider != null) {
			ourSlider.setEnabled(this.enabled);
		}

		if (ourTextField != null) {
			ourTextField.setEnabled(this.enabled);
		}

		if (ourSliderLabel != null) {
			ourSliderLabel.setEnabled(this.enabled);
		}

		if (ourUpButton != null) {
			ourUpButton.setEnabled(this.enabled);
		}

		if (ourDownButton != null) {
			ourDownButton.setEnabled(this.enabled);
		}

	}

	/**
	 * @return the visible
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	@Override
	public void setVisible(boolean visible) {

		this.visible = visible;

		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}

	}

	/**
	 * @return the orientation
	 */
	@Override
	public int getOrientation() {
		return orientation;
	}

	/**
	 * 
	 * @param orientation
	 */
	@Override
	public void setOrientation(int orientation) {
		// Only the slider turns; the panel layout chosen in getJPanel stays.
		this.orientation = orientation;

		// If slider has been created change the Orientation
		if (ourSlider != null) {
			ourSlider.setOrientation(this.orientation);
		}

	}

	/**
	 * 
	 * @return the scaleType
	 */
	@Override
	public int getScaleType() {
		return scaleType;
	}

	/**
	 * 
	 * @param scaleType
	 *            the scaleType to set
	 */
	@Override
	public void setScaleType(int scaleType) {
		// Not applied to a built slider until setSliderDecorations next runs; set it before
		// setInitialValue and setValue.
		this.scaleType = scaleType;
	}

	/**
	 * 
	 * @return the labelType
	 */
	@Override
	public int getLabelType() {
		return labelType;
	}

	/**
	 * 
	 * @param labelType
	 *            the labelType to set
	 */
	@Override
	public void setLabelType(int labelType) {
		// Takes effect the next time setSliderDecorations runs.
		this.labelType = labelType;
	}

	/**
	 * @param labelCount
	 *            the labelCount to set
	 */
	@Override
	public void setLabelCount(int labelCount) throws ApplicationException {

		this.labelCount = labelCount;

		// Update the slider
		setSliderDecorations();
	}

	/**
	 * @return the labelCount
	 */
	@Override
	public int getLabelCount() {
		return labelCount;
	}
}
