package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.util.ImagingException;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Crops the image to the bounds of the ROI.
 *
 */
public class CropTreatment extends Treatment implements Serializable {

	public static final int DEFAULT_X = 0;
	public static final int DEFAULT_Y = 0;
	public static final int DEFAULT_WIDTH = 32;
	public static final int DEFAULT_HEIGHT = 32;

	public static final boolean DEFAULT_ENABLE = true;

	/**
	 * The JAI nodes are transient and rebuilt by initRenderedNode. Only the two rectangles are
	 * serialized.
	 */
	private transient RenderedOp opTranslate = null;	
	private transient RenderedOp opCrop = null;

	/**
	 * roiRectangle is in original-image coordinates and localROIRectangle is in this treatment's
	 * source coordinates. Each is re-derived from the other through the source treatment whenever
	 * the graph changes.
	 */
	private Rectangle roiRectangle = null;
	private Rectangle localROIRectangle = null;
	private transient Rectangle startRectangle;
	private transient boolean startDataChange = true;

	protected void initRenderedNode() throws ApplicationException {

		// A deserialized treatment arrives with roiRectangle set, so it re-derives the local
		// rectangle. A fresh one starts with the rectangle given to initData, or else the whole source image.
		if (roiRectangle == null) { 
			if (localROIRectangle == null) localROIRectangle = new Rectangle(0,0,getSourcePlanarImage().getWidth(),getSourcePlanarImage().getHeight());  
			roiRectangle = new Rectangle();
		} else {
			convertOriginalToLocallROI();
			trimROIRectangle();
		}

		convertLocalToOriginalROI();
		
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(getSourcePlanarImage());
		pb.add((float)localROIRectangle.x);
		pb.add((float)localROIRectangle.y); 
		pb.add ((float)localROIRectangle.width); 
		pb.add ((float)localROIRectangle.height); 
		// Crop keeps the source coordinates of the region, and the translate below moves its
		// origin back to 0,0. Example: ROI (10,20,100,50) crops to minX 10, minY 20, then shifts
		// by (-10,-20) to a 100x50 image at the origin.
		opCrop = JAI.create("crop", pb);
		
		ParameterBlock pbt = new ParameterBlock();
		pbt.addSource(opCrop);
		pbt.add (-(float) localROIRectangle.x);		
		pbt.add (-(float) localROIRectangle.y);			
		opTranslate = JAI.create("translate", pbt); 
		opResult = JAI.create("null", opTranslate); 

		// opEnable is the switch point. It wraps either the cropped cache or the untouched source,
		// and later calls only swap its source.
		ParameterBlock op1 = new ParameterBlock();
		if (enabled) {  
			outputCache = performOperation(true); 
			op1.addSource(outputCache); 
		} else {
			op1.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", op1);
	}

	/**
	 * Called by the abstract base class when the source operator is
	 * switched.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) { 
			convertOriginalToLocallROI();
			trimROIRectangle();

			opCrop.setSource(getSourcePlanarImage(), 0);
			opCrop.setParameter((float) localROIRectangle.x, 0); 
			opCrop.setParameter((float) localROIRectangle.y, 1);
			opCrop.setParameter((float) localROIRectangle.width, 2);
			opCrop.setParameter((float) localROIRectangle.height, 3); 
			opTranslate.setParameter(-(float) localROIRectangle.x, 0); 
			opTranslate.setParameter(-(float) localROIRectangle.y, 1);	

			try {
				outputCache = performOperation(false);
				opEnable.setSource(outputCache, 0);
			} catch (ImagingException e) {
				e.printStackTrace();
			}
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Called by the base class when the data changes on the source operator.
	 */
	protected void processSourceChange() throws ApplicationException {
		if (enabled) {

			// Before the new source is attached, the region shrinks to 1x1 at the origin and the
			// translation is zeroed. Size goes first, then position, so the crop region stays
			// within both the old and the new image while parameters change one at a time.
			opCrop.setParameter(1f, 2); 
			opCrop.setParameter(1f, 3);
			opCrop.setParameter(0f, 0); 
			opCrop.setParameter(0f, 1);
			opTranslate.setParameter(0f, 0); 
			opTranslate.setParameter(0f, 1);
			opCrop.setSource(getSourcePlanarImage(), 0);

			convertOriginalToLocallROI();
			trimROIRectangle();

			// Position is set before size, so the 1x1 region grows from its final origin.
			opCrop.setParameter((float) localROIRectangle.x, 0); 
			opCrop.setParameter((float) localROIRectangle.y, 1);
			opCrop.setParameter((float) localROIRectangle.width, 2);
			opCrop.setParameter((float) localROIRectangle.height, 3); 
			opTranslate.setParameter(-(float) localROIRectangle.x, 0); 
			opTranslate.setParameter(-(float) localROIRectangle.y, 1);	


			try {
				outputCache = performOperation(false);
				opEnable.setSource(outputCache, 0);
			} catch (ImagingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called by the base class when the enable state changes.
	 */
	protected void processEnableChange() throws ApplicationException {
		if (enabled) {
			// While disabled, source changes are not applied to the crop, so they are caught up
			// here before output is enabled.
			if (isSourceChanged()) {

				opCrop.setParameter(1f, 2); 
				opCrop.setParameter(1f, 3);
				opCrop.setParameter(0f, 0); 
				opCrop.setParameter(0f, 1);
				opTranslate.setParameter(0f, 0); 
				opTranslate.setParameter(0f, 1);
				opCrop.setSource(getSourcePlanarImage(), 0);
				convertOriginalToLocallROI();
				trimROIRectangle();

				opCrop.setParameter((float) localROIRectangle.x, 0); 
				opCrop.setParameter((float) localROIRectangle.y, 1);
				opCrop.setParameter((float) localROIRectangle.width, 2);
				opCrop.setParameter((float) localROIRectangle.height, 3); 
				opTranslate.setParameter(-(float) localROIRectangle.x, 0); 
				opTranslate.setParameter(-(float) localROIRectangle.y, 1);					
				try {
					outputCache = performOperation(false);
				} catch (ImagingException e) {
					e.printStackTrace();
				}
			}

			// Covers enabling when the cache was never built, as when initRenderedNode ran with
			// the treatment disabled.
			if (outputCache == null) {
				try {
					outputCache = performOperation(false);
				} catch (ImagingException e) {
					e.printStackTrace();
				} 
			} 
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Mandatory override for retrieving the localized label.
	 */
	@Override
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * Mandatory override for retrieving the localized tooltip.
	 */
	@Override
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Mandatory override for retrieving the GUI parameters.
	 */
	@Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		((DebuggerService)(Application.getUtilities().getModuleManager()).getModule("debugger")).logMessage("CropTreatment","getGuiParameterSet");
		return (GuiParameterSet)((GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters")).GUIParameterFactory("GuiParameterSet",myBundle.getString("control.set.label"),myBundle.getString("control.set.tooltip"),0,true);
	}
	
	/**
	 * Mandatory private command class for the implementation of the
	 * reset to defaults command.
	 *
	 */
	private class ResetCommand implements Command {

		Rectangle old;
		
		public ResetCommand() {			
		}
		
		/**
		 * Mandatory override. Perform the default execution. Also store
		 * data for undo/redo.
		 */
		@Override
		public void execute() throws ApplicationException {
			// Copied, because getROIRectangle hands back the live field.
			old = new Rectangle(getROIRectangle());
			resetToDefault(false);
		}

		/**
		 * Mandatory override. For undo commands.
		 */
		@Override
		public boolean canUndo() {
			return true;
		}

		/**
		 * Mandatory override. Also do our internal status update when undo'ing.
		 */
		@Override
		public void undo() throws ApplicationException {
			Rectangle old_undo = new Rectangle(old);
			old = new Rectangle(getROIRectangle());
			setROIRectangle(old_undo,true,false);
		}

		/**
		 * Mandatory override. Redo commands.
		 */
		@Override
		public boolean canRedo() {
			return true;
		}

		/**
		 * Mandatory override. Also re-do our internal status update.
		 */
		@Override
		public void redo() throws ApplicationException {
			// Redo resets again to the source size current at redo time.
			execute();
		}

		/**
		 * Mandatory override. Used for the tree.
		 */
		@Override
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
	
	/**
	 * Mandatory override for performing the reset of this treatment.
	 */
	public void resetToDefault(boolean useCommand) throws ApplicationException {
		if (!isLocked()) {
			if (useCommand) {
				myInvoker.invoke(new ResetCommand());
			} else {
				setROIRectangle(new Rectangle(0, 0,getSourcePlanarImage().getWidth(),getSourcePlanarImage().getHeight()),true, false);
			}
		}
	}

	/**
	 * Returns the ROI of this treatment.
	 */
	public Rectangle getROIRectangle() throws ApplicationException {
		// Returns the field itself. The next conversion replaces it with a new object, so holders
		// that need a stable value copy it.
		convertOriginalToLocallROI();
		return localROIRectangle;
	}
	
	/**
	 * Sets the ROI of this treatment.  If the edit flag is set to true, the change
	 * is being performed as a result of an edit operation, otherwise via the user interface.
	 * The notify flags is passed to processOperatorDataChanged in order to signal other
	 * operators about a data change.
	 */
	public void setROIRectangle(Rectangle rect, boolean fromEdit, boolean notifyOperators) throws ApplicationException {

		localROIRectangle = new Rectangle(rect);
		
		convertLocalToOriginalROI();
	
		updateRenderedGraph(notifyOperators);
	}
	
	/**
	 * Update the rendered graph with the current ROI settings.
	 */
	private void updateRenderedGraph(boolean notifyOperators) throws ApplicationException {

		// Before initRenderedNode has run there are no nodes to update, but the rectangles are
		// still stored.
		if (opEnable == null) return;
		
		setChanged(true);
	
		// First reset the crop and translate parameters
		opCrop.setParameter(1f, 2); 
		opCrop.setParameter(1f, 3);
		opCrop.setParameter(0f, 0); 
		opCrop.setParameter(0f, 1);
		opCrop.setSource(getSourcePlanarImage(), 0);
		opTranslate.setParameter(0f, 0); 
		opTranslate.setParameter(0f, 1);
		
		// Now set it back again
		convertOriginalToLocallROI();

		Rectangle ROISource = convertLocalToSourceResult(localROIRectangle);
		opCrop.setParameter((float) ROISource.x, 0); 
		opCrop.setParameter((float) ROISource.y, 1);
		opCrop.setParameter((float) ROISource.width, 2);
		opCrop.setParameter((float) ROISource.height, 3); 
		opTranslate.setParameter(-(float) ROISource.x, 0); 
		opTranslate.setParameter(-(float) ROISource.y, 1);	

		try {
			outputCache = performOperation(false);
			if (enabled) opEnable.setSource(outputCache, 0);
		} catch (ImagingException e) {
			e.printStackTrace();
		}
		
		processOperatorDataChanged(notifyOperators);
	}

	/**
	 * Mandatory override. You can perform extra functions for enabling/disabling
	 * the GUI here.
	 */
	protected void setGuiEnabled(boolean flag) throws ApplicationException {
	}

	/**
	 * Mandatory override for the edit mode processing.
	 */
	public RenderedOp getEditNode() throws ApplicationException {	
		if (isEditMode()) {
			convertOriginalToLocallROI();
			processOperatorEditDataChanged(false); 
		}
		// The source treatment's node is returned in every mode, so the edit view shows the image
		// before cropping.
		return getSourceTreatment().getRenderedNode();
	}

	/**
	 * Mandatory override for setting the new scale for the edit node.
	 */
	public void setEditNodeScale(float scale) throws ApplicationException {	
		editModeScale = scale;
		getSourceOperator().setOutputScale(editModeScale);
	}
	
	/**
	 * Mandatory override for returning the pre-scaled editing node width.
	 */
	public int getEditNodePreScaleWidth() throws ApplicationException {
		if (isEditMode()) { 
			return getSourceOperator().getEditNodePreScaleWidth();
		}
		// Outside edit mode the size is that of the cropped output.
		return  opEnable.getWidth(); 
	}
	
	/**
	 * Mandatory override for returning the pre-scaled editing node height.
	 */
	public int getEditNodePreScaleHeight() throws ApplicationException {
		if (isEditMode()) {
			return getSourceOperator().getEditNodePreScaleHeight();
		}
		return  opEnable.getHeight(); 
	}

	/**
	 * Mandatory override. ROI treatments use the edit rectangles,
	 * whereas other treatments just change the underlying data.
	 */
	public boolean usesEditRectangle() {
		return true;
	}

	/**
	 * Mandatory override. Returns the current edit rectangle.
	 */
	public Rectangle getEditRectangle() {
		Rectangle ROISource = null;
		try {
			convertOriginalToLocallROI();
			trimROIRectangle();   // Trims the rectangle to the source bounds
			ROISource = convertLocalToSourceResult(localROIRectangle);
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		// Null when a conversion throws.
		return ROISource;
	}
	
	/**
	 * Mandatory override. Sets the edit rectangle.
	 */
	public void setEditRectangle(Rectangle rect, boolean editing) {

		try {
			editRectangle = convertSourceResultToLocal(rect);
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		// The first call of a drag records the rectangle from before the drag. Further calls with
		// editing true leave it alone.
		if (startDataChange || startRectangle == null) startRectangle = new Rectangle(localROIRectangle);	
		// The final call (editing false) records the whole drag as one undoable command and
		// re-arms the capture for the next drag.
		if (!editing) {
			myInvoker.invoke(new ROIEditCommand());
			startDataChange = true;
		} else if (startDataChange) {
			startDataChange = false;
		}
	}

	/**
	 * Mandatory override. Returns the localized label for the edit rectangle.
	 */
	public String getEditRectangleLocalizedLabel() {
		return new String("");
	}

	/**
	 * Trims the ROI rectangle to the current source bounds.
	 */
	private void trimROIRectangle() throws ApplicationException {
		int width = getSourcePlanarImage().getWidth();
		int height = getSourcePlanarImage().getHeight();
		
		// Each axis follows these rules, x first and y the same way. A region wholly outside the
		// image becomes the full span, and one running past the far edge is cut there. Example for
		// width 640: (600, w100) becomes w40, and (700, w20) becomes (0, w640).
		if ((localROIRectangle.x + localROIRectangle.width <= 0) || (localROIRectangle.x >= width)) {
			localROIRectangle.x = 0;
			localROIRectangle.width = width;
		}
		if (localROIRectangle.x + localROIRectangle.width > width) {
			localROIRectangle.width = width-localROIRectangle.x;
		}
		// Reached when the width is zero or negative but the origin is inside. Example for width
		// 640: (5, w0) becomes (639, w1), the last column.
		if (localROIRectangle.width < 1) {
			localROIRectangle.width = 1;
			localROIRectangle.x = width-localROIRectangle.width;
		}
		// A negative origin moves to 0 and the width shrinks by the same amount. Example: (-10,
		// w50) becomes (0, w40).
		if (localROIRectangle.x < 0) {
			localROIRectangle.width = localROIRectangle.width + localROIRectangle.x;
			localROIRectangle.x = 0;
		}
		if ((localROIRectangle.y + localROIRectangle.height <= 0) || (localROIRectangle.y >= height)) {
			localROIRectangle.y = 0;
			localROIRectangle.height = height;
		}
		if (localROIRectangle.y + localROIRectangle.height > height) {
			localROIRectangle.height = height-localROIRectangle.y;
		}
		if (localROIRectangle.height < 1) {
			localROIRectangle.height = 1;
			localROIRectangle.y = height-localROIRectangle.height;
		}
		if (localROIRectangle.y < 0) {
			localROIRectangle.height = localROIRectangle.height + localROIRectangle.y;
			localROIRectangle.y = 0;
		}
	}
	
	/**
	 * Converts the ROI rectangle to the original image bounds.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException {
		
		Point sPt1 = new Point(localROIRectangle.x,localROIRectangle.y);
		// Both corners are converted, not just the origin, so any scaling in the source chain
		// applies to the extent too.
		Point sPt2 = new Point(sPt1.x+localROIRectangle.width,sPt1.y+localROIRectangle.height);
		
		Point rPt1 = getSourceTreatment().convertToOriginal(sPt1);
		Point rPt2 = getSourceTreatment().convertToOriginal(sPt2);

		roiRectangle = new Rectangle(rPt1.x, rPt1.y, rPt2.x-rPt1.x, rPt2.y-rPt1.y);
	}
	
	/**
	 * Converts the original image bounds to the local ROI rectangle.
	 */
	private void convertOriginalToLocallROI() throws ApplicationException {
		
		Point sPt1 = new Point(roiRectangle.x,roiRectangle.y);
		Point sPt2 = new Point(sPt1.x+roiRectangle.width,sPt1.y+roiRectangle.height);
		
		Point rPt1 = getSourceTreatment().convertFromOriginal(sPt1);
		Point rPt2 = getSourceTreatment().convertFromOriginal(sPt2);

		Rectangle rect = new Rectangle();
		
		// min and abs keep the size non-negative even if the conversion swaps the corners.
		rect.x = Math.min(rPt1.x, rPt2.x);
		rect.y = Math.min(rPt1.y, rPt2.y);
		rect.width = Math.abs(rPt2.x-rPt1.x);
		rect.height = Math.abs(rPt2.y-rPt1.y);
		
		localROIRectangle = rect;
	}
	
	/**
	 * Mandatory override. Converts this treatment's input point to the resulting point.
	 */
	public Point convertToOutput(Point input) throws ApplicationException {
		Point output = input;
		if (enabled) {
			// Subtracts the crop origin, matching the translate node, and the base class
			// conversion runs afterwards. Example: with ROI origin (10,20), input (15,25) becomes
			// (5,5).
			int x = input.x - localROIRectangle.x;
			int y = input.y - localROIRectangle.y;
			output = new Point(x,y);
		}
		return super.convertToOutput(output);
	}
	
	/**
	 * Mandatory override. Converts this treatment's result point to the original input point.
	 */
	public Point convertToInput(Point output) throws ApplicationException {
		// The inverse runs in reverse order: base class first, then the crop origin is added back.
		Point input = super.convertToInput(output);
		if (enabled) { 
			int x = input.x + localROIRectangle.x;
			int y = input.y + localROIRectangle.y;
			input = new Point(x,y);
		}
		return new Point(input);
	}
	
	/**
	 * Copies the settings of this treatment.
	 */
	public void copySettings(Operator copy) throws ApplicationException {
		// Reads from the given operator into this one. The rectangles are copied, not shared.
		super.copySettings(copy);
		if (copy instanceof CropTreatment) {
			CropTreatment cropCopy = (CropTreatment)copy;
			localROIRectangle = new Rectangle(cropCopy.localROIRectangle);
			roiRectangle = new Rectangle(cropCopy.roiRectangle);
		}
	}
	
	/**
	 * Mandatory override for the treatment states tree.
	 */
	public String getIconName() throws ApplicationException {
		return "crop_operator.png";
	}

	/**
	 * Mandatory initialization method for the ROI treatments
	 */
	public void initData(Rectangle rect) {
		// Once the node is built, roiRectangle is derived from the given rectangle as well.
		localROIRectangle = new Rectangle(rect);  
		if (opEnable != null) {
			try {
				convertLocalToOriginalROI();
			} catch (ApplicationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Mandatory override. Returns the auxiliary GUI panel. For this treatment, an empty
	 * panel is returned.
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel panel = new JPanel();
		panel.setBackground(Color.GRAY);
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		// GUI Parameter Set
		GuiParameterSet pSet = (GuiParameterSet)((GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters")).GUIParameterFactory("GuiParameterSet",myBundle.getString("control.set.label"),myBundle.getString("control.set.tooltip"),0,true);
		setGuiEnabled(isGuiEnabled());	
		return panel;
	}

	/**
	 * Mandatory private command class for the implementation of the
	 * ROI edit command.
	 *
	 */
	private class ROIEditCommand implements Command {

		Rectangle old;

		/**
		 * Mandatory override. Perform the default execution. Also store
		 * data for undo/redo.
		 */
		@Override
		public void execute() throws ApplicationException {
			// Undo returns to the rectangle from before the drag.
			old = new Rectangle(startRectangle);  
			setROIRectangle(editRectangle,true, false);
		}

		/**
		 * Mandatory override. For undo commands.
		 */
		@Override
		public boolean canUndo() {
			return true;
		}

		/**
		 * Mandatory override. Also do our internal status update when undo'ing.
		 */
		@Override
		public void undo() throws ApplicationException {
			// Undo swaps the stored and current rectangles, so applying it twice gets back to
			// where it began.
			Rectangle old_undo = new Rectangle(old);
			old = new Rectangle(getROIRectangle());
			setROIRectangle(old_undo, true,false);
		}

		/**
		 * Mandatory override. Redo commands.
		 */
		@Override
		public boolean canRedo() {
			return true;
		}

		/**
		 * Mandatory override. Also re-do our internal status update.
		 */
		@Override
		public void redo() throws ApplicationException {
			// Since undo is a swap, calling it again restores the edited rectangle.
			undo();
		}

		/**
		 * Mandatory override. Used for the tree.
		 */
		@Override
		public String getName() {
			return myBundle.getString("roi.edit.command.name");
		}
	}

}
