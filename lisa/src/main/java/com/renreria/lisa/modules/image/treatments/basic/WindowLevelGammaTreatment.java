package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterWLGControl;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * This class extends <code>Treatment</code> and applies window,
 * level, and gamma values to the given image.
 */
public class WindowLevelGammaTreatment extends Treatment implements
		GuiParameterChangeListener, Serializable {

	/**
	 * Default <code>Gamma</code> value.
	 */
	public final transient double DEFAULT_GAMMA = 0.8;

	/**
	 * Default <code>Brightness</code> value.
	 */
	public final transient double DEFAULT_BRIGHTNESS = 0;

	/**
	 * Default <code>Contrast</code> value.
	 */
	public final transient double DEFAULT_CONTRAST = 100;

	/**
	 * The default control (w, l, and g) screen width.
	 */
	public final transient int DEFAULT_BGC_CONTROL_WIDTH = 400;

	/**
	 * The default control (w, l, and g) screen height.
	 */
	public final transient int DEFAULT_BGC_CONTROL_HEIGHT = 475;
		
	/**
	 * The width of the table graph.
	 */
	public final static transient int GRAPH_WIDTH = 256;
	
	/**
	 * The height of the table graph.
	 */
	public final static transient int GRAPH_HEIGHT = 256;

	/**
	 * The debugging service available to help debug this module.
	 */
	private transient DebuggerService bug = null;

	/**
	 * The window/level/gamma control.
	 */
	private transient GuiParameterWLGControl wlgControl = null;

	/**
	 * The label showing level values.
	 */
	private transient GuiParameterLabel levelLabel = null;

	/**
	 * The label showing window values.
	 */
	private transient GuiParameterLabel windowLabel = null;

	/**
	 * The label showing gamma value.
	 */
	private transient GuiParameterLabel gammaLabel = null;

	/**
	 * The label showing messages.
	 */
	private transient GuiParameterLabel messageLabel = null;

	/**
	 * Flag to note the beginning of a level/window or gamma change.
	 */
	private transient boolean startDataChange = true;

	/**
	 * The starting level.
	 */
	private transient double startLevel = 0;

	/**
	 * The starting window.
	 */
	private transient double startWindow = 0;

	/**
	 * The starting gamma.
	 */
	private transient double startGamma = 0;

	/**
	 * The number of histogram bins in a source histogram image.
	 */
	private transient int sourceHistogramBins = 256;

	/**
	 * The buffered image containing the source for the histogram canvas.
	 */
	private transient BufferedImage sourceHistogramImage = null;

	/**
	 * The histogram associated with the source.
	 */
	private transient Histogram sourceHistogram = null;

	/**
	 * 2D array of histogram information.
	 */
	private transient int[][] sourceHistogramInfo = null;

	/**
	 * The source histogram calculation operator.
	 */
	private transient RenderedOp opSourceHistogram = null;

	/**
	 * The rescale operator for the window and level operations.
	 */
	private transient RenderedOp opRescale = null;

	/**
	 * The lookup operator for the gamma operation.
	 */
	private transient RenderedOp opGamma = null;

	/**
	 * Value of threshold for good region on histogram.
	 */
	private double threshold = 2.5;

	/**
	 * Level value.
	 */
	private double level;

	/**
	 * Has the user changed the level value?
	 */
	private transient boolean levelChange;

	/**
	 * Window value.
	 */
	private double window;

	/**
	 * Has the user changed the window value?
	 */
	private transient boolean windowChange;

	/**
	 * Gamma value.
	 */
	private double gamma;

	/**
	 * Has the user changed the gamma value?
	 */
	private transient boolean gammaChanged;

	/**
	 * The original roi rectangle.
	 */
	private Rectangle roiRectangle;

	/**
	 * The local roi rectangle.
	 */
	private Rectangle localROIRectangle;

	/**
	 * Has the ROI changed?
	 */
	private transient boolean roiRectangleChanged;

	/**
	 * Was the last operation attempted in real time mode?
	 */
	private transient boolean realtimeLast;

	/**
	 * The panel that will contain the wlgControl plus the histogram canvas.
	 */
	private transient JPanel auxPanel;

	/**
	 * The histogram generator for the input image.
	 */
	private transient HistogramGenerator inputHistGenerator;

	/**
	 * The image wrapper for the input histogram.
	 */
	private transient HistogramGenerator.HistogramWrapper inputHistWrapper;

	/**
	 * The histogram generator for the output image.
	 */
	private transient HistogramGenerator outputHistGenerator;

	/**
	 * The image wrapper for the output histogram.
	 */
	private transient HistogramGenerator.HistogramWrapper outputHistWrapper;

	/**
	 * The pixel size of the source.
	 */
	private transient int pixelSize;

	/**
	 * The LUT currently being used.
	 */
	private transient LookupTableJAI lut;

	/**
	 * The rectangle being set for roi editing.
	 */
	private transient Rectangle startRectangle;

	/**
	 * Does this treatment use default values generated from the input image,
	 * such as the window, level, or roi?
	 */
	private boolean useDefaultValues;

	/**
	 * A <code>TransferFunctionGenerator</code> for this problem.
	 */
	private transient MyTransferFunctionGenerator transferFunctionGenerator;

	/**
	 * The <code>TransferFunctionWrapper</code> for this problem.
	 */
	private transient TransferFunctionGenerator.TransferFunctionWrapper transferFunctionWrapper;

	/**
	 * Constructor.
	 */
	public WindowLevelGammaTreatment() {
		super();
		level = DEFAULT_BRIGHTNESS;
		levelChange = false;
		window = DEFAULT_CONTRAST;
		windowChange = false;
		gamma = DEFAULT_GAMMA;
		gammaChanged = false;
		roiRectangle = null;
		localROIRectangle = null;
		roiRectangleChanged = false;
		realtimeLast = false;
		auxPanel = null;
		inputHistGenerator = null;
		inputHistWrapper = null;
		outputHistGenerator = null;
		outputHistWrapper = null;
		pixelSize = 0;
		lut = null;
		// The first initRenderedNode will derive window and level from the source histogram.
		useDefaultValues = true;
		transferFunctionGenerator = null;
		transferFunctionWrapper = null;
		try {
			// Initialize the debugging module.
			bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException me) {
			Application.getUtilities().requestApplicationShutdown(me);
		}
	}

	/**
	 * Builds the histogram, rescale, lookup and enable nodes of this
	 * treatment.
	 * 
	 * @throws ApplicationException
	 *             If a node cannot be generated properly from the given source
	 *             operator.
	 */
	@Override
	protected void initRenderedNode() throws ApplicationException {
		// At this point, we assume that the source for this operator exists.
		// Locate the roi within the source.
		if (roiRectangle == null) {
			// The ROI hasn't been set, so set it to the source dimensions.
			localROIRectangle = new Rectangle(0, 0, getSourcePlanarImage().getWidth(), getSourcePlanarImage()
					.getHeight());
			// Placeholder only. It is replaced by the conversion below once localROIRectangle
			// holds the full source size.
			roiRectangle = new Rectangle();
		} else {
			// The ROI has been set. Convert it to local coordinates.
			convertOriginalToLocallROI();
			trimROIRectangle();
		}
		// Runs in both branches so the original-coordinate ROI always matches the local one before
		// any node is built.
		convertLocalToOriginalROI();

		// Initialize the histograms Operator for the source.
		Object ob = null;
		sourceHistogramImage = getSourcePlanarImage().getAsBufferedImage();
		// Only the first component's bit depth sets the range. For 8 bits highValue is 256.
		double highValue = Math.pow(2d, sourceHistogramImage.getColorModel().getComponentSize(0));
		int[] numBins = { sourceHistogramBins };
		double[] lowValue = { 1 };
		double[] highVal = { highValue - 1 };
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(sourceHistogramImage);
		pb.add(new ROIShape(localROIRectangle));
		pb.add(1);
		pb.add(1);
		pb.add(numBins);
		pb.add(lowValue);
		pb.add(highVal);
		// JAI histogram parameters in order: ROI, x period, y period, bin counts, low values, high
		// values. processSourceSwitch updates them by these indices (0, 3, 4, 5). For 8 bits, 256
		// bins over [1, 255) are each about 0.99 wide.
		opSourceHistogram = JAI.create("histogram", pb, null);
		sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
		// Histogram-derived values overwrite window and level unless copySettings or initData
		// cleared the flag.
		if (useDefaultValues) {
			double[] wl = getDefaultValues();
			window = wl[0];
			level = wl[1];
		}
		bug.logMessage(this, "win = " + window + ", lev = " + level);
		pb = new ParameterBlock();
		pb.addSource(getSourcePlanarImage());
		pb.add(convertWindow(window));
		pb.add(convertLevel(window, level));
		// JAI rescale computes src*factor + offset per band. One entry per component is supplied.
		opRescale = JAI.create("rescale", pb);

		pb = new ParameterBlock();
		pb.addSource(opRescale);
		pb.add(getLUT(gamma));
		opGamma = JAI.create("lookup", pb);

		// opResult is the live node that real-time updates show, without caching.
		opResult = JAI.create("null", opGamma);

		// The enable node takes either the cached result or the source,
		// depending on what the enabled state is.
		pb = new ParameterBlock();
		// opEnable shows either the cached result or the untouched source, so disabling never
		// recomputes.
		if (enabled) {
			outputCache = performOperation(true);
			pb.addSource(outputCache);
		} else {
			pb.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pb);
	}

	@Override
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) {
			convertOriginalToLocallROI();
			trimROIRectangle();
			// Reconfigure the histogram and recompute the other nodes.
			sourceHistogramImage = getSourcePlanarImage().getAsBufferedImage();
			// A switched source may have a different bit depth, so the bins and range are rebuilt
			// here, not only the ROI.
			double highValue = Math.pow(2d, sourceHistogramImage.getColorModel().getComponentSize(0));
			int[] numBins = { sourceHistogramBins };
			double[] lowValue = { 1 };
			double[] highVal = { highValue - 1 };
			opSourceHistogram.setSource(sourceHistogramImage, 0);
			opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
			opSourceHistogram.setParameter(numBins, 3);
			opSourceHistogram.setParameter(lowValue, 4);
			opSourceHistogram.setParameter(highVal, 5);
			sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
			opRescale.setSource(getSourcePlanarImage(), 0);
			opRescale.setParameter(convertWindow(window), 0);
			opRescale.setParameter(convertLevel(window, level), 1);
			opGamma.setParameter(getLUT(gamma), 0);
			bug.logMessage(this, "win = " + window + ", lev = " + level);
			if (isEditMode()) {
				updateHistogramPlot();
				updateTransferFunctionPlot();
				updateGoodRegion();
				processOperatorEditDataChanged(false);
			}
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			// Disabled: pass the new source straight through without
			// recalculating anything, since the result won't be used.
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Reapply the window/level/gamma operation on the image that has changed.
	 * This method resets all of the operator nodes to use the source image.
	 * @throws ApplicationException 
	 */
	@Override
	protected void processSourceChange() throws ApplicationException {
		if (enabled) {
			// Adjust the local roi.
			convertOriginalToLocallROI();
			trimROIRectangle();
			// Outside edit mode, recompute the source histogram here.
			if (!isEditMode()) {
				// Set up the histogram.
				sourceHistogramImage = getSourcePlanarImage().getAsBufferedImage();
				opSourceHistogram.setSource(sourceHistogramImage, 0);
				opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
				sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
			}

			// Set up the rescale.
			opRescale.setSource(getSourcePlanarImage(), 0);
			opRescale.setParameter(convertWindow(window), 0);
			opRescale.setParameter(convertLevel(window, level), 1);
			bug.logMessage(this, "win = " + window + ", lev = " + level);
			// No need to do anything with the gamma node, because the
			// source image is not connected to it.

			// Refresh the plots in edit mode.
			if (isEditMode()) {
				updateHistogramPlot();
				updateGoodRegion();
				processOperatorEditDataChanged(false);
			}
			// Update opEnable, which may be different from the results node...
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	@Override
	protected void processEnableChange() throws ApplicationException {
		if (enabled) {
			if (isSourceChanged()) {
				// Adjust the local roi.
				convertOriginalToLocallROI();
				trimROIRectangle();
				// Outside edit mode, recompute the source histogram here.
				if (!isEditMode()) {
					// Set up the histogram.
					sourceHistogramImage = getSourcePlanarImage().getAsBufferedImage();
					opSourceHistogram.setSource(sourceHistogramImage, 0);
					opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
					sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
				}
				// Set up the rescale.
				opRescale.setSource(getSourcePlanarImage(), 0);
				opRescale.setParameter(convertWindow(window), 0);
				opRescale.setParameter(convertLevel(window, level), 1);
				// A source switched while disabled may have a different bit depth.
				opGamma.setParameter(getLUT(gamma), 0);
				// Refresh the plots in edit mode.
				if (isEditMode()) {
					updateHistogramPlot();
					updateGoodRegion();
					processOperatorEditDataChanged(false);
				}
				// Update opEnable, which may be different from the results node...
				outputCache = performOperation(true);
			}
			// Covers enabling without a source change when no cache exists yet.
			if (outputCache == null) {
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Get the operator's localized label.
	 * 
	 * @return Localized text label to be used to describe this operator.
	 */
	@Override
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * Get the operator's localized tooltip text.
	 * 
	 * @return Localized tooltip text.
	 */
	@Override
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	private GuiParameterLabel getMessageLabel() throws ApplicationException {
		if (messageLabel == null) {
			messageLabel = (GuiParameterLabel) ((GuiParameterService) Application.getUtilities().getModuleManager()
					.getModule("parameters")).GUIParameterFactory("GuiParameterLabel", myBundle
					.getString("message.label"), myBundle.getString("message.tooltip"),
					-12, true);
			messageLabel.setText(myBundle.getString("message.normal"));
		}
		return messageLabel;
	}

	@Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		GuiParameterService gpf = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
				"parameters");
		GuiParameterSet gps = (GuiParameterSet) gpf.GUIParameterFactory("GuiParameterSet", myBundle
				.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0,
				true
				);

		levelLabel = (GuiParameterLabel) gpf.GUIParameterFactory("GuiParameterLabel", myBundle
				.getString("level.label"), myBundle.getString("level.tooltip"), 3,
				false
				);
		levelLabel.setText(myBundle.getString("level.label") + String.format("%.1f", level));
		gps.add(levelLabel);

		windowLabel = (GuiParameterLabel) gpf.GUIParameterFactory("GuiParameterLabel", myBundle.getString("window.label"),
				myBundle.getString("window.tooltip"), 2,
				false
				);
		windowLabel.setText(myBundle.getString("window.label")+ String.format("%.1f", window));
		gps.add(windowLabel);

		gammaLabel = (GuiParameterLabel) gpf.GUIParameterFactory("GuiParameterLabel", myBundle.getString("gamma.label"),
				myBundle.getString("gamma.tooltip"), 1,
				false
				);
		gammaLabel.setText(myBundle.getString("gamma.label")+ String.format("%.1f", gamma));
		gps.add(gammaLabel);
		return gps;
	}

	@Override
	public void resetToDefault(boolean isAction) throws ApplicationException {
		if (!isLocked()) {
			if (isAction) {
				// The action path goes through the invoker so the reset can be undone; the command
				// calls back here with false.
				myInvoker.invoke(new ResetCommand());
			} else {
				// The reset ROI is the full source image, and window and level are recomputed from
				// its histogram.
				setROIRectangle(new Rectangle(0, 0, getSourcePlanarImage().getWidth(), getSourcePlanarImage()
						.getHeight()), true, false);
				double[] wl = getDefaultValues();
				setWindowAndLevel(wl[0], wl[1], true, false);
				setGamma(DEFAULT_GAMMA, true, false);
			}
		}
	}

	@Override
	public void dataChanged(GuiParameterData guiDataFromSource, boolean disableChangeCommand) throws ApplicationException {
		// Pick up the source of the change.
		if (guiDataFromSource == wlgControl.getGammaSlider()) {
			// The gamma slider changed.
			if (startDataChange) {
				startGamma = gamma;
			}
			if (!disableChangeCommand) {
				// The final event records an undoable command. Resetting the flag lets the next
				// drag capture a new start value.
				myInvoker.invoke(new GammaCommand());
				startDataChange = true;
			} else {
				if (startDataChange) {
					startDataChange = false;
				}
				bug.logMessage(this, "Gamma slider changed to " + String.format("%.1f", wlgControl.getGammaValue()));
				// Intermediate events apply the value in real time without recording an undo step.
				setGamma(wlgControl.getGammaValue(), false, true);
			}
		} else {
			// Any other change is a window/level change.
			if (startDataChange) {
				startWindow = window;
				startLevel = level;
			}
			if (!disableChangeCommand) {
				// WindowLevelCommand restores the captured start values on undo, not the values that
				// real-time dragging has already applied.
				myInvoker.invoke(new WindowLevelCommand());
				startDataChange = true;
			} else {
				if (startDataChange) {
					startDataChange = false;
				}
				setWindowAndLevel(wlgControl.getWindowValue(), wlgControl.getLevelValue(), false, true);
			}
		}
	}

	/**
	 * Getter that returns the value of the threshold.
	 */
	public double getThreshold() {
		return threshold;
	}

	/**
	 * Setter that sets the value for the threshold.
	 */
	public void setThreshold(double newThreshold, boolean updateComponentInMyControl, boolean realTime) throws ApplicationException {
		this.threshold = newThreshold;
		updateRenderedGraph(realTime);
	}

	/**
	 * Setter that sets the value for the threshold.
	 */
	public void initThreshold(double newValue) {
		// Unlike setThreshold, this does not touch the rendered graph, so it can run before the
		// nodes exist.
		threshold = newValue;
	}

	/**
	 * Getter that returns the level value.
	 */
	public double getLevel() {
		return level;
	}

	/**
	 * Setter that sets the value for the level.
	 * @throws ApplicationException 
	 */
	public void setLevel(double newValue, boolean updateComponent, boolean realTime) throws ApplicationException {
		if (this.level != newValue) {
			levelChange = true;
		}
		this.level = newValue;
		updateRenderedGraph(realTime);
		if (updateComponent) {
			// Updating the components is used by the undo mechanism.
			if (wlgControl != null) {
				wlgControl.setLevelValue(level, false, false);
			}
		}
		if (levelLabel != null) {
			levelLabel.setText(myBundle.getString("level.label")+ String.format("%.1f", level));
		}
	}

	/**
	 * Getter that returns the window value.
	 */
	public double getWindow() {
		return window;
	}

	/**
	 * Setter that sets the value for the window.
	 * @throws ApplicationException 
	 */
	public void setWindow(double newValue, boolean updateComponent, boolean realTime) throws ApplicationException {
		if (this.window != newValue) {
			windowChange = true;
		}
		this.window = newValue;
		updateRenderedGraph(realTime);
		if (updateComponent) {
			// Updating the components is used by the undo mechanism.
			if (wlgControl != null) {
				wlgControl.setWindowValue(window, false, false);
			}
		}
		if (windowLabel != null) {
			windowLabel.setText(myBundle.getString("window.label")+ String.format("%.1f", window));
		}
	}

	/**
	 * Setter that sets the values for the window and the level.
	 * @throws ApplicationException
	 */
	public void setWindowAndLevel(double windowValue, double levelValue, boolean updateComponent, boolean oneTimeOnly) throws ApplicationException {
		if (this.window != windowValue) {
			windowChange = true;
		}
		this.window = windowValue;
		if (this.level != levelValue) {
			levelChange = true;
		}
		this.level = levelValue;
		updateRenderedGraph(oneTimeOnly);
		if (updateComponent) {
			// Updating the components is used by the undo mechanism.
			if (wlgControl != null) {
				wlgControl.setWindowValue(window, false, false);
				wlgControl.setLevelValue(level, false, false);
			}
		}
		if (windowLabel != null) {
			windowLabel.setText(myBundle.getString("window.label") + String.format("%.1f", window));
		}
		if (levelLabel != null) {
			levelLabel.setText(myBundle.getString("level.label")+ String.format("%.1f", level));
		}
	}

	/**
	 * Getter that returns the gamma value.
	 */
	public double getGamma() {
		return gamma;
	}

	/**
	 * Setter that sets the value for the gamma.
	 * @throws ApplicationException 
	 */
	public void setGamma(double newValue, boolean updateComponent, boolean realTime) throws ApplicationException {
		if (this.gamma != newValue) {
			gammaChanged = true;
		}
		this.gamma = newValue;
		updateRenderedGraph(realTime);
		if (updateComponent) {
			// Updating the components is used by the undo mechanism.
			if (wlgControl != null) {
				wlgControl.setGammaValue(gamma, false, false);
			}
		}
		if (gammaLabel != null) {
			gammaLabel.setText(myBundle.getString("gamma.label")+ String.format("%.1f", gamma));
		}
	}

	/**
	 * Getter that returns the local roi.
	 * @return The local roi.
	 * @throws ApplicationException 
	 */
	public Rectangle getROIRectangle() throws ApplicationException {
		convertOriginalToLocallROI();
		return localROIRectangle;
	}

	/**
	 * Setter that sets the local value for the ROI. This roi will be used 
	 * as the only roi in the source image -- the roi for this operator.
	 * @param newROI The new roi rectangle.
	 * @throws ApplicationException 
	 */
	public void setROIRectangle(Rectangle newROI, boolean updateComponent, boolean realTime) throws ApplicationException {
		bug.logMessage(this, "setROIRectangle");
		// A copy is stored so later changes to the caller's rectangle do not move the ROI.
		this.localROIRectangle = new Rectangle(newROI);
		roiRectangleChanged = true;
		convertLocalToOriginalROI();
		updateRenderedGraph(realTime);
	}

	/**
	 * This method should be called whenever we want the rendered image to
	 * update. Any gui parameter or roi values that are changed should call this
	 * method.
	 * 
	 * @throws ApplicationException
	 *             If there was a problem generating the result.
	 */
	private void updateRenderedGraph(boolean actionRealTimeUpdate) throws ApplicationException {
		// Determine if the real time mode changed.
		boolean realtimeChanged = (realtimeLast != actionRealTimeUpdate);
		// This is needed only to detect the switch into real-time mode below.
		realtimeLast = actionRealTimeUpdate;
		// Mark the node as dirty.
		setChanged(true);
		// We should be guaranteed that the source is valid. Reset the roi.
		if (!actionRealTimeUpdate) {
			convertOriginalToLocallROI();
			trimROIRectangle();
			// Reconfigure the histogram to use the roi as its only roi.
			opSourceHistogram.setParameter(new ROIShape(convertLocalToSource(localROIRectangle)), 0);
			sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
			// Update the plot of the good part of the histogram
			updateGoodRegion();
		}
		// Each node parameter is pushed only when its inputs changed. The level offset also
		// depends on the window, so a window change refreshes both.
		if (windowChange || roiRectangleChanged) {
			opRescale.setParameter(convertWindow(window), 0);
		}
		if (levelChange || windowChange || roiRectangleChanged) {
			opRescale.setParameter(convertLevel(window, level), 1);
		}
		if (gammaChanged) {
			opGamma.setParameter(getLUT(gamma), 0);
		}
		// On entering real time the display reads the live node. Leaving real time is handled
		// below by caching a fresh result.
		if (realtimeChanged && actionRealTimeUpdate) {
			// Switching into real-time mode: show the live result node.
			opEnable.setSource(opResult, 0);
		}
		if (!actionRealTimeUpdate) {
			// Outside real-time mode, compute and cache the result.
			outputCache = performOperation(true);
			if (enabled)
				opEnable.setSource(outputCache, 0);
		}
		// The transfer function plot is refreshed on every change; the
		// histograms only when real time is false.
		updateTransferFunctionPlot();
		if (!actionRealTimeUpdate) {
			updateHistogramPlot();
		}
		// The change flags are cleared only after every node has been updated. Clearing them
		// earlier would skip the parameter pushes above.
		gammaChanged = false;
		levelChange = false;
		windowChange = false;
		roiRectangleChanged = false;

		// Now perform whatever updates any containers need.
		processOperatorDataChanged(actionRealTimeUpdate);
	}

	@Override
	protected void setGuiEnabled(boolean isEnabled) throws ApplicationException {
		if (wlgControl != null) {
			wlgControl.setEnabled(isGuiEnabled());
		}
	}

	@Override
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * Sets the edit node scale and recomputes the local roi.
	 * 
	 * @param newScaleFactor
	 *            The relative value.
	 * @throws ApplicationException 
	 */
	@Override
	public void setEditNodeScale(float newScaleFactor) throws ApplicationException {
		super.setEditNodeScale(newScaleFactor);
		// Reset the local rectangle.
		convertOriginalToLocallROI();
	}

	/**
	 * Returns a panel containing the window/level/gamma control, the input
	 * histogram, the transfer function and the output histogram.
	 */
	@Override
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		auxPanel = new JPanel();
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
		auxPanel.setBackground(Color.GRAY);
		// The control is created once and reused, while the surrounding panel is rebuilt on every
		// call.
		if (wlgControl == null) {
			wlgControl = (GuiParameterWLGControl) ((GuiParameterService) Application.getUtilities().getModuleManager()
					.getModule("parameters")).GUIParameterFactory("GuiParameterWLGControl", "Level/Window/Gamma Controller",
					"Tooltip for the color selector.", -11, true);
			wlgControl.setInitialLevelValue(level);
			wlgControl.setInitialWindowValue(window);
			wlgControl.setInitialGammaValue(gamma);
			wlgControl.addGUIParameterChangeListener(this);
			wlgControl.setGammaMinLabel(myBundle.getString("gamma.slider.minlabel"));
			wlgControl.setGammaMaxLabel(myBundle.getString("gamma.slider.maxlabel"));
		}
		JPanel panel = ((GuiParameter) wlgControl).getJPanel();
		
		panel.setSize(DEFAULT_BGC_CONTROL_WIDTH, DEFAULT_BGC_CONTROL_HEIGHT);
		panel.setPreferredSize(new Dimension(DEFAULT_BGC_CONTROL_WIDTH, DEFAULT_BGC_CONTROL_HEIGHT));
		auxPanel.add(panel);

		inputHistGenerator = new HistogramGenerator();
		if (getSourcePlanarImage() == null) {
			throw new ApplicationException("Error 160: Source for histogram treatment is null.");
		}
		inputHistGenerator.setBinCountOverride(GRAPH_WIDTH);
		
		inputHistGenerator.setSource(getSourcePlanarImage());
		inputHistGenerator.setROI(new ROIShape(localROIRectangle));
		inputHistWrapper = inputHistGenerator.generateWrapper(DEFAULT_BGC_CONTROL_WIDTH, 100);
		auxPanel.add(inputHistWrapper);

		// add transfer function image between input and output histogram plots
		transferFunctionGenerator = new MyTransferFunctionGenerator();
		transferFunctionWrapper = transferFunctionGenerator.generateWrapper(DEFAULT_BGC_CONTROL_WIDTH, 100);
		auxPanel.add(transferFunctionWrapper);

		// Initialize histogram canvas for reflecting the outgoing image.
		outputHistGenerator = new HistogramGenerator();
		if (getSourcePlanarImage() == null) {
			throw new ApplicationException("Error 160: Source for histogram treatment is null.");
		}
		outputHistGenerator.setBinCountOverride(GRAPH_WIDTH);
		// The output histogram reads the enable node, so it shows the source when the treatment is
		// disabled.
		outputHistGenerator.setSource(opEnable.createInstance());
		outputHistGenerator.setROI(new ROIShape(localROIRectangle));
		outputHistWrapper = outputHistGenerator.generateWrapper(DEFAULT_BGC_CONTROL_WIDTH, 100);
		auxPanel.add(outputHistWrapper);
		// This must come after the control exists, since updateGoodRegion returns early without
		// it.
		updateGoodRegion();
		return auxPanel;
	}

	/**
	 * Recompute the input and output histogram images and repaint the panel.
	 */
	private void updateHistogramPlot() {
		bug.logMessage(this, "updateHistogramPlot() called.");
		if (inputHistWrapper != null && inputHistGenerator != null) {
			try {
				bug.logMessage(this, "updateHistPlot(): Refreshing the histogram plot.");
				inputHistGenerator.setSource(getSourcePlanarImage());
				inputHistGenerator.setROI(new ROIShape(localROIRectangle));
				inputHistWrapper.updateImage(inputHistGenerator);
				auxPanel.repaint();
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
		if (outputHistWrapper != null && outputHistGenerator != null) {
			try {
				bug.logMessage(this, "updateHistPlot(): Refreshing the histogram plot.");
				outputHistGenerator.setSource(opEnable.createInstance());
				outputHistGenerator.setROI(new ROIShape(localROIRectangle));
				outputHistWrapper.updateImage(outputHistGenerator);
				auxPanel.repaint();
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
	}

	/**
	 * Refresh the transfer function plot in the auxiliary panel.
	 */
	private void updateTransferFunctionPlot() {
		bug.logMessage(this, "updateTransferFunctionPlot() called.");
		if (transferFunctionWrapper != null && transferFunctionGenerator != null) {
			try {
				bug.logMessage(this, "updateHistPlot(): Refreshing the transfer function plot.");
				transferFunctionWrapper.updateImage(transferFunctionGenerator);
				auxPanel.repaint();
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
	}

	/**
	 * Returns a gamma lookup table. If the gamma changes or if the pixel size
	 * changes, then this method generates a whole new LUT.
	 * 
	 * @throws ApplicationException
	 *             If it is impossible to generate a lookup table
	 */
	private LookupTableJAI getLUT(double newGamma) throws ApplicationException {
		// If the pixel size hasn't changed and the gamma hasn't changed,
		// then retrieve and return the LUT currently being used.
		if (pixelSize == getSourcePlanarImage().getColorModel().getPixelSize() && gamma == newGamma && lut != null) {
			return lut;
		}
		// Otherwise create a new LUT.
		bug.logMessage(this, "Generating gamma LUT for gamma = " + String.format("%.1f", newGamma));
		LookupTableJAI lj = null;
		pixelSize = getSourcePlanarImage().getColorModel().getPixelSize();
		int numComponents = getSourcePlanarImage().getColorModel().getNumComponents();
		int[] compSize = getSourcePlanarImage().getColorModel().getComponentSize();
		int maxCompSize = 0;
		// The table is sized for the widest component. Only 8- and 16-bit widths get a table; any
		// other width throws.
		for (int i = 0; i < numComponents; i++) {
			if (compSize[i] > maxCompSize) {
				maxCompSize = compSize[i];
			}
		}
		if (maxCompSize == 8) {
			byte[] lt = new byte[256];
			double m = 255;
			for (int i = 0; i < lt.length; i++) {
				// Each entry is m*(i/m)^(1/gamma). Example at gamma 0.8: i = 128 gives
				// 255*(128/255)^1.25 ≈ 107.75, stored as 107. Values above 127 wrap to negative
				// bytes, and JAI reads byte tables as unsigned.
				lt[i] = (byte) (m * Math.pow((double) i / m, (double) 1 / gamma));
			}
			lj = new LookupTableJAI(lt);
		} else if (maxCompSize == 16) {
			short[] lt = new short[65536];
			double m = (double) 65535;
			for (int i = 0; i < lt.length; i++) {
				lt[i] = (short) (m * Math.pow((double) i / m, (double) 1 / gamma));
			}
			// The true flag marks the short data as unsigned, so 65535 stored as -1 reads back as
			// 65535.
			lj = new LookupTableJAI(lt, true);
		} else {
			throw new ApplicationException("Error 157: The given bit depth is not supported.");
		}
		return lj;
	}

	@Override
	public boolean usesEditRectangle() {
		return true;
	}

	/**
	 * Get the edit rectangle. The edit rectangle in this case is simply the
	 * local roi.
	 */
	@Override
	public Rectangle getEditRectangle() {
		Rectangle r = null;

		// Get the local rectangle
		try {
			// The local ROI is refreshed and clamped before use, since the source scale may have
			// changed.
			convertOriginalToLocallROI();
			// Adjust the local rectangle.
			trimROIRectangle();

			// With an editModeScale below 1, the edit rectangle is expressed
			// in source result coordinates, so convert the local roi.
			if (editModeScale < 1) {
				r = convertLocalToSourceResult(localROIRectangle);
			} else {
				r = new Rectangle(localROIRectangle);
			}
		} catch (ApplicationException me) {
			me.printStackTrace();
		}
		return r;
	}

	@Override
	public void setEditRectangle(Rectangle newRect, boolean realTime) {
		try {
			if (editModeScale < 1) {
				editRectangle = convertSourceResultToLocal(newRect);
			} else {
				editRectangle = new Rectangle(newRect);
			}
		} catch (ApplicationException me) {
			me.printStackTrace();
		}
		// Same drag protocol as dataChanged: the first event keeps the ROI from before the edit
		// for undo.
		if (startDataChange) {
			startRectangle = new Rectangle(localROIRectangle);
		}
		if (!realTime) {
			myInvoker.invoke(new ROIEditCommand());
			startDataChange = true;
		} else {
			if (startDataChange) {
				startDataChange = false;
			}
		}
	}

	@Override
	public String getEditRectangleLocalizedLabel() { // hide edit rectangle text
		return "";
	}

	/**
	 * Check the localROIRectangle to make sure that it is entirely within the
	 * image bounds. If not, clamp it or reset it to the full image.
	 */
	private void trimROIRectangle() throws ApplicationException {
		int width = getSourcePlanarImage().getWidth();
		int height = getSourcePlanarImage().getHeight();
		// Order matters. First a rectangle wholly outside the image is reset to full width, then
		// the right edge is clamped, then a zero width is forced to 1 at the last column, and
		// finally the left edge is clamped. Example with image width 100: x = 90, w = 30 becomes w
		// = 10, and x = -20, w = 50 becomes x = 0, w = 30.
		if (localROIRectangle.x + localROIRectangle.width <= 0 || localROIRectangle.x >= width) {
			localROIRectangle.x = 0;
			localROIRectangle.width = width;
		}
		if (localROIRectangle.x + localROIRectangle.width > width) {
			localROIRectangle.width = width - localROIRectangle.x;
		}
		if (localROIRectangle.width < 1) {
			localROIRectangle.width = 1;
			localROIRectangle.x = width - localROIRectangle.width;
		}
		if (localROIRectangle.x < 0) {
			localROIRectangle.width += localROIRectangle.x;
			localROIRectangle.x = 0;
		}

		if (localROIRectangle.y + localROIRectangle.height <= 0 || localROIRectangle.y >= height) {
			localROIRectangle.y = 0;
			localROIRectangle.height = height;
		}
		if (localROIRectangle.y + localROIRectangle.height > height) {
			localROIRectangle.height = height - localROIRectangle.y;
		}
		if (localROIRectangle.height < 1) {
			localROIRectangle.height = 1;
			localROIRectangle.y = height - localROIRectangle.height;
		}
		if (localROIRectangle.y < 0) {
			localROIRectangle.height += localROIRectangle.y;
			localROIRectangle.y = 0;
		}
	}

	/**
	 * Convert the local roi to original coordinates.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException {
		Point up = new Point(localROIRectangle.x, localROIRectangle.y);
		Point down = new Point(up.x + localROIRectangle.width, up.y + localROIRectangle.height);
		// The original ROI is rebuilt from the two mapped corners, so it always follows the
		// current local rectangle.
		Point upleft = getSourceTreatment().convertToOriginal(up);
		Point downright = getSourceTreatment().convertToOriginal(down);
		roiRectangle = new Rectangle(upleft.x, upleft.y, downright.x - upleft.x, downright.y - upleft.y);
	}

	/**
	 * Convert the original roi to local coordinates.
	 */
	private void convertOriginalToLocallROI() throws ApplicationException {
		Point up = new Point(roiRectangle.x, roiRectangle.y);
		Point down = new Point(up.x + roiRectangle.width, up.y + roiRectangle.height);
		Point upleft = getSourceTreatment().convertFromOriginal(up);
		Point downright = getSourceTreatment().convertFromOriginal(down);
		Rectangle rect = new Rectangle();
		// min and abs keep a positive-size rectangle even when the source mapping swaps the corner
		// order.
		rect.x = Math.min(upleft.x, downright.x);
		rect.y = Math.min(upleft.y, downright.y);
		rect.width = Math.abs(downright.x - upleft.x);
		rect.height = Math.abs(downright.y - upleft.y);
		localROIRectangle = rect;
	}

	/**
	 * Calculates histogram information from the histogram.
	 */
	private int[][] getHistogramInfo(Histogram hist) throws ApplicationException {
		bug.logMessage(this, "getHistogramInfo");
		int[] nBins = hist.getNumBins();
		int[][] hi = new int[2][nBins.length];
		double[] maxBinSize = new double[nBins.length];
		for (int band = 0; band < nBins.length; band++) {
			maxBinSize[band] = 0;
			// The first and last bins are left out of the maximum, and of both scans below, so the
			// extreme values do not drive the result.
			for (int i = 1; i < nBins[band] - 1; i++) {
				if (hist.getBinSize(band, i) > maxBinSize[band]) {
					maxBinSize[band] = hist.getBinSize(band, i);
				}
			}
			bug.logMessage(this, "band, maxBinSize = " + band + ", " + maxBinSize[band]);
		}
		double[] thresholdBinSize = new double[nBins.length];
		for (int band = 0; band < nBins.length; band++) {
			// The cut is a fraction of the log of the tallest bin. Example: a maximum of 10000
			// gives log10 = 4 and, with threshold 2.5, a cut of 0.1, so a bin needs a count of at
			// least about 1.26. Empty bins give log10(0) = -Infinity and never pass. If every bin
			// is empty the cut itself is -Infinity and every bin passes.
			thresholdBinSize[band] = (Math.log10(maxBinSize[band]) * threshold / 100);
			bug.logMessage(this, "band, thresholdBinSize = " + band + ", " + thresholdBinSize[band]);
		}
		int pairCount = 0;
		for (int band = 0; band < nBins.length; band++) {
			hi[0][band] = 0;
			// The low bound is the second bin from the low end that passes the cut. If fewer than
			// two pass, it stays 0.
			for (int i = 1; i < nBins[band] - 1; i++) {
				if (Math.log10(hist.getBinSize(band, i)) >= thresholdBinSize[band]) {
					if (++pairCount == 2) {
						hi[0][band] = i;
						break;
					}
				}
			}
		}
		for (int band = 0; band < nBins.length; band++) {
			// Row 0 holds the low bin and row 1 the high bin, one column per band. If no bin
			// passes from the top down, the high bound stays at the bin count.
			hi[1][band] = nBins[band];
			for (int i = nBins[band] - 2; i >= 2; i--) {
				if (Math.log10(hist.getBinSize(band, i)) >= thresholdBinSize[band]) {
					hi[1][band] = i;
					break;
				}
			}
		}
		return hi;
	}

	/**
	 * Generates a histogram of the given image restricted to the local roi.
	 */
	private Histogram getEvaluationHistogram(BufferedImage image) throws ApplicationException {
		bug.logMessage(this, "getEvaluationHistogram");
		bug.logMessage(this, "  width = " + image.getWidth() + ", height = " + image.getHeight());
		bug.logMessage(this, "  using rectangle = " + localROIRectangle);
		double highValue = Math.pow(2d, image.getColorModel().getComponentSize(0));
		bug.logMessage(this, "HighValue: " + highValue);
		// One bin per value over [1, highValue - 1), so bins have width 1 and bin i holds pixel
		// value i + 1. For 8 bits that is 254 bins covering 1..254. Values 0 and 255 fall outside
		// the range and are never counted.
		int[] numBins = { (int) (highValue - 2) };
		double[] lowValue = { 1 };
		double[] highVal = { highValue - 1 };
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(image);
		pb.add(new ROIShape(localROIRectangle));
		pb.add(1);
		pb.add(1);
		pb.add(numBins);
		pb.add(lowValue);
		pb.add(highVal);
		return (Histogram) JAI.create("histogram", pb, null).getProperty("histogram");
	}

	/**
	 * Computes the good region of the window/level plane from the source
	 * histogram and passes it to the control.
	 */
	private void updateGoodRegion() throws ApplicationException {
		bug.logMessage(this, "updateGoodRegion");
		// Before the auxiliary panel is built there is no control to receive the region.
		if (wlgControl == null) {
			return;
		}
		// The maximum component value depends on the bit size of the
		// component; the region is expressed in percent of it.
		BufferedImage image = getSourcePlanarImage().getAsBufferedImage();
		double max = Math.pow(2d, (double) image.getColorModel().getComponentSize(0));
		int[][] h = getHistogramInfo(getEvaluationHistogram(image));
		double minBin = h[0][0];
		double maxBin = h[1][0];
		double m = max - 1;
		bug.logMessage(this, "max = " + maxBin);
		bug.logMessage(this, "min = " + minBin);
		bug.logMessage(this, "m = " + m);
		Point[] points = new Point[3];
		points[2] = new Point();
		// Point x values are levels and y values are windows, in the same percent units as
		// getDefaultValues. Points 0 and 2 lie at window 200 (2*m*100/m). Example for 8 bits with
		// minBin = 20 and maxBin = 200: point 2 has x = 50 + 55*100/255 ≈ 71, and point 0 has x =
		// 50 - 275*100/255 ≈ -57, with int truncation toward zero.
		points[2].x = (int) (50 - (maxBin - m) * 100 / m);
		points[2].y = (int) (2 * m * 100 / m);
		// The middle point is the default window and level.
		points[1] = new Point();
		// Same formulas as getDefaultValues, so this vertex matches the values reset would choose.
		points[1].x = (int) (50 - ((maxBin + minBin) / 2) * 100 / m);
		points[1].y = (int) ((maxBin - minBin) * 100 / m);
		points[0] = new Point();
		points[0].x = (int) (50 - (minBin + m) * 100 / m);
		points[0].y = (int) (2 * m * 100 / m);
		wlgControl.setGoodRegion(points);
	}

	/**
	 * Computes the default window and level values from the results of the
	 * histogram information.
	 */
	private double[] getDefaultValues() throws ApplicationException {
		bug.logMessage(this, "getDefaultValues determines and sets the default w and l values");
		BufferedImage image = getSourcePlanarImage().getAsBufferedImage();
		double max = Math.pow(2d, (double) image.getColorModel().getComponentSize(0));
		int[][] h = getHistogramInfo(getEvaluationHistogram(image));
		double min1 = h[0][0], max1 = h[1][0];
		bug.logMessage(this, "min = " + min1 + ", max = " + max1);
		double m = max - 1;
		// Stretches the histogram span [min1, max1] onto the full range. Example for 8 bits: min1
		// = 20 and max1 = 200 give w = 180*100/255 ≈ 70.6. The midpoint 110 gives l = 50 - 43.1 ≈
		// 6.9. Through convertWindow and convertLevel this maps 20 to 0, 110 to 127.5 and 200 to
		// 255.
		double w = ((max1 - min1) * 100) / m;
		double l = (max1 + min1) / 2;
		l = 50 - (l * 100 / m);
		bug.logMessage(this, "win = " + w + ", lev = " + l);
		return new double[] { w, l };
	}

	/**
	 * Converts the GUI window value into the rescale factor of each band.
	 */
	private double[] convertWindow(double w) throws ApplicationException {
		int numComponents = getSourcePlanarImage().getColorModel().getNumComponents();
		double[] ans = new double[numComponents];
		for (int i = 0; i < numComponents; i++) {
			// The window is a percentage of the full range: 100 gives factor 1 and 50 doubles the
			// contrast. Java double division makes a window of 0 yield Infinity here rather than
			// an exception.
			ans[i] = 100 / w;
		}
		return ans;
	}

	/**
	 * Converts the GUI window and level values into the rescale offset of
	 * each band.
	 */
	private double[] convertLevel(double w, double l) throws ApplicationException {
		// For each band the value range is m, where
		// m = 2^b - 1
		// b = bit depth
		int numComponents = getSourcePlanarImage().getColorModel().getNumComponents();
		double[] ans = new double[numComponents];
		double m;
		for (int i = 0; i < numComponents; i++) {
			int b = getSourcePlanarImage().getColorModel().getComponentSize(i);
			m = Math.pow(2d, b) - 1;

			// Per band this simplifies to offset = m/2 - m*(50 - l)/w. Paired with the factor
			// 100/w it leaves the value m/2 fixed at level 0. Example for 8 bits (m = 255) with w
			// = 100 and l = 0: the offset is 127.5 - 127.5 = 0, so the rescale is the identity.
			// With w = 50 and l = 0 the factor is 2 and the offset is -127.5, so 127.5 still maps
			// to 127.5.
			ans[i] = (m / 2) - ((m * ((m * (50 - l)) / 100)) / (m * w / 100));
		}
		return ans;
	}

	/**
	 * Copies all of the settings from the specified <code>Operator</code>
	 * into this operator. Needed if you copy an operator and paste it.
	 * 
	 * @param source Source <code>Operator</code> settings are copied from.
	 */
	@Override
	public void copySettings(Operator source) throws ApplicationException {
		super.copySettings(source);
		if (source instanceof WindowLevelGammaTreatment) {
			// Copy the values of the source.
			level = ((WindowLevelGammaTreatment) source).level;
			window = ((WindowLevelGammaTreatment) source).window;
			gamma = ((WindowLevelGammaTreatment) source).gamma;
			// Copies are made so the two operators never share a rectangle. Both rectangles of the
			// source must be non-null.
			localROIRectangle = new Rectangle(((WindowLevelGammaTreatment) source).localROIRectangle);
			roiRectangle = new Rectangle(((WindowLevelGammaTreatment) source).roiRectangle);
			threshold = ((WindowLevelGammaTreatment) source).threshold;
		}
		// Make sure we don't use default values -- we do want to use the
		// copied values.
		useDefaultValues = false;
	}

	/**
	 * Returns the filename of the icon that represents this operation.
	 */
	@Override
	public String getIconName() throws ApplicationException {
		return "wlg_operator.png";
	}

	/**
	 * Initializes the level, window, and gamma values for the treatment
	 * and disables the use of default values.
	 * 
	 * @param newLevel The new level.
	 * @param newWindow The new window.
	 * @param newGamma The new gamma.
	 */
	public void initData(double newLevel, double newWindow, double newGamma) {
		this.level = newLevel;
		this.window = newWindow;
		this.gamma = newGamma;
		// Prevents initRenderedNode from replacing these values with histogram defaults.
		useDefaultValues = false;
	}

	/**
	 * A <code>TransferFunctionGenerator</code> for the window/level/gamma
	 * technique, for drawing the transfer function plot on the GUI.
	 */
	protected class MyTransferFunctionGenerator extends TransferFunctionGenerator {
		/**
		 * Compute the value based on window, level, and gamma, in
		 * coordinates based on the original image.
		 */
		@Override
		public double getValue(double x) {
			// If the component size cannot be read, the range falls back to 1 after shutdown is
			// requested.
			double om = 1; // original max
			try {
				// bit size of the first component
				int max = getSourcePlanarImage().getColorModel().getComponentSize(0);
				// max pixel value
				om = Math.pow(2d, (double) max) - 1;
			} catch (ApplicationException e) {
				Application.getUtilities().requestApplicationShutdown(e);
			}
			double w = om * window / 100; // window size
			// 50 percent of m minus level distance
			double l = (om * (50 - level)) / 100;

			// This is the rescale done by convertWindow and convertLevel, since om*l/w equals
			// om*(50 - level)/window, applied to x taken as a fraction of the range. The result is
			// clamped to [0, om] before the gamma so that pow never sees a negative base.
			double y = (100 / window * (x * om)) + (om / 2 - ((om * l) / w));
			if (y > om) {
				y = om;
			} else {
				if (y < 0) {
					y = 0;
				}
			}
			// Scale to [0, 1] and apply the gamma.
			y = Math.pow(y / om, 1 / gamma);
			return y;
		}
	}

	/**
	 * Used for undo-redo of ROI editing.
	 */
	private class ROIEditCommand implements Command {
		Rectangle old;

		@Override
		public void execute() throws ApplicationException {
			old = new Rectangle(startRectangle);
			WindowLevelGammaTreatment.this.setROIRectangle(editRectangle, true, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			Rectangle temp = new Rectangle(old);
			old = new Rectangle(WindowLevelGammaTreatment.this.getROIRectangle());
			WindowLevelGammaTreatment.this.setROIRectangle(temp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("roi.edit.command.name");
		}
	}

	// Needed for undo-redo.
	private class GammaCommand implements Command {
		double old;

		@Override
		public void execute() throws ApplicationException {
			// Undo returns to the gamma captured at the start of the drag, not the last
			// intermediate value.
			old = startGamma;
			setGamma(wlgControl.getGammaValue(), false, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			// Undo swaps the stored value with the current one, so calling undo again, which is
			// what redo does, toggles back.
			double temp = old;
			old = getGamma();
			setGamma(temp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("gamma.command.name");
		}
	}

	// Needed for undo-redo.
	private class WindowCommand implements Command {
		double old;

		@Override
		public void execute() throws ApplicationException {
			old = startWindow;
			setWindow(wlgControl.getWindowValue(), false, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			double temp = old;
			old = getWindow();
			setWindow(temp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("window.command.name");
		}
	}

	// Needed for undo-redo.
	private class LevelCommand implements Command {
		double old;

		@Override
		public void execute() throws ApplicationException {
			old = startLevel;
			setLevel(wlgControl.getLevelValue(), false, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			double temp = old;
			old = getLevel();
			setLevel(temp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("level.command.name");
		}
	}

	// Needed for undo-redo.
	private class WindowLevelCommand implements Command {

		double oldLevel;

		double oldWindow;

		public WindowLevelCommand() {
		}

		@Override
		public void execute() throws ApplicationException {
			oldLevel = startLevel;
			oldWindow = startWindow;
			setWindowAndLevel(wlgControl.getWindowValue(), wlgControl.getLevelValue(), false, false);

		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			double temp = oldLevel;
			oldLevel = getLevel();
			double tempWindow = oldWindow;
			oldWindow = getWindow();
			setWindowAndLevel(tempWindow, temp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			// Redo swaps the stored values back, restoring the values replaced by undo.
			undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("reset.command.name");

		}
	}

	// Needed for undo-redo.
	private class ResetCommand implements Command {

		double oldLevel;

		double oldWindow;

		double oldGamma;

		Rectangle oldROI;

		public ResetCommand() {

		}

		@Override
		public void execute() throws ApplicationException {
			oldLevel = getLevel();
			oldWindow = getWindow();
			oldGamma = getGamma();
			// A copy is kept because getROIRectangle returns the live local rectangle.
			oldROI = new Rectangle(getROIRectangle());
			resetToDefault(false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			double temp = oldLevel;
			oldLevel = getLevel();
			double tempWindow = oldWindow;
			oldWindow = getWindow();
			// Every restored value is swapped with the current one, so a second undo reapplies the
			// reset result.
			setWindowAndLevel(tempWindow, temp, true, false);
			temp = oldGamma;
			oldGamma = getGamma();
			setGamma(temp, true, false);
			Rectangle ar = new Rectangle(oldROI);
			oldROI = new Rectangle(getROIRectangle());
			setROIRectangle(ar, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			execute();
		}

		@Override
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
}
