/*
 * Adjusts an image's brightness and contrast with the JAI rescale operator, which turns each
 * sample into the sample times a factor plus an offset. The two stored percentages become that
 * factor and offset. A null node then passes on either the adjusted cache or the untouched source,
 * depending on the enabled flag. Slider events and outside updates share the startDataChange flag:
 * the first event of a gesture records the start values, events during a drag re-render live, and
 * the final event issues an undoable command whose undo and redo swap the start and current
 * values.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BrightnessContrastTreatment extends Treatment implements
		GuiParameterChangeListener, Serializable {

	private transient GuiParameterSlider contrastSlider = null;
	private transient GuiParameterSlider brightnessSlider = null;

	private transient GuiParameterLabel readOnlyLabel = null;

	/**
	 * True means the next slider or update event begins a new gesture, so the values at that
	 * moment are captured as the start values.
	 */
	private transient boolean startDataChange = true;

	/**
	 * Values from before the current gesture; SetCommand and UpdateCommand use them as the undo
	 * target, because by the final event the percentage fields already hold the preview values.
	 */
	private transient double startContrast = 0;
	private transient double startBrightness = 0;

	private transient RenderedOp opRescale = null;
	/**
	 * One-element arrays handed to the rescale parameter block; updateRenderedGraph overwrites
	 * element 0 in place instead of allocating new arrays.
	 */
	private transient double[] contrast = { 1d };
	private transient double[] brightness = { 0 };
	/**
	 * Largest sample value of the source, set in initRenderedNode; it converts the brightness
	 * percentage into sample units.
	 */
	private transient double maxColorValue = 0;
	/**
	 * Only the two percentages are serialized; every transient field is rebuilt by
	 * initRenderedNode or getGuiParameterSet, so initRenderedNode must run before any update
	 * touches the arrays or operators.
	 */
	private double contrastPercent = 100;
	private double brightnessPercent = 0;

	private transient boolean realtimeLast = false;

	protected void initRenderedNode() throws ApplicationException {

		maxColorValue = getMaxValue();
		// After deserialization this transient flag holds false, so it is reset here to make the
		// next event start a gesture.
		startDataChange = true;

		// Example for an 8-bit source: contrast 150 and brightness 20 give a factor of 1.5 and an
		// offset of 255*20/100 = 51, so a sample of 100 becomes 100*1.5+51 = 201.
		contrast = new double[] { contrastPercent / 100d };
		brightness = new double[] { maxColorValue * brightnessPercent / 100d };

		// l'operateur rescale sert à modifier le contraste
		ParameterBlock pbRescale = new ParameterBlock();
		pbRescale.addSource(getSourcePlanarImage());
		pbRescale.add(contrast);
		pbRescale.add(brightness);
		opRescale = JAI.create("rescale", pbRescale);

		// l'operateur nulls sert de "raquette" entre le contraste et son
		// potentiel cache qui pourrait etre executé
		opResult = JAI.create("null", opRescale);

		// opEnable is the switch point: its source is the computed cache when enabled and the
		// plain source when disabled.
		ParameterBlock pbNull = new ParameterBlock();
		if (enabled) {
			outputCache = performOperation(true);
			pbNull.addSource(outputCache);
		} else {
			pbNull.addSource(getSourceRenderedOp());
		}

		opEnable = JAI.create("null", pbNull);
	}

	/**
	 * Unlike processSourceChange, this also re-points opEnable to the new source when the
	 * treatment is disabled.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) {
			opRescale.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	protected void processSourceChange() throws ApplicationException {
		// si l'operateur contraste est enable, alors on change la source et il
		// se re-rend
		// sinon on ne fait rien
		if (enabled) {
			opRescale.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	protected void processEnableChange() throws ApplicationException {
		// si l'operateur contraste est enable
		if (enabled) {
			// si la source a changé, alors on change la source du contraste et
			// il se re-rend
			// si son potentiel cache n'existe pas, alors il se re-rend
			if (isSourceChanged()) {
				opRescale.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			}
			// Covers an unchanged source with no cache built yet; when the source changed, the
			// cache was rebuilt just above and this is skipped.
			if (outputCache == null) {
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);

		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		((DebuggerService) Application.getUtilities().getModuleManager()
				.getModule("debugger")).logMessage("ContrastTreatment",
				"getGuiParameterSet");
		GuiParameterService serviceGUIParameter = (GuiParameterService) Application
				.getUtilities().getModuleManager().getModule("parameters");

		GuiParameterSet set = (GuiParameterSet) serviceGUIParameter
				.GUIParameterFactory("GuiParameterSet", myBundle
						.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"),
						0, true);

		// Read-only mode shows one label with both values and builds no sliders, so the slider
		// fields stay null and the setters skip them.
		if (readOnly) {
			readOnlyLabel = (GuiParameterLabel) serviceGUIParameter
					.GUIParameterFactory("GuiParameterLabel", myBundle
							.getString("read.only.label"), myBundle
							.getString("read.only.tooltip"),
							0, false);
			readOnlyLabel.setText(myBundle
					.getString("read.only.brightness.value")
					+ Double.toString(brightnessPercent)
					+ ", "
					+ myBundle.getString("read.only.contrast.value")
					+ Double.toString(contrastPercent));
			set.add(readOnlyLabel);
		} else {

			brightnessSlider = (GuiParameterSlider) serviceGUIParameter
					.GUIParameterFactory("GuiParameterSlider", myBundle
							.getString("control.brightness.label"), myBundle
							.getString("control.brightness.tooltip"),
							-1, false);

			brightnessSlider
					.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			// Brightness runs from -50 to 50 percent of maxColorValue; at 8 bits the offset runs
			// from -127.5 to 127.5.
			brightnessSlider.setMinValue(getBrightnessMin());
			brightnessSlider.setMaxValue(getBrightnessMax());

			brightnessSlider.setIncrement(0.01);
			brightnessSlider.setTickCount(5);
			brightnessSlider.setLabelCount(5);
			brightnessSlider.setInitialValue(brightnessPercent);
			// Registering this object as listener sends every slider move to dataChanged.
			brightnessSlider
					.addGUIParameterChangeListener(BrightnessContrastTreatment.this);
			set.add(brightnessSlider);

			contrastSlider = (GuiParameterSlider) serviceGUIParameter
					.GUIParameterFactory("GuiParameterSlider", myBundle
							.getString("control.contrast.label"), myBundle
							.getString("control.contrast.tooltip"),
							-1, false);

			contrastSlider
					.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			// Contrast runs from 0 to 400 percent, giving a rescale factor from 0 to 4.
			contrastSlider.setMinValue(getContrastMin());
			contrastSlider.setMaxValue(getContrastMax());

			contrastSlider.setIncrement(0.01);
			contrastSlider.setTickCount(5);
			contrastSlider.setLabelCount(5);
			contrastSlider.setInitialValue(contrastPercent);
			contrastSlider
					.addGUIParameterChangeListener(BrightnessContrastTreatment.this);
			set.add(contrastSlider);

			setGuiEnabled(isGuiEnabled());
		}

		return set;
	}

	/**
	 * Class representing the state of the parameters of the contrast. It is used
	 * when pressing the reset button.
	 * 
	 */
	private class ResetCommand implements Command {
		double oldContrast;
		double oldBrightness;

		public ResetCommand() {
		}

		/**
		 * Saves the current values for undo, then passes false to resetToDefault so the reset is
		 * applied directly and no second command is invoked.
		 */
		public void execute() throws ApplicationException {

			oldContrast = getContrast();
			oldBrightness = getBrightness();

			resetToDefault(false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canUndo()
		 */
		public boolean canUndo() {
			return true;
		}

		/**
		 * Swaps the saved and current values, then applies the saved ones with fromModelOrIHM true
		 * so the sliders and label follow.
		 */
		public void undo() throws ApplicationException {
			double currentBrightness = oldBrightness;
			oldBrightness = getBrightness();

			double currentContrast = oldContrast;
			oldContrast = getContrast();

			setBrightnessContrast(currentBrightness, currentContrast, true,
					false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canRedo()
		 */
		public boolean canRedo() {
			return true;
		}

		/**
		 * Re-executing captures the values restored by undo and resets again.
		 */
		public void redo() throws ApplicationException {
			execute();
		}

		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}

	public void resetToDefault(boolean fromInvoker) throws ApplicationException {
		// Does nothing while locked; when fromInvoker is true, the reset goes through the invoker
		// so it can be undone.
		if (!isLocked()) {
			if (fromInvoker) {
				myInvoker.invoke(new ResetCommand());
			} else {
				setBrightnessContrast(0, 100, true, false);
			}
		}
	}

	public double getStartContrast() {
		return startContrast;
	}

	public double getStartBrightness() {
		return startBrightness;
	}

	/**
	 * Command applying the brightness and contrast values of the sliders, with
	 * the values from the start of the change kept for undo.
	 * 
	 */
	private class SetCommand implements Command {
		double oldContrast;
		double oldBrightness;

		public void execute() throws ApplicationException {

			// The start values are used instead of getContrast and getBrightness, because the drag
			// has already written the preview values into the fields.
			oldContrast = getStartContrast();
			oldBrightness = getStartBrightness();

			// fromModelOrIHM is false because the values come from the sliders themselves, so
			// nothing is pushed back to them.
			setBrightnessContrast(brightnessSlider.getValue().doubleValue(),
					contrastSlider.getValue().doubleValue(), false, false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canUndo()
		 */
		public boolean canUndo() {
			return true;
		}

		/**
		 * Example: start contrast 100, slider released at 150. Undo applies 100 and stores 150, so
		 * a later call applies 150 again.
		 */
		public void undo() throws ApplicationException {

			double currentBrightness = oldBrightness;
			oldBrightness = getBrightness();

			double currentContrast = oldContrast;
			oldContrast = getContrast();

			setBrightnessContrast(currentBrightness, currentContrast, true,
					false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canRedo()
		 */
		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			// Because undo swaps the stored pair, calling it again re-applies the value that undo
			// replaced.
			undo();
		}

		public String getName() {
			return myBundle.getString("contrast.parameter.command.name");
		}
	}

	/**
	 * Command applying the current brightness and contrast values, with the
	 * values from the start of the change kept for undo.
	 * 
	 */
	private class UpdateCommand implements Command {
		double oldContrast;
		double oldBrightness;

		public void execute() throws ApplicationException {

			oldContrast = startContrast;
			oldBrightness = startBrightness;

			// updateBrightnessContrast has already written the final values into the fields, so
			// this re-renders them without realtime and records the start values for undo.
			setBrightnessContrast(getBrightness(), getContrast(), false, false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canUndo()
		 */
		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {

			double currentBrightness = oldBrightness;
			oldBrightness = getBrightness();

			double currentContrast = oldContrast;
			oldContrast = getContrast();

			setBrightnessContrast(currentBrightness, currentContrast, true,
					false);
		}

		/*
		 * @see
		 * com.renreria.lisa.modules.invoker.Command#canRedo()
		 */
		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			undo();
		}

		public String getName() {
			return myBundle.getString("contrast.parameter.command.name");
		}
	}

	public void dataChanged(GuiParameterData source, boolean adjusting)
			throws ApplicationException {

		// The start values are taken only on the first event of a gesture, before any preview
		// changes the percentages.
		if (startDataChange) {
			startContrast = contrastPercent;
			startBrightness = brightnessPercent;
		}

		if (!adjusting) {
			// The final event records a single undoable step for the whole drag and re-arms the
			// flag for the next gesture.
			myInvoker.invoke(new SetCommand());
			startDataChange = true;
		} else {

			if (startDataChange) {
				startDataChange = false;
			}

			// Intermediate drag events re-render in realtime without creating commands.
			setBrightnessContrast(
					brightnessSlider.getValue().doubleValue(),
					contrastSlider.getValue().doubleValue(), false, true);
		}
	}

	public double getContrastMax() {
		return 400;
	}

	public double getContrastMin() {
		return 0;
	}

	public double getContrast() {
		return contrastPercent;
	}

	/**
	 * fromModelOrIHM true means the change came from outside the sliders, so the slider and label
	 * are updated to match.
	 */
	public void setContrast(double contrast, boolean fromModelOrIHM,
			boolean realtime) throws ApplicationException {

		this.contrastPercent = contrast;

		updateRenderedGraph(realtime);

		if (fromModelOrIHM) {
			if (contrastSlider != null)
				contrastSlider.setValue(this.contrastPercent, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(myBundle
						.getString("read.only.contrast.value")
						+ Double.toString(this.contrastPercent));
		}
	}

	public double getBrightnessMax() {
		return 50;
	}

	public double getBrightnessMin() {
		return -50;
	}

	public double getBrightness() {
		return brightnessPercent;
	}

	public void setBrightness(double brightness, boolean fromModelOrIHM,
			boolean realtime) throws ApplicationException {
		this.brightnessPercent = brightness;

		updateRenderedGraph(realtime);

		if (fromModelOrIHM) {
			if (brightnessSlider != null)
				brightnessSlider.setValue(this.brightnessPercent, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(myBundle
						.getString("read.only.brightness.value")
						+ Double.toString(this.brightnessPercent));
		}
	}

	/**
	 * Sets both values with one re-render instead of the two that separate setBrightness and
	 * setContrast calls would cause.
	 */
	public void setBrightnessContrast(double brightness, double contrast,
			boolean fromModelOrIHM, boolean realtime)
			throws ApplicationException {
		this.brightnessPercent = brightness;
		this.contrastPercent = contrast;

		updateRenderedGraph(realtime);

		if (fromModelOrIHM) {
			
			if (brightnessSlider != null)
				brightnessSlider.setValue(this.brightnessPercent, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(myBundle
						.getString("read.only.brightness.value")
						+ Double.toString(this.brightnessPercent));
			
			if (contrastSlider != null)
				contrastSlider.setValue(this.contrastPercent, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(myBundle
						.getString("read.only.brightness.value")
						+ Double.toString(this.brightnessPercent)
						+ ", "
						+ myBundle.getString("read.only.contrast.value")
						+ Double.toString(this.contrastPercent));
		}
	}

	/**
	 * l is the brightness and s the contrast, in the same units as the sliders; the gesture logic
	 * mirrors dataChanged.
	 */
	public void updateBrightnessContrast(double l, double s, boolean adjusting)
			throws ApplicationException {

		if (startDataChange) {
			startBrightness = brightnessPercent;
			startContrast = contrastPercent;
		}
		if (!adjusting) {
			// The fields must be written before invoking, because UpdateCommand.execute reads them
			// through getBrightness and getContrast.
			brightnessPercent = l;
			contrastPercent = s;
			myInvoker.invoke(new UpdateCommand());
			startDataChange = true;
		} else {

			if (startDataChange) {
				startDataChange = false;
			}
			setBrightnessContrast(l, s, false, true);
		}

	}

	/**
	 * Recomputes the rescale factors and re-renders the output, directly from
	 * the rescale operator when in realtime mode.
	 * 
	 * @throws ApplicationException
	 */
	private void updateRenderedGraph(boolean realtime)
			throws ApplicationException {

		// Marks the treatment as modified before any re-render.
		setChanged(true);

		contrast[0] = contrastPercent / 100d;
		brightness[0] = maxColorValue * brightnessPercent / 100d;

		// l'operateur rescale sert à modifier le contraste
		if (!realtime) {
			// The non-realtime path rebuilds the cache; opEnable is re-pointed only when enabled,
			// so a disabled treatment keeps showing its source.
			outputCache = performOperation(true);
			if (enabled)
				opEnable.setSource(outputCache, 0);
		} else {

			// The realtime path renders the rescale node afresh into a BufferedImage and feeds it
			// straight to opEnable, leaving the cache unchanged.
			opEnable.setSource(opRescale.getNewRendering()
					.getAsBufferedImage(), 0);
		}

		processOperatorDataChanged(realtime);
	}

	/**
	 * Uses the bit size of band 0 only: 8 bits give 2^8-1 = 255, and 16 bits give 65535.
	 */
	protected double getMaxValue() throws ApplicationException {
		return Math
				.pow(2, getSourcePlanarImage().getColorModel()
						.getComponentSize(0)) - 1d;
	}

	protected void setGuiEnabled(boolean enabled) throws ApplicationException {
		// The sliders are null until getGuiParameterSet builds them in editable mode, so only
		// existing sliders are touched.
		if (contrastSlider != null)
			contrastSlider.setEnabled(isGuiEnabled());
		if (brightnessSlider != null)
			brightnessSlider.setEnabled(isGuiEnabled());
	}

	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * After the base settings, only the two percentages are copied; factors and operators are
	 * rebuilt on the next init or update.
	 */
	public void copySettings(Operator op) throws ApplicationException {
		super.copySettings(op);
		if (op instanceof BrightnessContrastTreatment) {
			contrastPercent = ((BrightnessContrastTreatment) op).contrastPercent;
			brightnessPercent = ((BrightnessContrastTreatment) op).brightnessPercent;
		}
	}

	/**
	 * Sets only the contrast percentage; brightness keeps its current value and no re-render
	 * happens.
	 */
	public void initData(double contrast) {
		this.contrastPercent = contrast;
	}

	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel pane = new JPanel();
		// Builds a gray panel with a vertical BoxLayout and reapplies the slider enabled state
		// before returning it.
		pane.setBackground(Color.GRAY);
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		GuiParameterService serviceGUIParameter = (GuiParameterService) Application
				.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet set = (GuiParameterSet) serviceGUIParameter
				.GUIParameterFactory("GuiParameterSet", myBundle
						.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"),
						0, true);

		setGuiEnabled(isGuiEnabled());

		return pane;
	}

}
