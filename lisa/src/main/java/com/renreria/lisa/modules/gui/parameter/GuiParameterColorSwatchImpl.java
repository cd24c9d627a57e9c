package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 *
 * Nothing special to understand about this, really.  We put up an array
 * of color buttons so that the user can choose among several common colors.
 * The top is currently displaying the last color chosen.
 *
 * The whole parameter can be enabled or disabled.
 *
 */
public class GuiParameterColorSwatchImpl implements GuiParameterColorSwatch, GuiParameter, Cloneable, ActionListener {

	/**
	 * Edge length in pixels for every color button and for the label-and-swatch row.
	 */
	private static final int SWATCH_SIZE = 32;

	private static final int BUTTON_ROWS = 3;

	private static final int BUTTON_COLS = 6;

	/**
	 * 3 x 6 = 18 cells, one for each color button that getJPanel adds.
	 */
	private static final int BUTTON_NUM = BUTTON_ROWS * BUTTON_COLS;

	/**
	 * Stays null when no debugger module can be obtained, so every use must check for null first.
	 */
	private DebuggerService bug;

	// /////////////////////////////////////////////////////////////////
	// Should be internal class variables.
	private Color dataValue;

	/**
	 * Cleared by setValue and by actionPerformed. While set, actionPerformed returns without reading
	 * the clicked button or notifying listeners.
	 */
	private boolean setValueCalled = false;

	// /////////////////////////////////////////////////////////////////
	// GUI System Community Variables
	// These should be preserved when adding to other GUI features.
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList; // The listener list.  This should NOT be serialized.

	private JLabel ourParameterLabel;

	private JPanel ourColorSwatch;

	private JPanel ourPanel = null; // Retain a pointer to the JPanel that makes

	// up this object.

	private JPanel ourButtonPanel;

	private int weight = 0; // A weight that determines importance in layout
	// manager systems.

	String labelText = null; // Text that is in the label.

	String toolTipText = null; // Text that is a tool tip for this selection.

	private boolean borderVisible = true; // Place a visible border around this button.

	// ////////////////////////////////////////////////////////////////
	// Properties
	private boolean enabled = true;

	private boolean visible = true;

	// ///////////////////////////////////////////////////////////////
	/**
	 * Constructor
	 *
	 */
	public GuiParameterColorSwatchImpl() {
		super();

	// Get our debugger
	try {
		// Any exception here is swallowed, so construction never fails on the debugger lookup.
		bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
	} catch (Exception e) {
		// This is really nothing to worry about.  It's only when the debugger does not exist.  bug will be null!
	}

	}

	// /////////////////////////////////////////////////////////////////
	// Interface methods implemented

	/**
	 *
	 * Set the data value without firing any events.
	 *
	 */
	public void setInitialValue(Color newDataValue) {
		// Copy over the parameter.
		dataValue = copyColor(newDataValue);
	}

	/**
	 *
	 * Set the data value and update the on screen swatch.
	 *
	 * If fireListeners is true, the registered listeners are notified and reseedWidget is passed on to them.
	 *
	 * @throws ApplicationException
	 */
	public void setValue(Color newDataValue, boolean fireListeners, boolean reseedWidget) throws ApplicationException {
		// Copy over the new value.
		dataValue = copyColor(newDataValue);
		// setValue fires no button action, so the next button action after this call is a real
		// click and must be handled.
		setValueCalled = false;

		// Does nothing until getJPanel has built the swatch, so a value set before that only shows
		// once the panel is built.
		updateColorSwatch();

		// OK. Fire listeners if we need to.
		if (fireListeners) {
			// Runs on the caller's thread, and an ApplicationException from a listener propagates
			// to the caller of setValue.
			fireGUIParameterChangeListenerDataChanged(this,reseedWidget);
		}
	}

	/**
	 * Get a copy of the current data value.
	 *
	 */
	public Color getValue() {
		// Throws NullPointerException if no value was ever set, because copyColor reads the
		// components of a null Color.
		return (copyColor(dataValue));
	}

	/**
	 *
	 * We need to add ourselves to the list so that if something changes in our chain we are notified.
	 *
	 */
	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener listener) {
		// The list is created lazily, so a parameter with no listeners fires nothing.
		if (GUIParameterChangeListenerList == null) {
			// Guess no one had added yet so go ahead and make the list.
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		// OK.  We should be able to add.
		GUIParameterChangeListenerList.add(listener);
	}

	/**
	 * Remove a GUIParameterChangeListener from the component
	 *
	 */
	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener listener) {
		if (GUIParameterChangeListenerList != null) {
			// ArrayList.remove drops only the first match, so a listener added twice stays
			// registered once.
			GUIParameterChangeListenerList.remove(listener);
		}
	}

	/**
	 * Send the dataChanged() event to registered listeners.
	 *
	 * @param mySource
	 * @param reseedWidget
	 *
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData mySource, boolean reseedWidget)
			throws ApplicationException {
		// The copy is taken under the lock and iterated outside it. Listeners may then add or
		// remove listeners during dispatch without disturbing this loop, and any listener added
		// during dispatch is first called on the next event.
		ArrayList<GuiParameterChangeListener> parameterChangeListenerArrayListCopy;

		// In case someone in a listener decides to add another
		// one thread synchonize this piece.
		synchronized (this) {
			// Get out if there aren't any listeners yet.
			if (GUIParameterChangeListenerList == null) {
				return;
			}

			// Make a copy so we can fire it to make sure that the maximum
			// number of listeners actually get the data.
			parameterChangeListenerArrayListCopy = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList
					.clone();
		}

		// OK. Fire the dataChanged() event to all those registered.
		for (int j = 0; j < parameterChangeListenerArrayListCopy.size(); j++) {
			(parameterChangeListenerArrayListCopy.get(j)).dataChanged(mySource, reseedWidget);
		}
	}

	/**
	 *
	 * Create the JPanel for our GUI use.
	 *
	 * @throws ApplicationException
	 */
	public JPanel getJPanel() throws ApplicationException {

		// The panel is built once. Label text, tool tip and border changes made after the first
		// call are not applied to it.
		if (ourPanel != null) {
			return (ourPanel);
		}

		// Make our button panel.

		ourButtonPanel = new JPanel();

		// Buttons fill the grid row by row in the order they are added: black through cyan form
		// the first row of six.
		GridLayout myGrid = new GridLayout(BUTTON_ROWS, BUTTON_COLS);
		myGrid.setHgap(4);
		myGrid.setVgap(4);
		ourButtonPanel.setLayout(myGrid);
		JButton colorButton;

		{
			// Black
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.black);
			// The look and feel paints no button face and the opaque component paints its
			// background, so the button shows its color. setEnabled toggles opacity to hide the
			// color.
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			// actionPerformed reads the chosen color back from the button's background, so the
			// background set above is the value a click selects.
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Gray
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.gray);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// White
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.white);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Red
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.red);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Green
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.green);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Blue
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.blue);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Cyan
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.cyan);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Magenta
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.magenta);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}
		{
			// Orange
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.orange);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Pink
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.pink);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Yellow
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(Color.yellow);
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Light Blue
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(200, 200, 255));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Light green.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(200, 255, 200));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Light Red.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(255, 128, 128));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Medium blue.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(128, 128, 255));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Medium green.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(128, 255, 128));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Dark green.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(128, 200, 128));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		{
			// Dark blue.
			colorButton = new JButton();
			colorButton.setBorder(BorderFactory.createEtchedBorder());
			colorButton.setBackground(new Color(128, 128, 200));
			colorButton.setContentAreaFilled(false);
			colorButton.setOpaque(true);
			colorButton.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			colorButton.addActionListener(this);
			ourButtonPanel.add(colorButton);
		}

		ourPanel = new JPanel();

		BoxLayout myLayout = new BoxLayout(ourPanel, BoxLayout.Y_AXIS);

		ourPanel.setLayout(myLayout);
		// 1 - See if we have a label if not, just put on ""
		if (labelText == null) {
			// The empty text is stored back into labelText, so getLabelText returns "" rather than
			// null after the panel is built.
			labelText = "";
		}
		ourParameterLabel = new JLabel(labelText, SwingConstants.LEFT);

		ourParameterLabel.setAlignmentX(0.5f);

		ourColorSwatch = new JPanel();

		// Must follow creation of ourColorSwatch, or updateColorSwatch returns without painting
		// anything.
		updateColorSwatch(); // Set the color based on the dataValue from the current configuration.

		JPanel myLabelAndSwatch = new JPanel();
		// Keeps the label-and-swatch row at the same preferred size as one color button.
		myLabelAndSwatch.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		BoxLayout myLabelAndSwatchLayout = new BoxLayout(myLabelAndSwatch, BoxLayout.X_AXIS);
		myLabelAndSwatch.setLayout(myLabelAndSwatchLayout);
		myLabelAndSwatch.setBorder(BorderFactory.createEmptyBorder());
		myLabelAndSwatch.add(ourParameterLabel);
		myLabelAndSwatch.add(Box.createHorizontalStrut(5));
		myLabelAndSwatch.add(ourColorSwatch);

		ourPanel.add(myLabelAndSwatch);

		ourPanel.add(Box.createVerticalStrut(5));
		ourPanel.add(ourButtonPanel);

		// Set the border and tool tip.
		ourParameterLabel.setToolTipText(toolTipText);
		ourColorSwatch.setToolTipText(toolTipText);

		if (borderVisible) {
			// A titled border with an empty title draws the frame line with no caption.
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}
		ourPanel.setVisible(visible);
		return (ourPanel);
	}

	/**
	 * Set the JPanels weight in a Layout Manager
	 *
	 */
	public void setWeight(int newWeight) {
		weight = newWeight;
	}

	/**
	 * Get this JPanel's weight in a Layout Manager
	 *
	 */
	public int getWeight() {
		return (weight);
	}

	/**
	 * Set the text that will appear on the label for this component.
	 *
	 */
	public void setLabelText(String s) {
		labelText = s;
	}

	/**
	 * Get the text that appears on the label for the component.
	 *
	 */
	public String getLabelText() {
		return (labelText);
	}

	/**
	 * Set the tool tip text for this component
	 *
	 */
	public void setToolTipText(String s) {
		toolTipText = s;
	}

	/**
	 * Get the tool tip text that will be displayed for this component.
	 *
	 */
	public String getToolTipText() {
		return (toolTipText);
	}

	/**
	 *
	 * Clone a copy of the class!
	 *
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		// Clone ourselves.
		return (super.clone());
	}

	// ///////////////////////////////////////////////////////////////
	/**
	 *
	 * We need to update our on screen color swatch to match the current dataValue.
	 *
	 */
	private void updateColorSwatch() {
		// Nothing to update until the panel has been built.
		if (ourColorSwatch == null) {
			return;
		}
		// We need a separate method for enabling and disabling our
		// control as we are actually going to do more than just disable the button so that the whole thing looks like it
		// has been disabled.
		if (isEnabled()) {
			// The swatch shows the chosen color only while enabled.
			ourColorSwatch.setBackground(dataValue);
		} else {
			// Now just get our base color from the SystemColor table.
			ourColorSwatch.setBackground(new Color(SystemColor.window.getRGB()));
		}
	}

	// ///////////////////////////////////////////////////////////////
	/**
	 *
	 * Copy the color into a new color.
	 *
	 * @param _guiColor
	 * @return
	 */
	private Color copyColor(Color _guiColor) {
		// Alpha is kept along with red, green and blue. A null argument throws
		// NullPointerException.
		return (new Color(_guiColor.getRed(), _guiColor.getGreen(), _guiColor.getBlue(), _guiColor.getAlpha()));
	}

	// ///////////////////////////////////////////////////////////////
	public void setBorderVisible(boolean _borderVisible) {
		borderVisible = _borderVisible;
	}

	// ///////////////////////////////////////////////////////////////
	public boolean isBorderVisible() {
		return (borderVisible);
	}

	// ///////////////////////////////////////////////////////////////
	/**
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return (enabled);
	}

	/**
	 * Enable or disable this parameter together with all the controls attached to it.
	 *
	 * The swatch shows the window background color while disabled.
	 *
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (ourPanel != null) {
			ourPanel.setEnabled(this.enabled);
		}

		if (ourParameterLabel != null) {
			ourParameterLabel.setEnabled(this.enabled);
		}

		// Before getJPanel runs these components are null, and only the flag and the swatch
		// painting later reflect the state.
		if (ourButtonPanel != null) {
			ourButtonPanel.setEnabled(this.enabled);
			Component[] buttons = ourButtonPanel.getComponents();
			for (int i = 0; i < buttons.length; i++) {
				Component button = buttons[i];
				button.setEnabled(enabled);
				// Components that are not JButtons are only enabled or disabled.
				if (button instanceof JButton) {
					// Hide the button colors while disabled.
					((JButton) button).setOpaque(enabled);
				}
			}
		}

		// The swatch is repainted so a disabled parameter shows the window color instead of the
		// stored value.
		if (ourColorSwatch != null) {
			ourColorSwatch.setEnabled(this.enabled);
			updateColorSwatch();
		}
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *                the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}

	// ///////////////////////////////////////////////////////////////
	/**
	 * Implementing the ActionListener interface
	 *
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		if (bug != null) {
			bug.logMessage(this, "actionPerformed");
		}

		// Get a reference to the button.
		JButton myButton = (JButton) e.getSource();

		// The first action after setValue() is skipped.
		if (setValueCalled) {
			// Reset here so that exactly one action is skipped per setValue call.
			setValueCalled = false;
			return;
		}

		// OK.  Lets get the color from the button to see if we even need to make any changes.
		Color newColor = copyColor(myButton.getBackground());

		// Only if the button color is different do we fire a change event.
		if (!newColor.equals(dataValue)) {
			// Copy the new color.
			dataValue = copyColor(newColor);

			// Update our swatch.
			updateColorSwatch();

			// Fire to all our listeners there has been a change.
			try {
				// A user click never asks listeners to reseed the widget.
				fireGUIParameterChangeListenerDataChanged(this,false);
			} catch (ApplicationException e1) {
				// actionPerformed cannot throw a checked exception, so a listener failure becomes
				// an application shutdown request.
				Application.getInstance().requestApplicationShutdown(new ApplicationException("Problem firing data change listeners.",e1));
			}
		}
	}
}
