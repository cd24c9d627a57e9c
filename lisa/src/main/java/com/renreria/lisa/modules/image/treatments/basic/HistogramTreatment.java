package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

/**
 * This class implements a 'Histogram' graph table.
 */
public class HistogramTreatment extends Treatment implements Serializable {

	// Inspector parameters.
	public static final int DEFAULT_X = 0;

	public static final int DEFAULT_Y = 0;

	public static final int DEFAULT_WIDTH = 32;

	public static final int DEFAULT_HEIGHT = 32;

	public static final boolean DEFAULT_ENABLE = true;

	/** The number of bins to use for the calculated histogram */
	public static final int HISTOGRAM_WIDTH = 256;

	/** The width of the plot whenever we have to regenerate it */
	public static final int GRAPH_WIDTH = 320;

	/** The height of the plot whenever we have to regenerate it */
	public static final int GRAPH_HEIGHT = 240;

	// Transient non-scalar members.
	private transient DebuggerService bug;

	private transient GuiParameterLabel readOnlyLabel = null;

	private transient boolean startDataChange = true;

	private transient int startData = 0;

	// Serializable non-scalar members.
	/** The ROI rectangle in original image coordinates. */
	private Rectangle originalHistogramRoiRectangle = null;

	private Rectangle localHistogramRoiRectangle = null;

	private transient Rectangle startRectangle;

	private transient JPanel auxPanel = null;

	// Generates the histrogram from an image source.
	private transient HistogramGenerator histGenerator = null;

	// Graphical widget that displays a histogram graph.
	private transient HistogramGenerator.HistogramWrapper histWrapper = null;

	/**
	 * Constructor for default parameters.
	 */
	public HistogramTreatment() {
		// Setup connection to the debugging module.
		try {
			bug = (DebuggerService) Application.getUtilities()
					.getModuleManager().getModule("debugger");
		} catch (ApplicationException e) {
			// Override exception handling during bootstrap.
			Application.getInstance().requestApplicationShutdown(e);
		}
	}

	/**
	 * Delegate for implementation-specific setup. Called when the image source
	 * changes.
	 */
	protected void initRenderedNode() throws ApplicationException {
		// The first time through, the ROI covers the whole source. After that, the stored
		// original-image ROI is mapped back into this treatment's coordinates and trimmed to the
		// new source size.
		if (localHistogramRoiRectangle == null) {
			// Set the initial value of the private cropRectangle.
			localHistogramRoiRectangle = new Rectangle(0, 0,
					getSourceRenderedOp().getWidth(), getSourceRenderedOp()
							.getHeight());
			// This is replaced by convertLocalToOriginalROI() after the if/else, before anything
			// reads it.
			originalHistogramRoiRectangle = new Rectangle();
		} else {
			// Update the localHistogramRoi coordinates to local coords from
			// original.
			if (originalHistogramRoiRectangle != null) {
				convertOriginalToLocallROI();
			}
			// trim the cropRectangle to the new source coords. This may
			// improperly trim the rectangle if
			// a crop node is in the tree as opposed to actual image data.
			trimROIRectangle();
		}
		// update the cached coordinates.
		// Converts for Treatment dimensions to Image dimensions.
		convertLocalToOriginalROI();
		// adjustHistogramRoi() must run after both rectangles are set. It converts from the
		// original rectangle again and throws if the local one is null.
		ParameterBlock pb = new ParameterBlock();
		// Crop to specified rectangle.

		adjustHistogramRoi();
		// The source for this node is the source of the destination node
		// (i.e. the treatment being edited.)
		pb.addSource(getSourceRenderedOp());
		// The "null" operation passes the source through unchanged. This treatment only measures
		// the image, so its output equals its input.
		opEnable = JAI.create("null", pb);
	}

	/**
	 * Delegate for implementation-specific update. Called when the source
	 * changes, but not the tree.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		// When disabled, a source switch leaves the ROI and the pass-through node untouched.
		if (enabled) {
			// update the roi.
			convertOriginalToLocallROI();
			trimROIRectangle();
			adjustHistogramRoi();
			// update the data.
			opEnable.setSource(getSourceRenderedOp(), 0);
			if (isEditMode()) {
				// The histogram is recomputed only in edit mode, where the plot is visible.
				updateHistogramPlot();
			}
		}
	}

	/**
	 * Default implementation. Rewires the preview node to the new source.
	 */
	protected void processSourceChange() throws ApplicationException {
		// adjustHistogramRoi() converts and trims the ROI itself, so no separate trim is needed
		// here.
		if (enabled) {
			opEnable.setSource(getSourceRenderedOp(), 0);
			adjustHistogramRoi();
			// Recalculate the histogram data and repaint it.
			if (isEditMode()) {
				updateHistogramPlot();
			}
		}
	}

	/**
	 * Delegate for implementation-specific treatment. Called when the enabled
	 * flag changes.
	 */
	protected void processEnableChange() throws ApplicationException {
		// Doesn't do anything. This treatment only displays a graph.
	}

	/**
	 * Localized name.
	 */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * Localized tooltip.
	 */
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Returns a set of GUI parameters for controlling the histogram. All
	 * created with myBundle local for i18n.
	 */
	public GuiParameterSet getGuiParameterSet()
			throws ApplicationException {
		GuiParameterSet myParameterSet = null;
		myParameterSet = (GuiParameterSet) ((GuiParameterService) Application
				.getUtilities().getModuleManager().getModule(
						"parameters")).GUIParameterFactory(
				"GuiParameterSet", myBundle
						.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"), 0, true); // non-modal
																		// set.

		if (!readOnly) {
			// setGuiEnabled() has no effect for this treatment, and the returned set has no
			// controls added.
			setGuiEnabled(isGuiEnabled());
		}
		return myParameterSet;
	}

	/**
	 * Helper method to reset defaults and update components.
	 * 
	 * @param useCommand
	 */
	public void resetToDefault(boolean useCommand)
			throws ApplicationException {
		// A locked treatment ignores resets, with or without a command.
		if (isLocked()) {
			// No reset. Treatment is locked.
		} else {
			if (useCommand) {
				myInvoker.invoke(new ResetCommand());
			} else { // Update without updating command stack or dirty state.
				// The default ROI is the full source, for example (0, 0, 640, 480) for a 640x480
				// source.
				setHistogramRoiRectangle(new Rectangle(0, 0,
						getSourceRenderedOp().getWidth(),
						getSourceRenderedOp().getHeight()), true, false);
			}
		}
	}

	public Rectangle getHistogramRoiRectangle()
			throws ApplicationException {
		// The local rectangle is rebuilt from the original-image rectangle on every read, so
		// callers see it in the current source's coordinates.
		convertOriginalToLocallROI();
		return localHistogramRoiRectangle;
	}

	public void setHistogramRoiRectangle(Rectangle rect,
			boolean justDoIt, boolean quiet)
			throws ApplicationException {
		// The rectangle is copied so later changes to the caller's Rectangle do not move the ROI.
		this.localHistogramRoiRectangle = new Rectangle(rect);
		// This must happen before updateRenderedGraph(). adjustHistogramRoi() rebuilds the local
		// rectangle from the original one, so a stale original would undo this change.
		convertLocalToOriginalROI();
		updateRenderedGraph(quiet);
		// Update the readOnlyLabel if it exists.
		if (justDoIt && readOnlyLabel != null) {
			readOnlyLabel
					.setText(myBundle.getString("read.only.label") + "("
							+ Integer.toString(localHistogramRoiRectangle.x)
							+ ", "
							+ Integer.toString(localHistogramRoiRectangle.y)
							+ ", "
							+ Integer
									.toString(localHistogramRoiRectangle.width)
							+ ", "
							+ Integer
									.toString(localHistogramRoiRectangle.height)
							+ ")");
		}
	}

	/**
	 * Sets the coordinates of the histogram ROI rectangle.
	 */
	public void setHistogramRoiRectangle(int xCoord, int yCoord, int width,
			int height, boolean justDoIt, boolean quiet)
			throws ApplicationException {

		setHistogramRoiRectangle(new Rectangle(xCoord, yCoord, width, height),
				justDoIt, quiet);
	}

	/**
	 * Updates the ROI and the histogram plot after the ROI changed.
	 */
	private void updateRenderedGraph(boolean quiet)
			throws ApplicationException {
		// Before initRenderedNode() there is no pipeline, so only the rectangles are stored.
		if (opEnable == null) {
			// Nothing to do.
		} else {
			// Calculation manager monitors for changes.
			setChanged(true);
			adjustHistogramRoi();
			// Update the histogram graph.
			if (!quiet) {
				updateHistogramPlot();
			}
			// Update auxPanel, image panel, and calculation manager.
			processOperatorDataChanged(quiet);
		}
	}

	/**
	 * Adjusts the histogram plot to respect the new cropRect if applicable.
	 */
	private void adjustHistogramRoi() throws ApplicationException {
		// Checks and measurements.
		if (localHistogramRoiRectangle == null) {
			throw new ApplicationException(
					"Error 162: The cropRectangle has not been defined.");
		}

		if (getSourceRenderedOp() == null) {
			throw new ApplicationException(
					"Error 162: The RenderedOp source has not been defined.");
		}
		// Update the localHistogramRoi coordinates to local coords from
		// original.
		convertOriginalToLocallROI();
		// trim the cropRectangle to the new source coords.
		trimROIRectangle();

		if (histGenerator != null) {
			// The generator exists only after getAuxiliaryPanel(). Until then the ROI lives only
			// in the rectangles.
			histGenerator.setROI(new ROIShape(localHistogramRoiRectangle));
		}

		// editRectangle is a separate copy, so edits made through it do not change the ROI until a
		// command applies them.
		editRectangle = new Rectangle(localHistogramRoiRectangle);

	} // end adjustHistogramRoi()

	/**
	 * Checks the cropRectangle to make sure it is not smaller than 1 pixel Or
	 * extending beyond the image Permissible corners of the cropRectangle are
	 * between (0,0) and (width-1, height-1) inclusive.
	 * 
	 * @throws ApplicationException
	 */
	private void trimROIRectangle() throws ApplicationException {
		// Collect information.
		int width = this.getSourcePlanarImage().getWidth();
		// X and Y are trimmed in the same order: reset if off-image, clip the far edge, enforce a
		// minimum size of 1, then clip a negative origin.
		int height = this.getSourcePlanarImage().getHeight();
		// Checking and correcting.
		if (localHistogramRoiRectangle.x + localHistogramRoiRectangle.width <= 0
				|| localHistogramRoiRectangle.x >= width) // Scrolled
															// off
															// of
															// image.
		{
			// An ROI that lies entirely outside the image on this axis falls back to the full
			// span. For example, x = 120 on a 100-wide image gives x = 0 and width = 100.
			localHistogramRoiRectangle.x = 0; // Reset.
			localHistogramRoiRectangle.width = width; // Full image.
		}

		if (localHistogramRoiRectangle.x + localHistogramRoiRectangle.width > width) {
			// This clips the far edge. For example, x = 90 and width = 30 on a 100-wide image
			// gives width = 10.
			localHistogramRoiRectangle.width = width
					- localHistogramRoiRectangle.x;
		}

		if (localHistogramRoiRectangle.width < 1) {
			localHistogramRoiRectangle.width = 1; // Smallest cropRectangle.
			// A width below 1 becomes a single column at x = width - 1.
			localHistogramRoiRectangle.x = width
					- localHistogramRoiRectangle.width; // At the far right.
		}

		if (localHistogramRoiRectangle.x < 0) {
			// A negative origin is cut off. For example, x = -5 and width = 20 gives x = 0 and
			// width = 15.
			localHistogramRoiRectangle.width += localHistogramRoiRectangle.x;
			localHistogramRoiRectangle.x = 0;
		}

		if (localHistogramRoiRectangle.y + localHistogramRoiRectangle.height <= 0
				|| localHistogramRoiRectangle.y >= height) // Scrolled
															// off
															// of
															// image.
		{
			localHistogramRoiRectangle.y = 0; // Reset.
			localHistogramRoiRectangle.height = height; // Full image.
		}

		if (localHistogramRoiRectangle.y + localHistogramRoiRectangle.height > height) {
			localHistogramRoiRectangle.height = height
					- localHistogramRoiRectangle.y;
		}

		if (localHistogramRoiRectangle.height < 1) {
			localHistogramRoiRectangle.height = 1; // Smallest cropRectangle.
			localHistogramRoiRectangle.y = height
					- localHistogramRoiRectangle.height; // At the far
															// bottom.
		}

		if (localHistogramRoiRectangle.y < 0) {
			localHistogramRoiRectangle.height += localHistogramRoiRectangle.y;
			localHistogramRoiRectangle.y = 0;
		}

	} // end trimROIRectangle()

	private void setSourceROI() {
	}

	/**
	 * No GUI controls to enable for this treatment.
	 */
	protected void setGuiEnabled(boolean guiEnabled)
			throws ApplicationException {

	} // end setGuiEnabled()

	/**
	 * Returns 0 when there is no source, while getMaxWidth() falls back to DEFAULT_WIDTH (32).
	 */
	public int getMaxX() throws ApplicationException {
		int input = 0;
		if (getSourceRenderedOp() != null) {
			input = getSourceRenderedOp().getWidth();
		}
		return input;
	} // end getMaxX()

	public int getMaxWidth() throws ApplicationException {
		int input = DEFAULT_WIDTH;
		if (getSourceRenderedOp() != null) {
			input = getSourceRenderedOp().getWidth();
		}
		return input;
	} // end getMaxWidth()

	public int getMaxY() throws ApplicationException {
		int input = 0;
		if (getSourceRenderedOp() != null) {
			input = getSourceRenderedOp().getHeight();
		}
		return input;
	} // end getMaxY()

	public int getMaxHeight() throws ApplicationException {
		int input = DEFAULT_HEIGHT;
		if (getSourceRenderedOp() != null) {
			input = getSourceRenderedOp().getHeight();
		}
		return input;
	} // end getMaxHeight()
	
	
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	} // end getEditNode()
	
	public void setEditNodeScale(float editModeScale)
			throws ApplicationException {
		this.editModeScale = editModeScale;
		setOutputScale(editModeScale);
	}
	
	public int getEditNodePreScaleWidth() throws ApplicationException {
		// opEnable is a pass-through of the source, so this is the source's width.
		return opEnable.getWidth();  // before scaling.
	} // end getEditNodePreScaleWidth()

	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight();  // before scaling.
	} // end getEditNodePreScaleHeight()	
	
	public boolean usesEditRectangle() {
		// The Histogram tool uses the rectangle to define the ROI.
		return true;
	}
	
	/**
	 * return the current rectangle
	 * (in Image coords).
	 */
	public Rectangle getEditRectangle() {
		if (editRectangle == null) { 
			editRectangle = new Rectangle(this.localHistogramRoiRectangle);
		}
		return editRectangle;
	} // end getEditRectangle()
	
	
	/**
	 * If not dragging, this implements the 
	 * HistogramROIEditCommand.
	 * If dragging, this only records the start rectangle.
	 */
	public void setEditRectangle(Rectangle rectangle, boolean dragging) {
		editRectangle = new Rectangle(rectangle);
		// Only the first call of a drag records the start rectangle, the ROI from before the
		// drag. Later drag calls update just editRectangle.
		if (startDataChange) {
			startRectangle= new Rectangle(localHistogramRoiRectangle);
		}
		if (! dragging) {
		    // On release, the command takes startRectangle as its undo state. Resetting the flag
		    // then lets the next drag record a new start.
		    myInvoker.invoke(new HistogramROIEditCommand());
			startDataChange=true;
		} else {
			if (startDataChange) {
			  startDataChange=false;
			}
		}
	} // end setEditRectangle(Rectangle)

	public String getEditRectangleLocalizedLabel() {
		return "";
	}

	/**
	 * Converts a point from the input cropped coords
	 * to the output uncropped/scaled coords.
	 */
	public Point convertToOutput(Point point) {
		// Input and output coordinates are the same because this tool does not scale or crop.
		return point;  // This tool is not scalable.
	} // end convertToOutput(Point)

	public Point convertToInput(Point point) {
		// Tool is not scalable.
		return point;
	} // end convertToInput(Point)
	
	
	
	/**
	 * Returns the histogram display for this treatment.
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		// Instantiate the JPanel.
		auxPanel = new JPanel();
		auxPanel.setBackground(Color.GRAY);
		// Generate your graphing panel.
		histGenerator = new HistogramGenerator();
		// 256 bins, independent of the plot's width of 320 pixels.
		histGenerator.setBinCountOverride(HISTOGRAM_WIDTH);
		if (getSourceRenderedOp() == null) {
			throw new ApplicationException(
					"Error 160: Source for histogram treatment is null.");
		} // end if
		// The histogram is computed on an instance of this treatment's rendered node.
		histGenerator.setSource(getRenderedNode().createInstance());
		histGenerator.setROI(null); // This will be reset with adjustHistogramRoi().
		adjustHistogramRoi();
		histWrapper = histGenerator.generateWrapper(GRAPH_WIDTH,
				GRAPH_HEIGHT);
		auxPanel.add(histWrapper, BorderLayout.CENTER);
		return auxPanel;
	} // end GetAuxiliaryPanel()

	/**
	 * Refreshes the histogram display
	 */
	private void updateHistogramPlot() {
		bug.logMessage(this, "updateHistogramPlot() called.");
		// Show the same histogram, but recalculated for the new image.
		if (histWrapper != null && histGenerator != null) {
			try {
				bug.logMessage(this,
						"updateHistPlot(): Refreshing the histogram plot.");
				// A fresh instance is taken from opEnable on each refresh, so the plot follows the
				// current source.
				histGenerator.setSource(opEnable.createInstance());
				histWrapper.updateImage(histGenerator);
				auxPanel.repaint();
			} catch (ApplicationException e) {
				// Override exception handling during initialization and update.
				Application.getInstance()
						.requestApplicationShutdown(e);
			}
		}

	} // end updateHistogramPlot()

	/**
	 * Helper method that converts the local ROI coordinates of this treatment
	 * to coordinates in the original image, using the source treatment.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException {
		Point gcisLocalInput = new Point(localHistogramRoiRectangle.x,
				localHistogramRoiRectangle.y);
		// The far corner is exclusive. For example, local (10, 20, 30, 40) maps the corners (10,
		// 20) and (40, 60).
		Point gcisFarCorner = new Point(gcisLocalInput.x
				+ localHistogramRoiRectangle.width, gcisLocalInput.y
				+ localHistogramRoiRectangle.height);
		Point originalInputTopLeft = getSourceTreatment()
				.convertToOriginal(gcisLocalInput);
		Point originalInputLowerRight = getSourceTreatment()
				.convertToOriginal(gcisFarCorner);
		// Width and height are plain differences of the mapped corners. The reverse conversion
		// applies min/abs, so their sign is normalised when mapping back.
		originalHistogramRoiRectangle = new Rectangle(originalInputTopLeft.x,
				originalInputTopLeft.y, originalInputLowerRight.x
						- originalInputTopLeft.x, originalInputLowerRight.y
						- originalInputTopLeft.y);
	} // end convertLocalToOriginal()

	/**
	 * Helper method that converts the ROI coordinates in the original image
	 * to local coordinates of this treatment, using the source treatment.
	 */
	private void convertOriginalToLocallROI() throws ApplicationException {
		Point gcisOriginalInputTopLeft = new Point(
				originalHistogramRoiRectangle.x, originalHistogramRoiRectangle.y);
		Point gcisOriginalOutputLowerRight = new Point(
				gcisOriginalInputTopLeft.x
						+ originalHistogramRoiRectangle.width,
				gcisOriginalInputTopLeft.y
						+ originalHistogramRoiRectangle.height);
		Point localInputTopLeft = getSourceTreatment().convertFromOriginal(
				gcisOriginalInputTopLeft);
		Point localInputLowerRight = getSourceTreatment().convertFromOriginal(
				gcisOriginalOutputLowerRight);

		Rectangle rectangle = new Rectangle();
		// The order may be flipped, so calculate the boundaries independently.
		rectangle.x = Math.min(localInputTopLeft.x, localInputLowerRight.x);
		rectangle.y = Math.min(localInputTopLeft.y, localInputLowerRight.y);
		// For example, corners mapped to (80, 10) and (20, 50) give x = 20 and width = 60.
		rectangle.width = Math.abs(localInputLowerRight.x - localInputTopLeft.x);
		rectangle.height = Math.abs(localInputLowerRight.y - localInputTopLeft.y);
		localHistogramRoiRectangle = rectangle;
	} // end convertOriginalToLocal()

	public void copySettings(Operator op) throws ApplicationException {
		super.copySettings(op);
		if (op instanceof HistogramTreatment) {
			// Copies the localHistogramRoiRectangle to the private
			// localHistogramRoiRectangle of the current treatment.
		    localHistogramRoiRectangle = new Rectangle(
				    ((HistogramTreatment) op).localHistogramRoiRectangle);
		    originalHistogramRoiRectangle = new Rectangle(
				    ((HistogramTreatment) op).originalHistogramRoiRectangle);
		} // end if
	} // end copySettings(Operator)

	public String getIconName() throws ApplicationException {
		return "histogram_operator.png";
	} // getIconName()

	public void initData(Rectangle rectangle) {
		this.localHistogramRoiRectangle = new Rectangle(rectangle);
	} // end initData(Rectangle)
	
	/**
	 * Implements the HistogramROIEditCommand command.
	 */
	private class HistogramROIEditCommand implements Command {

		Rectangle old;
		
		public void execute() throws ApplicationException {
			// The undo state is the rectangle from before the drag, not from the last
			// intermediate position.
			old = new Rectangle(startRectangle);
			setHistogramRoiRectangle(editRectangle, true, false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			Rectangle rectangle = new Rectangle(old);
			// Undo swaps the stored and current rectangles, so a second call restores the
			// rectangle the first call replaced.
			old = new Rectangle(
			        localHistogramRoiRectangle);
			setHistogramRoiRectangle(rectangle, true, false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			// Redo relies on the swap done by undo().
			undo();
		}

		public String getName() {
			return myBundle.getString("crop.edit.command.name");
		}
	}
	
	/**
	 * Implements ResetCommand in the HistogramTreatment class.
	 */
	private class ResetCommand implements Command {

		Rectangle old;

		/**
		 * Constructor for the command pattern to use.
		 */
		public ResetCommand() {
		}

		/**
		 * Saves the current histogram roi and resets it.
		 */
		public void execute() throws ApplicationException {
			// getHistogramRoiRectangle() refreshes the local rectangle from the original one
			// before it is saved.
			old = new Rectangle(getHistogramRoiRectangle());
			// Passing false makes the reset direct, without queuing another ResetCommand.
			resetToDefault(false); // Avoids infinite recursive loop.
		}

		public boolean canUndo() {
			return true;
		}

		/**
		 * reset the histogram roi to the prior
		 * rectangle.
		 */
		public void undo() throws ApplicationException {
			Rectangle rectangle = new Rectangle(old);
			// Like the ROI edit command, undo swaps state, so repeated undo/redo alternates.
			old = new Rectangle(getHistogramRoiRectangle());
			setHistogramRoiRectangle(rectangle, true, false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			execute();
		}

		/**
		 * Name for menu, tooltip etc.
		 */
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
	
	
} // end class HistogramTreatment
