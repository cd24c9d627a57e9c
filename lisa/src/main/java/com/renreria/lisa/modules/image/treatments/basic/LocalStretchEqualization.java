package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The class divides the source image into a grid of overlapping tiles and
 * stretches each tile using its own histogram. It tries to make sure the entire
 * range of output pixel values are used, by clipping off the bins in the
 * histogram that fall below a threshold. The tiles are blended together across
 * the overlap regions.
 */
public class LocalStretchEqualization extends Treatment
	implements 
		GuiParameterChangeListener,
		Serializable
{
	/**
	 * The controls are transient and exist only after getGuiParameterSet or getAuxiliaryPanel has
	 * run, so every use of them checks for null.
	 */
	private transient GuiParameterSlider thresholdSlider = null;
	private transient GuiParameterSlider normSlider = null;
	private transient GuiParameterSlider regionSlider = null;
	private transient GuiParameterSlider overlapPercentSlider = null;
	private transient GuiParameterSlider blendSlider = null;
	private transient GuiParameterSlider blendGammaSlider = null;		
	private transient GuiParameterBoolean outlineEnableCheckBox = null;
	private transient GuiParameterLabel readOnlyLabel = null;	
	/**
	 * The start values hold each parameter as it was when a drag began. The matching command
	 * stores one as its undo value.
	 */
	private transient double startThreshold = 0;
	private transient int startRegions = 0;	
	private transient double startNorm = 0.1;	
	private transient double startOverlapPercent = 0;	
	private transient double startBlend = 0;
	private transient double startBlendGamma = 0.1;		
	private transient boolean startOutlineEnable = false;			
	/**
	 * This flag is shared by all sliders, the checkbox and the edit rectangle. It is true between
	 * edits and false while a drag is in progress.
	 */
	private transient boolean startDataChange = true;
	private transient Rectangle localHistogramROI = null;
	private int localHistogramROIWidth = 100;
	private transient Histogram	sourceHistogram = null;
	private transient RenderedOp opSourceHistogram = null;
	private transient RenderedOp opMatchCFD = null;
	
	/**
	 * roiRectangle is in original-image coordinates and is persisted. localROIRectangle is the
	 * same area in the source treatment's current coordinates and is recomputed from it.
	 */
	private Rectangle roiRectangle = null;
	private Rectangle localROIRectangle = null;	
	/**
	 * The threshold is a percentage of a tile's smoothed peak bin. Bins below it are cut from both
	 * ends of the histogram.
	 */
	private double threshold = 1.5;
	/**
	 * Tiles per side; the grid is regions × regions.
	 */
	private int regions = 4;	
	/**
	 * This is the exponent of the corner distance used in overlap corners. The slider allows 1 to
	 * 3.
	 */
	private double norm = 2.3;	
	/**
	 * The overlap width as a percentage of the larger tile side. At 0 no pixel is blended
	 * and the tiles simply abut.
	 */
	private double overlapPercent = 40.0;	
	/**
	 * The value of the blend curve at the middle of an overlap. The slider limits it to 0.3–0.7.
	 */
	private double blend = 0.5;
	private double blendGamma = 1.0;
	
	private transient boolean outlineEnable = false;
	private transient Rectangle startRectangle;
		
	public static final int GRAPH_WIDTH = 256;	 
	public static final int GRAPH_HEIGHT = 256;  

	private transient JPanel				auxPanel = null;
	private transient int					sourceHistogramBins = 256;
	private transient HistogramGenerator 	histGenerator = null;
	private transient HistogramGenerator.HistogramWrapper 		histWrapper = null;	
	/**
	 * These are written only by makeBlendFunction and read only by blendFunction.
	 */
	private transient double blendCoef4 = 0;
	private transient double blendCoef3 = 0;
	private transient double blendCoef2 = 0;	
	
	/**
	 * Initialize the operator.
	 */
	protected void initRenderedNode() throws ApplicationException
	{
		// make a default ROI as big as the image
		if (roiRectangle == null)
		{
			// Without a stored ROI, the default covers the whole source and is also recorded in
			// original coordinates.
			localROIRectangle = new Rectangle(0, 0, getSourcePlanarImage().getWidth(), 
				getSourcePlanarImage().getHeight());
			roiRectangle = new Rectangle();
			convertLocalToOriginalROI();			
		}
		else
		{
			// The stored ROI is mapped into the current source coordinates, clipped to the image,
			// and written back so both frames agree.
			convertOriginalToLocallROI();
			trimROIRectangle();
			convertLocalToOriginalROI();
		}
		ParameterBlock paramBlock = new ParameterBlock();		
		if (isEnabled())
		{
			update();
			paramBlock.addSource(outputCache);
		}
		else
			paramBlock.addSource(getSourceRenderedOp());	
		// The "null" op passes its source through unchanged. Later code only swaps its source
		// between outputCache and the input, without rebuilding the graph.
		opEnable = JAI.create("null", paramBlock);
	}
	
	/**
	 * Recreate the graph when the source switches between real data and the
	 * previous treatment.
	 */
	protected void processSourceSwitch() throws ApplicationException
	{
		if (isEnabled())
		{
			// The source's scale may have changed, so the persisted ROI is remapped before
			// recomputing.
			convertOriginalToLocallROI();
			trimROIRectangle();
			update();			
			if (isEditMode())
				updateHistogramPlot();
			opEnable.setSource(outputCache, 0);
		}
		else
			opEnable.setSource(getSourceRenderedOp(), 0);
	}
	
	/**
	 * Recreate the graph when the source data changes
	 */
	protected void processSourceChange() throws ApplicationException
	{
		if (isEnabled())
		{
			convertOriginalToLocallROI();
			trimROIRectangle();			
			update();
			if (isEditMode())
				updateHistogramPlot();
			opEnable.setSource(outputCache, 0);
		}
	}

	/**
	 * Process the enabling and disabling of the operation. 
	 */
	protected void processEnableChange() throws ApplicationException
	{		
		if (isEnabled())
		{
   			// The output is recomputed only if the source changed while disabled. Otherwise the
   			// existing outputCache is reused.
   			if (isSourceChanged())
			{
   				convertOriginalToLocallROI();
				trimROIRectangle();				
				update();
				if (isEditMode())				
					updateHistogramPlot();			
			}	
   			
			if (outputCache == null)
				update();
			opEnable.setSource(outputCache, 0);
		}
		else
			opEnable.setSource(getSourceRenderedOp(), 0);
	}

	/** 
	 * Get the localized label for use in GUI elements.
	 * 
	 * @return String - localized label
	 */
	public String getLocalizedLabel()
	{
		return myBundle.getString("localized.label");
	}
	
	/**
	 * Get localized tooltip for use in GUI elements.
	 * 
	 * @return String - localized tooltip
	 */
	public String getLocalizedTooltip()
	{
		return myBundle.getString("localized.tooltip");
	}
	
	/**
	 * Gets the icon name used in both menu item list and splash screen progress
	 * of available operators. 
	 * 
	 * @return String - icon name
	 */
	public String getIconName() throws ApplicationException
	{
		return "fade_in_48.png";
	}
	
	/**
	 * Get the Gui parameter set to use for manipulating parameters.
	 * 
	 * @return GuiParameterSet - A set of Gui Parameters
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException
	{
		// get the gui elements for threshold, make a group and add them to it
		GuiParameterService guiParameterService = (GuiParameterService)
			Application.getUtilities().getModuleManager().
			getModule("parameters");				
		
		GuiParameterSet guiParameterSet = (GuiParameterSet)
			guiParameterService.
			GUIParameterFactory(
			"GuiParameterSet",
			myBundle.
			getString("control.set.label"),  
			myBundle.
			getString("control.set.tooltip"),
			0,
			true);
		
		// In read-only mode only a label is built. The sliders stay null, and the setters then
		// update the label instead.
		if (readOnly)
		{
			readOnlyLabel = (GuiParameterLabel)guiParameterService.
			GUIParameterFactory(
			"GuiParameterLabel",
			myBundle.getString("read.only.label"),  
			myBundle.getString("read.only.tooltip"),
			0,false);  			
			readOnlyLabel.setText(
					myBundle.getString("read.only.threshold.value") +
					Double.toString(threshold)); 
			guiParameterSet.add(readOnlyLabel);			
		}
		else
		{
			thresholdSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.threshold.label"),  
			myBundle.
			getString("control.threshold.tooltip"),
			-1,false);				
			thresholdSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			thresholdSlider.setMinValue(0.0);
			thresholdSlider.setMaxValue(20.0);
			thresholdSlider.setIncrementCount(100); 		
			thresholdSlider.setTickCount(5);		
			thresholdSlider.setLabelCount(5); 
			thresholdSlider.setInitialValue(threshold);	
			thresholdSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(thresholdSlider);
				
			regionSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.regions.label"),  
			myBundle.
			getString("control.regions.tooltip"),
			-1,false);				
			regionSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			regionSlider.setMinValue(2);
			regionSlider.setMaxValue(10);
			regionSlider.setIncrement(1); 		
			regionSlider.setTickSpacing(1);		
			regionSlider.setLabelCount(9); 
			regionSlider.setInitialValue(regions);	
			regionSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(regionSlider);			
			
			normSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.norm.label"),  
			myBundle.
			getString("control.norm.tooltip"),
			-1,false);				
			normSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			normSlider.setMinValue(1.0);
			normSlider.setMaxValue(3.0);
			normSlider.setIncrementCount(100); 		
			normSlider.setTickCount(5);		
			normSlider.setLabelCount(5); 
			normSlider.setInitialValue(norm);	
			normSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(normSlider);			
			
			overlapPercentSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.overlap.label"),  
			myBundle.
			getString("control.overlap.tooltip"),
			-1,false);				
			overlapPercentSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			overlapPercentSlider.setMinValue(0.0);
			overlapPercentSlider.setMaxValue(50.0);
			overlapPercentSlider.setIncrementCount(50); 		
			overlapPercentSlider.setTickCount(5);		
			overlapPercentSlider.setLabelCount(5); 
			overlapPercentSlider.setInitialValue(overlapPercent);	
			overlapPercentSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(overlapPercentSlider);			
			
			blendSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.blend.label"),  
			myBundle.
			getString("control.blend.tooltip"),
			-1,false);				
			blendSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			blendSlider.setMinValue(0.3);
			blendSlider.setMaxValue(0.7);
			blendSlider.setIncrementCount(40); 		
			blendSlider.setTickCount(5);		
			blendSlider.setLabelCount(5); 
			blendSlider.setInitialValue(blend);	
			blendSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(blendSlider);			
			
			blendGammaSlider = (GuiParameterSlider)guiParameterService.
			GUIParameterFactory(
			"GuiParameterSlider",
			myBundle.
			getString("control.blendGamma.label"),  
			myBundle.
			getString("control.blendGamma.tooltip"),
			-1,false);	
			blendGammaSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);			
			blendGammaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			blendGammaSlider.setMinValue(0.1);
			blendGammaSlider.setMaxValue(10.0);
			blendGammaSlider.setIncrementCount(100); 		
			blendGammaSlider.setTickCount(5);		
			blendGammaSlider.setLabelCount(5); 
			blendGammaSlider.setInitialValue(blendGamma);	
			blendGammaSlider.addGUIParameterChangeListener(this);
			guiParameterSet.add(blendGammaSlider);			
			
			setGuiEnabled(isGuiEnabled());
		}
		return guiParameterSet;
	}
								
	/**
	 * Allow/Disallow GUI controls to be done.
	 * 
	 * @param enabled Set to true for allowing updates.
	 */
	protected void setGuiEnabled(boolean enabled) 
		throws ApplicationException
	{
		if (thresholdSlider != null)
			thresholdSlider.setEnabled(isGuiEnabled());
		if (regionSlider != null)
			regionSlider.setEnabled(isGuiEnabled());
		if (normSlider != null)
			normSlider.setEnabled(isGuiEnabled());
		if (overlapPercentSlider != null)
			overlapPercentSlider.setEnabled(isGuiEnabled());
		if (blendSlider != null)
			blendSlider.setEnabled(isGuiEnabled());
		if (blendGammaSlider != null)
			blendGammaSlider.setEnabled(isGuiEnabled());		
		if (outlineEnableCheckBox != null)
			outlineEnableCheckBox.setEnabled(isGuiEnabled());			
	}
	
	/**
	 * Get the operator producing the image for the edit window. 
	 * 
	 * @return RenderedOp - the result of the operation
	 */
	public RenderedOp getEditNode() throws ApplicationException
	{
		return getRenderedNode();
	}

	/**
	 * Set the scale of the edit node.
	 */
	public void setEditNodeScale(float editModeScale)
		throws ApplicationException
	{
		this.editModeScale = editModeScale;
		setOutputScale(editModeScale);
	}
	
	/**
	 * Get pre-scaled width of the edit node. 
	 * 
	 * @return int - the node's pre-scaled width
	 */
	public int getEditNodePreScaleWidth() throws ApplicationException
	{
		return opEnable.getWidth();
	}
	
	/**
	 * Get pre-scaled height of the edit node. 
	 * 
	 * @return int - the node's pre-scaled height
	 */
	public int getEditNodePreScaleHeight() throws ApplicationException
	{
		return opEnable.getHeight();
	}	
	
	/**
	 * Use an undoable command to reset to the default value.
	 */	
	public void resetToDefault(boolean undoable) throws ApplicationException
	{
		if (!isLocked())
		{
			if (undoable)
				myInvoker.invoke(new ResetCommand());
			else
			{
				setThreshold(1.5, true, false);	
				setROIRectangle(new Rectangle(0, 0, getSourcePlanarImage().getWidth(), 
					getSourcePlanarImage().getHeight()), true, false);	
			}				
		}
	}							
		
	/**
	 * Set the gui flag to begin editing the value.
	 */
	public void dataChanged(GuiParameterData data_, boolean duringScroll_) 
		throws ApplicationException
	{
		// A drag sends events with duringScroll_ true. The first event saves the starting value.
		// The release event runs an undoable command that applies the slider's value and re-arms
		// the flag. Intermediate events change nothing.
		if (data_ == thresholdSlider)
		{
			if (startDataChange) 
				startThreshold = threshold;
			if (!duringScroll_)
			{
				myInvoker.invoke(new ThresholdCommand());	
				startDataChange  = true;
			}
			else if (startDataChange)
				startDataChange  = false;
		}
		else if (data_ == regionSlider)
		{
			if (startDataChange) 
				startRegions = regions;
			if (!duringScroll_)
			{
				myInvoker.invoke(new RegionsCommand());	
				startDataChange  = true;
			}	
			else if (startDataChange)
				startDataChange  = false;
		}	
		else if (data_ == normSlider)
		{
			if (startDataChange) 
				startNorm = norm;
			if (!duringScroll_)
			{
				myInvoker.invoke(new NormCommand());	
				startDataChange  = true;
			}
			else if (startDataChange)		
				startDataChange  = false;
		}	
		else if (data_ == overlapPercentSlider)
		{
			if (startDataChange) 
				startOverlapPercent = overlapPercent;
			if (!duringScroll_)
			{
				myInvoker.invoke(new OverlapCommand());	
				startDataChange  = true;
			}
			else if (startDataChange)
				startDataChange  = false;
		}
		else if (data_ == blendSlider)
		{
			if (startDataChange) 
				startBlend = blend;
			if (!duringScroll_)
			{
				myInvoker.invoke(new BlendCommand());	
				startDataChange  = true;
			}	
			else if (startDataChange)
				startDataChange  = false;
		}		
		else if (data_ == blendGammaSlider)
		{
			if (startDataChange) 
				startBlendGamma = blendGamma;
			if (!duringScroll_)
			{
				myInvoker.invoke(new BlendGammaCommand());	
				startDataChange  = true;
			}	
			else if (startDataChange)
				startDataChange  = false;
		}	
		else if (data_ == outlineEnableCheckBox)
		{
			if (startDataChange) 
				startOutlineEnable = outlineEnable;
			if (!duringScroll_)
			{
				myInvoker.invoke(new OutlineEnableCommand());	
				startDataChange  = true;
			}	
			else if (startDataChange)
				startDataChange  = false;
		}		
	}
	
	/**
	 * Get the threshold
	 */
	public double getThreshold()
	{
		return threshold;
	}

	/** 
	 * Set the threshold.
	 */	
	public void setThreshold(double threshold_, boolean updateControl_, 
		boolean skipUpdate_)
		throws ApplicationException
	{
		threshold = threshold_;
		// The output is rebuilt before the control is updated, so the control always shows a value
		// that has already been applied.
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (thresholdSlider != null)
				thresholdSlider.setValue(threshold, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.threshold.value") +
					Double.toString(threshold)); 
		}
	}
	
	/**
	 * Get the regions
	 */
	public int getRegions()
	{
		return regions;
	}

	/** 
	 * Set the regions.
	 */	
	public void setRegions(int regions_, boolean updateControl_, boolean skipUpdate_)
		throws ApplicationException
	{
		regions = regions_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (regionSlider != null)
				regionSlider.setValue(regions, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.regions.value") +
					Double.toString(regions)); 			
		}
	}		
	
	/**
	 * Get the norm
	 */
	public double getNorm()
	{
		return norm;
	}

	/** 
	 * Set the norm.
	 */	
	public void setNorm(double norm_, boolean updateControl_, boolean skipUpdate_)
		throws ApplicationException
	{
		norm = norm_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (normSlider != null)
				normSlider.setValue(norm, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.norm.value") +
					Double.toString(norm)); 			
		}
	}		

	
	/**
	 * Get the overlap
	 */
	public double getOverlapPercent()
	{
		return overlapPercent;
	}

	/** 
	 * Set the overlap.
	 */	
	public void setOverlapPercent(double overlapPercent_, boolean updateControl_, boolean skipUpdate_)
		throws ApplicationException
	{
		overlapPercent = overlapPercent_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (overlapPercentSlider != null)
				overlapPercentSlider.setValue(overlapPercent, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.overlap.value") +
					Double.toString(overlapPercent)); 			
		}
	}		
		
	/**
	 * Get the blend
	 */
	public double getBlend()
	{
		return blend;
	}

	/** 
	 * Set the blend.
	 */	
	public void setBlend(double blend_, boolean updateControl_, 
		boolean skipUpdate_)
		throws ApplicationException
	{
		blend = blend_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (blendSlider != null)
				blendSlider.setValue(blend, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.blend.value") +
					Double.toString(blend)); 			
		}
	}
	
	/**
	 * Get the blendGamma
	 */
	public double getBlendGamma()
	{
		return blendGamma;
	}

	/** 
	 * Set the blendGamma.
	 */	
	public void setBlendGamma(double blendGamma_, boolean updateControl_, boolean skipUpdate_)
		throws ApplicationException
	{
		blendGamma = blendGamma_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (blendGammaSlider != null)
				blendGammaSlider.setValue(blendGamma, false, false);
			if (readOnlyLabel != null)
				readOnlyLabel.setText(
					myBundle.getString("read.only.blendGamma.value") +
					Double.toString(blendGamma)); 			
		}
	}	
	
	/**
	 * Get OutlineEnable
	 */
	public boolean getOutlineEnable()
	{
		return outlineEnable;
	}

	/** 
	 * Set the OutlineEnable.
	 */	
	public void setOutlineEnable(boolean outlineEnable_, boolean updateControl_, boolean skipUpdate_)
		throws ApplicationException
	{
		outlineEnable = outlineEnable_;
		updateRenderedGraph(skipUpdate_);
		if (updateControl_)
		{
			if (outlineEnableCheckBox != null) 	
				outlineEnableCheckBox.setValue(outlineEnable, false, false);	
		}
	}


	/**
	 * Get the ROI rectangle.
	 */
	public Rectangle getROIRectangle() throws ApplicationException
	{
		convertOriginalToLocallROI();
		return localROIRectangle;
	}

	/**
	 * Set the ROI rectangle.
	 */
	public void setROIRectangle
	(
		Rectangle rectangle_,
		boolean updateControl_,
		boolean skipUpdate_
	)
		throws ApplicationException
	{
		// A copy is stored so later changes to the caller's rectangle do not move the ROI.
		localROIRectangle =  new Rectangle(rectangle_);
		convertLocalToOriginalROI();		
		updateRenderedGraph(skipUpdate_);
	}
	
	/**
	 * Use rectangle editing
	 */
	public boolean usesEditRectangle()
	{
		return true;
	}
	
	/** 
	 * Get the edit rectangle.
	 */
	public Rectangle getEditRectangle()
	{
		return localROIRectangle;
	}

	/** 
	 * Set the edit rectangle.
	 */
	public void setEditRectangle(Rectangle rectangle_, boolean duringScroll_)
	{
		// Same drag pattern as dataChanged: the first call records the ROI from before the edit in
		// startRectangle, and the release applies editRectangle through an undoable command.
		editRectangle = new Rectangle(rectangle_);
		
		if (startDataChange)
			startRectangle = new Rectangle(localROIRectangle);
				
		if (!duringScroll_)
		{
			myInvoker.invoke(new ROIEditCommand());
			startDataChange = true;
		}
		else if (startDataChange)
			startDataChange = false;
	}	
	
	/** 
	 * Return the localized edit rectangle label.
	 */
	public String getEditRectangleLocalizedLabel()
	{
	   return "";
	}
	
	/**
	 * Trims the ROI rectangles to fit within the image.
	 */
	private void trimROIRectangle() throws ApplicationException
	{
		// A ROI lying entirely left of or beyond the image falls back to the full width.
		if ((localROIRectangle.x + localROIRectangle.width) <= 0 ||
				localROIRectangle.x >= getSourcePlanarImage().getWidth())
		{
			localROIRectangle.x = 0;		
			localROIRectangle.width = getSourcePlanarImage().getWidth();  
		}
		if ((localROIRectangle.x + localROIRectangle.width) > 
				getSourcePlanarImage().getWidth())
			localROIRectangle.width = getSourcePlanarImage().getWidth() -
				localROIRectangle.x;
		
		// A width below 1 becomes a single column at the right edge.
		if (localROIRectangle.width < 1)
		{
			localROIRectangle.width = 1;
			localROIRectangle.x = getSourcePlanarImage().getWidth() -
				localROIRectangle.width;
		}
		// Part of the ROI left of 0 is cut off. For example, x = -20 with width 100 becomes x = 0
		// with width 80.
		if (localROIRectangle.x < 0)
		{
			localROIRectangle.width += localROIRectangle.x;
			localROIRectangle.x = 0;		
		}		
		if ((localROIRectangle.y + localROIRectangle.height) <= 0 ||
				localROIRectangle.y >= getSourcePlanarImage().getHeight())
		{
			localROIRectangle.y = 0;		
			localROIRectangle.height = getSourcePlanarImage().getHeight();  
		}
		if ((localROIRectangle.y + localROIRectangle.height) > 
				getSourcePlanarImage().getHeight())
			localROIRectangle.height = getSourcePlanarImage().getHeight() -
				localROIRectangle.y;
		if (localROIRectangle.height < 1)
		{
			localROIRectangle.height = 1;
			localROIRectangle.y = getSourcePlanarImage().getHeight() -
				localROIRectangle.height;
		}
		if (localROIRectangle.y < 0)
		{
			localROIRectangle.height += localROIRectangle.y;
			localROIRectangle.y = 0;		
		}
	}
	
	/**
	 * Converts the local (yet to be scaled) region of interest back into
	 * the original data image for random access.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException
	{
		// convert the local point to one in the original image
		Point ptLocal = new Point(localROIRectangle.x, localROIRectangle.y);
		Point ptLocalExtra = new Point(ptLocal.x + localROIRectangle.width, 
			ptLocal.y + localROIRectangle.height);
		Point ptOrig = getSourceTreatment().convertToOriginal(ptLocal);
		Point ptOrigExtra = getSourceTreatment().convertToOriginal(ptLocalExtra);
		// The size comes from the mapped opposite corners, not from mapping the width.
		roiRectangle = new Rectangle(ptOrig.x, ptOrig.y, 
			ptOrigExtra.x - ptOrig.x,
			ptOrigExtra.y - ptOrig.y);
	}
	
	/**
	 * Converts from the original region of interest to one that matches
	 * the scaled data of the source treatment.
	 */
	private void convertOriginalToLocallROI() throws ApplicationException
	{
		// convert the original point to one in the local image
		Point ptOriginal = new Point(roiRectangle.x, roiRectangle.y);
		Point ptOriginalExtra = new Point(ptOriginal.x + roiRectangle.width, 
			ptOriginal.y + roiRectangle.height);
		Point ptLocal = getSourceTreatment().convertFromOriginal(ptOriginal);
		Point ptLocalExtra = getSourceTreatment().convertFromOriginal(ptOriginalExtra);
		
		Rectangle rectangleTmp = new Rectangle();
		// min and abs keep the width and height positive even if the mapping reverses an axis.
		rectangleTmp.x=Math.min(ptLocal.x, ptLocalExtra.x);
		rectangleTmp.y=Math.min(ptLocal.y, ptLocalExtra.y);
		rectangleTmp.width=Math.abs(ptLocalExtra.x-ptLocal.x);
		rectangleTmp.height=Math.abs(ptLocalExtra.y-ptLocal.y);
		
		localROIRectangle = rectangleTmp;
	}	
	
	/**
	 * Updates the output and the histogram plot after a change in ROI or GUI parameters.
	 */
	private void updateRenderedGraph(boolean skipUpdate_) 
		throws ApplicationException
	{	
		// The treatment is marked changed even when the recompute is skipped.
		setChanged(true);		
		if (!skipUpdate_)
		{		
			update();
			// update() replaced outputCache, so opEnable must be pointed at the new image.
			if (isEnabled())
				opEnable.setSource(outputCache, 0);
			// The ROI is clipped before plotting, so the histogram ROI stays inside the image.
			trimROIRectangle();
			updateHistogramPlot();
		}
		processOperatorDataChanged(skipUpdate_);
	}
	
	public JPanel getAuxiliaryPanel() throws ApplicationException
	{
		auxPanel = new JPanel();
		
	    auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
	    auxPanel.setBackground(Color.GRAY);
		// The checkbox is created once and reused across panel rebuilds, so its listener is
		// registered only once.
		if (outlineEnableCheckBox == null)
		{
			outlineEnableCheckBox = (GuiParameterBoolean)((GuiParameterService)
			Application.getUtilities().getModuleManager().
			getModule("parameters")).
			GUIParameterFactory(
			"GuiParameterBoolean",
			myBundle.
			getString("display.regions"),  
			myBundle.
			getString("display.regions.tooltip"),
			10,true);		
			outlineEnableCheckBox.setInitialValue(outlineEnable);
			outlineEnableCheckBox.addGUIParameterChangeListener(this);		
		
		}
		JPanel outlineEnablePanel = ((GuiParameter)outlineEnableCheckBox).getJPanel();
		auxPanel.add(outlineEnablePanel);
		histGenerator = new HistogramGenerator();
		
		if (getSourcePlanarImage() == null)
		{
			throw new ApplicationException("Error 156: Source for histogram treatment is null.");	
		}
		
		histGenerator.setSource(getRenderedNode().createInstance());
		histGenerator.setROI(new ROIShape(localROIRectangle));
		histWrapper = histGenerator.generateWrapper(GRAPH_WIDTH, GRAPH_HEIGHT);
		auxPanel.add(histWrapper, "Center");
		return auxPanel;
	}
	
	private void updateHistogramPlot()
	{
		// Until getAuxiliaryPanel has built the plot, there is nothing to refresh.
		if (histWrapper == null || histGenerator == null)
		{
			return;
		}
		try 
		{
			// The histogram is taken from the current output of opEnable, limited to the ROI.
			histGenerator.setSource(opEnable.createInstance());
			histGenerator.setROI(new ROIShape(localROIRectangle));
			histWrapper.updateImage(histGenerator);
			auxPanel.repaint();
		}
		catch (ApplicationException e)
		{
			// A failure here shuts the application down.
			Application.getInstance().requestApplicationShutdown(e);			
		}		
	}

	private void update() throws ApplicationException
	{		
		getGuiService().setGuiWait(true);
		try
		{
				
		getDebugger().logMessage(this, "update was called");
		
		int width = getSourcePlanarImage().getWidth();
		int height = getSourcePlanarImage().getHeight();
		
		int colorBands = 
			getSourcePlanarImage().getColorModel().getColorSpace().getNumComponents();					
		int[] bitsPerSample =
			getSourcePlanarImage().getColorModel().getComponentSize();
		
		double[] maxRange = new double[colorBands];
		double[] lowHistRange = new double[colorBands];
		double[] highHistRange = new double[colorBands];
		int[] histNumBins = new int[colorBands];
		
		for (int band = 0; band < colorBands; band++)
		{
			maxRange[band] = (Math.pow(2, 
				getSourcePlanarImage().getColorModel().getComponentSize(band)));
			// Only values from 8 up to two below the maximum (254 for 8-bit) are counted. The 256
			// bins span that range regardless of bit depth.
			lowHistRange[band] = 8;
			highHistRange[band] = maxRange[band] - 2;       
			histNumBins[band] = sourceHistogramBins;
		}	
		
		// Integer division, so the grid is regions × regions tiles of equal size. For width 1000
		// and 4 regions, tileWidth is 250.
		int tileWidth = width/regions;   		// size of regular regions, in pixels
		int tileHeight = height/regions;
		
		double avgTileSize = Math.max(tileWidth, tileHeight);   // larger tile dimension
		// The overlap width is a percentage of the larger tile side. With tiles of 250 and 40%, T
		// = 100 pixels, shared half by each neighbour.
		double tileOverlap = (avgTileSize * overlapPercent) / 100;			// get number of overlap area pixels between tiles
		
		// The coefficients depend on T and blend, so they must be rebuilt before any blendFunction
		// call in this pass.
		makeBlendFunction(tileOverlap, blend);
				
		BufferedImage inputWrap = null;
		BufferedImage outputWrap = null;
		BufferedImage inputB = null;
		BufferedImage inputK = null;
		
		float [][] cdf = null;
		
		int imageType = 0;
		int tileBands = 0;
		
		// One- and two-band images are treated as gray, and three- and four-band images as RGB. In
		// both cases any alpha band is not copied, because tileBands excludes it and the output
		// types have no alpha.
		if (colorBands == 1 || colorBands == 2)
		{
			getDebugger().logMessage(this, "Gray scale image...");
			if (colorBands == 2)
				getDebugger().logMessage(this, "has alpha");
			if (bitsPerSample[0] == 8)  // 8-bit data
			{
    			getDebugger().logMessage(this, "8-bit gray...");    			
				imageType = BufferedImage.TYPE_BYTE_GRAY;
				tileBands = 1;
			}
			else if (bitsPerSample[0] == 16)  // 16-bit data
			{
    			getDebugger().logMessage(this, "16-bit gray...");       			
				imageType = BufferedImage.TYPE_USHORT_GRAY;
				tileBands = 1;
			}				
			else
			{
				throw  new ApplicationException("Error 164: Gray scale bit level not supported: " + bitsPerSample[0]);
			}
		}
		else if (colorBands == 3 || colorBands == 4)  // RGB or RGBA
		{
			getDebugger().logMessage(this, "RGB image");
			if (colorBands == 4)
				getDebugger().logMessage(this, "has alpha");		
			// RGB output is always 8 bits per band. The clamp below still uses the source's bits
			// per sample.
			imageType = BufferedImage.TYPE_3BYTE_BGR;
			tileBands = 3;
		}
		else
			throw  new ApplicationException("Error 165: LocalLinearStretch cant handle more than 4 color bands");
		
		// A new zero-filled image is created on every run. Anything holding the previous
		// outputCache, such as opEnable, must be re-pointed after update().
		outputCache = new BufferedImage(width, height, imageType);		
		WritableRaster outputBank = outputCache.getRaster();
		// The whole source is fetched as a BufferedImage once per update, and tiles are copied
		// from its raster.
		WritableRaster inputBank = getSourcePlanarImage().getAsBufferedImage().getRaster();
		WritableRaster tileRaster = new BufferedImage(tileWidth,tileHeight,imageType).getRaster();


		int startI = 0, stopI = regions;
		int startJ = 0, stopJ = regions;
		
		int currI = 0, currJ = 0;  
		int currIWidth = 0, currJHeight = 0;
		
		int currIoffset = 0, currJoffset = 0;
		
		// Tiles are processed row by row, left to right. The blend depends on that order: a tile's
		// left and top overlaps, including the top-right corner, read pixels that an earlier tile
		// has already written. Its right and bottom overlaps are written first and completed by
		// later tiles.
		for (currJ = startJ; currJ < stopJ; currJ++)  // for each row of tiles
		{
			getGuiService().setGuiWaitProgress(currJ, stopJ);
					
			currJoffset = currJ * tileHeight;
			// Shifting back by T/2 centres each overlap on the nominal boundary. For tileWidth 250
			// and T 100, tile 1 starts at x = 200.
			if(currJ > 0)
				currJoffset=(int)(currJoffset-(tileOverlap/2));
			
			currJHeight = tileHeight;
			// Edge tiles have a neighbour on one side only, so they grow by T/2. Inner tiles grow
			// by T. With 4 tiles of 250 and T = 100, the spans are 0–299, 200–549, 450–799 and
			// 700–999.
			if(currJ == startJ || currJ == stopJ-1)
				currJHeight=(int)(tileHeight+(tileOverlap/2));
			else
				currJHeight=(int)(tileHeight+tileOverlap);
			
			for (currI = startI; currI < stopI; currI++)  //  for each tile in the row
			{							
				getDebugger().logMessage(this, "(i,j)="+currI+","+currJ);

				currIoffset = currI * tileWidth;
				if(currI > 0)
					currIoffset=(int)(currIoffset-(tileOverlap/2));
				
				currIWidth = tileWidth;
				if(currI == startI || currI == stopI-1)
					currIWidth=(int)(tileWidth+(tileOverlap/2));
				else
					currIWidth=(int)(tileWidth+(tileOverlap));
				
				inputWrap = new BufferedImage(currIWidth, currJHeight, imageType);
				WritableRaster inputWrapBank = inputWrap.getRaster();
				
				for (int i = 0; i < currIWidth; i++)
				{
					for (int j = 0; j < currJHeight; j++)
					{
    					for (int b = 0; b < tileBands; b++)
					    {
    	    				inputWrapBank.setSample(i, j, b, inputBank.getSample(currIoffset+i, currJoffset+j, b));
    					}					    
					}
				}
				
				// make histogram on a tile
				
				ParameterBlock pb = new ParameterBlock();
				
				pb.addSource(inputWrap);           // Source Image
				pb.add(null);                          // The ROI
				pb.add(1);                             // Sampling in x direction
				pb.add(1);                             // Sampling in y direction
				pb.add(histNumBins);					// Number of bins
				pb.add(lowHistRange);
				pb.add(highHistRange);
									
				// Create source histogram op
				
				opSourceHistogram = JAI.create("histogram", pb, null);
				
				// Retrieve histograms
				
				sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
				
				
				// The bit depth passed in is the tile image's own, 8 or 16 per component. getCDF
				// uses it as the top of the output range.
				cdf = getCDF(sourceHistogram, inputWrap.getColorModel().getComponentSize());				
				
				if (cdf != null)
				{
					ParameterBlock matchCFDParamBlock = new ParameterBlock();
					// matchcdf takes the image to remap from its source and reads that source's
					// "histogram" property. For that reason the histogram op, not inputWrap, is
					// the source.
					matchCFDParamBlock.addSource(opSourceHistogram);
					// There must be one CDF array per tile band, each as long as histNumBins, and
					// each must end at 1.0.
					matchCFDParamBlock.add(cdf);
					opMatchCFD = JAI.create("matchcdf", matchCFDParamBlock, null);
					
					// The remapped tile replaces inputWrap at the same size. The blend loop below
					// reads from whichever image ended up here.
					inputWrap = opMatchCFD.getAsBufferedImage();
				}
				else
				{
 					// A null CDF leaves the unstretched source pixels of this tile to be blended.
 					getDebugger().logMessage(this, "Histogram was not ok. Copying input.");
				}		

				for (int j = 0; j < currJHeight; j++)
				{
					for (int i = 0; i < currIWidth; i++)
					{
						for (int b = 0; b < tileBands; b++)
						{    					
							// defaults
							double fractionBL = 0.0;
							double fractionCR = 1.0;						
							
							int currBank1 =  outputBank.getSample(currIoffset+i, currJoffset+j, b);  // Get pixels already written to the output image
    						int currBank2 =  inputWrap.getRaster().getSample(i, j, b);
							   						
							// Every tile after the first starts T/2 before its nominal boundary,
							// so its first T+1 columns coincide with the last columns of the tile
							// to its left. Here i measures how far into that shared band the pixel
							// lies.
							if (tileOverlap > 0 && i <= tileOverlap) // left overlap region
							{								
								if (currI > 0 ) // any tile top-left region
								{
									if(currJ > 0 && j <= tileOverlap )	// top-left corner
									{
										// In a corner up to four tiles overlap, so a p-norm
										// distance from the inner corner is used, with p = norm.
										// For T = 100 and i = j = 40, norm 2 gives sqrt(60² + 60²)
										// ≈ 84.9, so the weight is f(15.1). Norm 1 gives 120,
										// which is clamped. Larger norms approach max(60, 60) =
										// 60, giving squarer corners.
										double dist=Math.pow(Math.pow((tileOverlap-i),norm) + Math.pow((tileOverlap-j),norm) , 1/norm);					


										// The clamp keeps blendFunction's input within 0..T. At i
										// = j = 0 with norm 2 the raw distance is T*sqrt(2), about
										// 141 for T = 100, which gives weight f(0) = 0.
										if(dist > tileOverlap)
											dist = tileOverlap;
										
										fractionBL= 1.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
									
									else if(currJ < stopJ - 1 && j >= currJHeight - tileOverlap)		// bottom-left corner
									{
										double dist=Math.pow(Math.pow((tileOverlap-i),norm) + Math.pow((j-(currJHeight - tileOverlap)),norm) , 1/norm);
										if(dist > tileOverlap)
											dist = tileOverlap;
										
										fractionBL = 1.0;
										fractionCR = blendFunction(tileOverlap - dist);	
									}
									else
									{
										// The weight is blendFunction(i), while the left tile used
										// blendFunction(T - i) for the same pixel. The two weights
										// sum to 1 when blend is 0.5.
										double dist = tileOverlap - i;
										fractionBL = 1.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
								}								
								
								else // leftmost column of tiles
								{
									// In the leftmost column there is no left neighbour, so only
									// the top and bottom bands blend. Pixels between them keep the
									// overwrite defaults.
									if (currJ > 0 && j <= tileOverlap)	// top edge
									{
										double dist = tileOverlap - j;
										fractionBL = 1.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
									else if(j >= currJHeight - tileOverlap && currJ < stopJ -1)	// bottom edge
									{
										double dist=j-(currJHeight - tileOverlap);
										// The bottom band is written before the tile below exists,
										// so nothing is accumulated here (fractionBL 0). The lower
										// tile later adds its share with fractionBL 1.
										fractionBL = 0.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
								}												
							}
							else if (i>= currIWidth - tileOverlap)			// right (crossover) overlap region to n-th edge
							{
								if(currI < stopI - 1) 				// right edges										
								{
									if(currJ > 0 && j <= tileOverlap )	// top-right corner
									{
										double dist=Math.pow(Math.pow(((i-(currIWidth - tileOverlap))),norm) + Math.pow(((tileOverlap-j)),norm) , 1/norm);
										
										if(dist > tileOverlap)
											dist = tileOverlap;
										
										fractionBL = 1.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
									
									else if(currJ < stopJ - 1 && j>= currJHeight - tileOverlap)		// bottom-right corner
									{
										double dist=Math.pow(Math.pow(((i - (currIWidth - tileOverlap))),norm) + Math.pow((j-(currJHeight - tileOverlap)),norm) , 1/norm);
										
										if(dist > tileOverlap)
											dist = tileOverlap;
										
										// The bottom-right corner is the first write of this
										// pixel. The tiles to the right, below and diagonally
										// below add their shares later.
										fractionBL = 0.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}
									else
									{
										double dist=(i-(currIWidth - tileOverlap));
										fractionBL = 0.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}										
								}
								else
								{
									if(currJ > 0 && j <= tileOverlap)
									{
										double dist=(tileOverlap-j);
										fractionBL = 1.0;
										fractionCR = blendFunction(tileOverlap - dist);
										
									}
									else if(j >= currJHeight - tileOverlap && currJ < stopJ - 1)
									{
										double dist=(j-(currJHeight - tileOverlap));
										fractionBL = 0.0;
										fractionCR = blendFunction(tileOverlap - dist);
									}	
								}							
							}
							
							else		// top and or bottom underlap regions
							{
								if(tileOverlap > 0 && j <= tileOverlap && currJ > 0)			    //top region
								{									
									double dist=(tileOverlap-j);										
									fractionBL = 1.0;
									fractionCR = blendFunction(tileOverlap - dist);
								}
								
								else if(j >= currJHeight - tileOverlap && currJ < stopJ - 1)		// bottom region	
								{
									double dist=(j-(currJHeight - tileOverlap));									
									fractionBL = 0.0;
									fractionCR = blendFunction(tileOverlap - dist);
								}	
							}							
							
							// The output pixel is fractionBL * (value already in the output) +
							// fractionCR * (stretched tile value). For the pixel in the middle of
							// a vertical overlap with T = 100 and blend 0.5, the left tile first
							// wrote 0.5*a and the right tile now adds 0.5*b. Outside any overlap
							// the defaults (0, 1) simply overwrite.
							int blendValue = (int)(fractionBL*currBank1 + fractionCR*currBank2);
							
							// The summed weights can exceed 1: for blend b the two weights at an
							// overlap's midpoint add to 2*b. The sum is therefore clamped to the
							// sample's maximum. Only the upper bound is clamped, and the cast to
							// int truncates toward zero.
							if (bitsPerSample[b] == 8)
							{
								if (blendValue > 255)
								{
									blendValue = 255;
								}	
								outputBank.setSample(currIoffset+i, currJoffset+j, b, (byte)(blendValue & 0xff));
							}
							else if (bitsPerSample[b] == 16)
							{
								if (blendValue > 65535)
								{
									blendValue = 65535;
								}	
								outputBank.setSample(currIoffset+i, currJoffset+j, b, (short)(blendValue & 0xffff));								
							}							
						}
					}
				}				
			}	
		}			
		
		// The outline is painted into outputCache itself, so it becomes part of the output and of
		// the histogram.
		if(outlineEnable)
			outlineDraw();

		}
		finally
		{
			getGuiService().setGuiWait(false);
		}

		
	}
	
	private void outlineDraw() 
	{
		Graphics2D g = (Graphics2D)outputCache.getGraphics();
		
		int width = outputCache.getWidth();
		int height = outputCache.getHeight();
				
		int numBands = 
			outputCache.getColorModel().getColorSpace().getNumComponents();					
		
		int tileWidth = width/regions;   		// size of regular regions, in pixels
		int tileHeight = height/regions;
		
		// This is the same overlap as in update(), truncated to int. The lines mark each overlap
		// band: for tileWidth 250 and overlap 100, they fall at x = 200 and x = 300.
		int tileO = (int)((Math.max(tileWidth, tileHeight) * overlapPercent) / 100);
		
		RenderingHints rh = new RenderingHints(null);    
		rh.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		rh.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		g.setRenderingHints(rh);
		
		g.setStroke(new BasicStroke(1));		
		
		// At i = 0 only the left and top image borders are drawn. Each later i draws both edges of
		// one vertical and one horizontal overlap band.
		for (int i = 0; i < regions; i++)
		{
			if (i > 0)
			{
				drawLine(g, numBands, i*tileWidth - tileO/2, 0, i*tileWidth - tileO/2, height);				
				drawLine(g, numBands, i*tileWidth + tileO/2, 0, i*tileWidth + tileO/2, height);	
				drawLine(g, numBands, 0, i*tileHeight - tileO/2, width, i*tileHeight - tileO/2);
				drawLine(g, numBands, 0, i*tileHeight + tileO/2, width, i*tileHeight + tileO/2);	
			}
			else
			{
				// Go around the left and top edges
				
				drawLine(g, numBands, 0,0,0,height);	
				drawLine(g, numBands, 0,0,width,0);							
			}
				
			
		}
		g.dispose();
	}
	// draw a line with a dark outline around it
	private void drawLine(Graphics2D g, int numBands, double x1, double y1,
			double x2, double y2)
	{
		// Four dark copies shifted diagonally by one pixel form a border around the centre line,
		// so the line stays visible on both light and dark areas.
		Line2D.Double line = new Line2D.Double(x1, y1, x2, y2);
		g.setColor(Color.DARK_GRAY);	
		line.setLine(1+x1, 1+y1, 1+x2, 1+y2);
		g.draw(line);	
		line.setLine(-1+x1, -1+y1, -1+x2, -1+y2);
		g.draw(line);	
		line.setLine(1+x1, -1+y1, 1+x2, -1+y2);
		g.draw(line);	
		line.setLine(-1+x1, 1+y1, -1+x2, 1+y2);
		g.draw(line);	
		line.setLine(x1, y1, x2, y2);	
		// Other band counts leave the centre line dark gray.
		if (numBands == 1 || numBands == 2)  // grayscale
		{
			g.setColor(Color.LIGHT_GRAY);
		}
		else if (numBands == 3 || numBands == 4)
		{
			g.setColor(Color.WHITE);
		}
		g.draw(line);	
	}
	
	/**
	 * This builds a target CDF per band by smoothing the histogram, dropping bins below threshold
	 * percent of the peak, and resampling the remaining bin range across the full bin count. It
	 * returns null when no band has a usable range or when the CDF cannot be normalised to 1.
	 */
	private float[][] getCDF(Histogram histogram_, int[] bitsPerSample_) throws ApplicationException
	{
		
		
		int[] numBins = histogram_.getNumBins();
		int numBands = histogram_.getNumBands();
		
		float[] lowPass = new float[numBands];

		
		float[] highPass = new float[numBands];

		int [] smoothBins = new int[numBands];
		
		int[] actualNumBins = histogram_.getNumBins();	
		
		// provide defaults
		
		for (int i=0; i < numBands; i++)
		{
			lowPass[i] = 0;
			highPass[i] = (float)Math.pow(2.0, bitsPerSample_[i]);
			// The smoothing window is 2% of the bin count; for 256 bins it is 5. Fewer than 50
			// bins would make the window 0 and the averages below would divide by zero.
			smoothBins[i] = (int)(numBins[i]*0.02);
		}	
		
		
	//--------------	
		// do the smoothing.  Produce a list of the average bins that is as long as the
		// original histogram.  To go from one bin to the next, remove
		// the earliest bin count from the running total, and add in the count from the latest
		// bin being smoothed.  Near the top end the smoothing window shrinks instead.
		
		int i;								//band iteration
		int j;								//bins within a band iteration
		int total = 0;
		
		int[][] smoothHistogram = new int[numBands][];
		
		for(i=0; i < numBands; i++)									// for each color band we want to adjust
		{
			smoothHistogram[i] = new int[numBins[i]];				// make an array of ints to hold the current smoothed histogram
			total = 0;
			for (j=0; j < smoothBins[i]; j++)
			{
				total += histogram_.getBinSize(i, j);						// sum the bins up
			}
			// The first window covers bins 0..smoothBins-1. After that, each step drops one bin
			// and adds the next.
			smoothHistogram[i][0] = total/smoothBins[i];				// average of the first smoothing window
			
			for (j=1; j <= numBins[i] - smoothBins[i]; j++)
			{
				total -= histogram_.getBinSize(i, j - 1);
				total += histogram_.getBinSize(i, j + smoothBins[i] - 1);
				smoothHistogram[i][j] = total/smoothBins[i];
			}
			
			// Near the top the window only loses bins. With 256 bins and a window of 5, j = 251
			// averages bins 251–255 over 5, and j = 255 averages bin 255 alone.
			for (j=numBins[i] - smoothBins[i] + 1; j < numBins[i]; j++)
			{
				total -= histogram_.getBinSize(i, j - 1);
				smoothHistogram[i][j] = total/(numBins[i] - j);
			}
		}
		
		//--------------	
		// calculate the peak magnitude value for each color band
		
		int[] maxBinSize = new int[numBands];
		
		for(i=0; i < numBands; i++)
		{
			maxBinSize[i] = 0;
			
			// The scan starts at 1, so bin 0 never sets the peak.
			for (j=1; j < numBins[i]; j++)
				if (smoothHistogram[i][j] > maxBinSize[i])
					maxBinSize[i] = smoothHistogram[i][j];
			
			getDebugger().logMessage(this, "maxBinSize["+i+"]="+maxBinSize[i]);	
							
		}
		
		//--------------	
		// calculate the threshold size for each color band.
		
		int[] thresholdBinSize = new int[numBands];
		
		for(i=0; i < numBands; i++)
		{
			// The threshold is a percentage of the smoothed peak. A peak of 2000 with threshold
			// 1.5 gives 30.
			thresholdBinSize[i] = (int)((maxBinSize[i] * threshold) / 100);						
			getDebugger().logMessage(this, "thresholdBinSize["+i+"]="+thresholdBinSize[i]);					
		}
		
		//--------------
		
		int[] minBin = new int[numBands];
		
		for(i=0; i < numBands; i++)
		{
			minBin[i] = 0;
			
			// The search stops before the last window. If no bin passes, minBin stays 0.
			for (j=0; j < numBins[i] - smoothBins[i]; j++)
				if (smoothHistogram[i][j] > thresholdBinSize[i])
				{
					minBin[i] = j;
					break;
				}	
			getDebugger().logMessage(this, "minBin["+i+"]="+minBin[i]);				
		}
		
		//--------------
		
		int[] maxBin = new int[numBands];
		
		for(i=0; i < numBands; i++)
		{
			maxBin[i] = numBins[i];
			
			// If no bin passes, maxBin stays at numBins.
			for (j=numBins[i]-1; j >= smoothBins[i]; j--)
				if (smoothHistogram[i][j] > thresholdBinSize[i])
				{
					maxBin[i] = j;
					break;
				}	
			getDebugger().logMessage(this, "maxBin["+i+"]="+maxBin[i]);					
		}
		
		for(i=0;i<numBands;i++){
			// An empty or inverted range collapses the band to 0..0. That gives the band a scale
			// of 0 and keeps its smoothed histogram unchanged.
			if(maxBin[i]<=minBin[i])
				maxBin[i]=minBin[i]=0;
		}
		
		//--------------
		// calculate the magnitude of the output range required to show us from min to max value
		
		int binRange = 0;
		
		for(i=0; i < numBands; i++)
			if (maxBin[i] - minBin[i] > binRange)				//find the biggest of the sample binRange to look up
				binRange = maxBin[i] - minBin[i];

		
		// Null here makes the caller keep the unstretched tile.
		if (binRange == 0)
		{
			return null;		
		}
			
		
		//--------------
		// Now maximize the contrast in the input rgb or half bin values, calculate the actual starting bin scale values
		// to which the slope values are applied for each luminance level's bin.
		
		float[] startBin = new float[numBands];
		
		for(i=0; i < numBands; i++)
			startBin[i] = minBin[i];				//lookup start with the first bin where values are bigger than the minimum allowed size
		
		//--------------
		// calculate ratios of bins to the minimum required to cover the the luminance level range - output range on a per component basis.
		
		float[] scale = new float[numBands];
		
		for(i=0; i < numBands; i++)
		{
			// The kept bin span is compared with the full output range. For minBin 20, maxBin 200
			// and 8-bit data, this gives 180/256 ≈ 0.703.
			scale[i] = (maxBin[i] - minBin[i]) / (highPass[i] - lowPass[i]);
		}
		
		//--------------
		// Create actual output Bin array based on the one we smoothed.
		
		float[][] binValues = new float[numBands][];
		for(i=0; i < numBands; i++)
			binValues[i] = new float[numBins[i]];
		
		// a zero scale keeps the smoothed histogram as it is
		for(i=0; i < numBands; i++)
			if(scale[i] == 0)
				for(j=0; j < numBins[i]; j++)
					binValues[i][j] = smoothHistogram[i][j];
				else
					for(j=0; j < numBins[i]; j++)	// take the bins and scale each of them by scale
					{
						// Output bin j samples the smoothed histogram at minBin + scale*j. In the
						// example above, j = 0 reads 20 and j = 255 reads about 199.3, so the kept
						// span is stretched over all bins.
						float idxValue = (scale[i] * (j )) + startBin[i];		// get a number from scale bins that corresponds to a bin
						float lowerIdx = (float)Math.floor(idxValue);			// see if that number is fractional; if so, need to interpolate
						float upperIdx = (float)Math.ceil(idxValue);					
						float firstValue = 0;
						
						float secondValue = 0;
						int smoothedHistogramValue = smoothHistogram[i][(int)lowerIdx];
						
						// Values are rescaled so that the peak bin becomes highPass. The linear
						// interpolation below uses the floor and ceiling neighbours.
						firstValue = ((float)smoothedHistogramValue * highPass[i]) / maxBinSize[i];  
						secondValue =  ((float)smoothHistogram[i][(int)upperIdx] * highPass[i]) / maxBinSize[i];
						
						
						if (upperIdx == lowerIdx)
							binValues[i][j] = firstValue;			//no interpolating necessary
						else
							binValues[i][j] = ((firstValue + ((secondValue - firstValue) * (idxValue - lowerIdx)) / ((upperIdx - lowerIdx))));
						
					}						

		
		// Create actual cfd based on the smoothed histogram.
		
		float[][] cfd = new float[numBands][];
		for(i=0; i < numBands; i++)
			cfd[i] = new float[numBins[i]];
		
		for(i=0;i<numBands;i++){
			cfd[i][0] = binValues[i][0];			// take first from the bins
			for (j=1; j < numBins[i]; j++)
				cfd[i][j] = cfd[i][j-1] + (binValues[i][j]);			// add the bins together to get a cfd with tail at the same point as the bins
			
			// Normalising by the running total makes the final entry 1.0, which matchcdf expects.
			float last = cfd[i][numBins[i]-1]; //normalize the whole output
			if(last == 0f) return null;
			for (j=0; j < numBins[i]; j++)
				cfd[i][j] = cfd[i][j]/last;
			
			// A finite non-zero float divided by itself is exactly 1. This test therefore fails
			// only when the total is infinite or NaN.
			if(cfd[i][numBins[i]-1] != 1.0f){
				return null;
			}
		}

		return cfd;
	}
	
	private boolean checkHistogram(Histogram histogram_)
	{
		int numBands = histogram_.getNumBands();
		int[] numBins = histogram_.getNumBins();	
		
			
		//--------------	
		// calculate the peak magnitude value for each color band
		
		int[] maxBinSize = new int[numBands];
		
		for(int i=0; i < numBands; i++)
		{
			maxBinSize[i] = 0;
			
			for (int j=0; j < numBins[i]; j++)
				if (histogram_.getBinSize(i, j) > maxBinSize[i])
					maxBinSize[i] = histogram_.getBinSize(i, j);
			
		}
		
		//--------------	
		// calculate the threshold size for each color band.
		
		int[] thresholdBinSize = new int[numBands];
		
		for(int i=0; i < numBands; i++)
		{
			thresholdBinSize[i] = (int)((maxBinSize[i] * threshold) / 100);						
		}
		
		//--------------
		
		int[] minBin = new int[numBands];
		
		for(int i=0; i < numBands; i++)
		{
			minBin[i] = 0;
			
			for (int j=0; j < numBins[i]; j++)
				if (histogram_.getBinSize(i, j) >= thresholdBinSize[i])
				{
					minBin[i] = j;
					break;
				}	
		}
		
		//--------------
		
		int[] maxBin = new int[numBands];
		
		for(int i=0; i < numBands; i++)
		{
			maxBin[i] = numBins[i];
			
			for (int j=numBins[i]-1; j >= 0; j--)
				if (histogram_.getBinSize(i, j) >= thresholdBinSize[i])
				{
					maxBin[i] = j;
					break;
				}	
		}
				
		//--------------
		// calculate the magnitude of the output range required to show us from min to max value
		
		int binRange = 0;
		
		for(int i=0; i < numBands; i++)
			if (maxBin[i] - minBin[i] > binRange)				//find the biggest of the sample binRange to look up
				binRange = maxBin[i] - minBin[i];

		
		if (binRange == 0)
		{
			return false;		
		}
		else
		{
			return true;			
		}			
	}
	
	/**
	 * Blend transition is used for blending a set of properly arranged histogram binned
	 * linear lookup tables created across the surface of an image. It prevents sharp edge 
	 * artifacts in pixel value output from blends that are most heavily weighted toward
	 * the separate linear LUTs applied for each region in the image.
	 */	
	// generate blend function coefficients from input range
	private void makeBlendFunction(double tileOverlap, double blend)
	{
		// These coefficients define f(x) = c4*x^4 + c3*x^3 + c2*x^2 with f(0) = 0, f(T) = 1, zero
		// slope at both ends, and f(T/2) = blend. With blend 0.5, c4 is 0 and f is 3u² − 2u³ with
		// u = x/T. Otherwise f(t) + f(T − t) = 1 + 2*c4*t²*(T − t)², which is 2*blend at the
		// midpoint.
		blendCoef4 = 16 * (blend - 0.5) / (Math.pow(tileOverlap,4));
		blendCoef3 = -(2 * blendCoef4 * tileOverlap) - (2/(Math.pow(tileOverlap,3)));
		blendCoef2 = -(2 * blendCoef4 * Math.pow(tileOverlap,2)) - ((3 * blendCoef3 *tileOverlap)/2);
	}
	
	private double blendFunction(double input)
	{
		// Horner form of c4*x^4 + c3*x^3 + c2*x^2. For example, with T = 100 and blend 0.5, f(50)
		// = 3*0.25 − 2*0.125 = 0.5.
		double firstOutput = (blendCoef4 * input + blendCoef3 ) * input + blendCoef2;
		double secondOutput = firstOutput * input * input;
		// Raising to 1/blendGamma leaves f(0) = 0 and f(T) = 1 in place and bends the curve
		// between them. With gamma 2, a value of 0.25 becomes 0.5.
		double thirdOutput = Math.pow(secondOutput,1/blendGamma);
		
		return thirdOutput;
	}	
	
	private float[][] getCDF(int [] bitsPerSample_) throws ApplicationException
	{
		float[][] cfd = new float[bitsPerSample_.length][];
		
		for (int i = 0; i < bitsPerSample_.length; i++)
		{	
			// This builds a linear CDF: entry j is (j+1)/2^bits, so 8-bit data gives 1/256 up to
			// exactly 1.0.
			float maxValue = (float)Math.pow(2,(float)bitsPerSample_[i]);
			int maxRange = (int)maxValue;		

			cfd[i] = new float[maxRange];
			
			for (int j = 0; j < maxRange; j++)
			{
				cfd[i][j] = (float)(j+1)/maxValue;
			}
		}	
		return cfd;
	}
	
	/**
	 * Fetch an array of RGB pixels.
	 */
	public int[] fetchPixels(Image img, int width, int height)
		throws ApplicationException
	{
		int[] pix = new int[width * height];
		
		getDebugger().logMessage(this, "pix map len = " + pix.length);
		
		PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pix, 0, width);
		
		try 
		{
			pg.grabPixels();
		} 
		catch (InterruptedException e) 
		{
			return null;
		}
		// Returns null when the grab is interrupted or aborted. Otherwise the array holds
		// width*height packed RGB values, row by row.
		if ((pg.status() & ImageObserver.ABORT) != 0)
			return null;
		return pix;
	}
	
	/**
	 * Copy data to a new operator.
	 */
	public void copySettings(Operator operator_) throws ApplicationException
	{
		super.copySettings(operator_); // first call the super class method

		// Only the persisted parameters and ROIs are copied. Transient state such as outlineEnable
		// is left as it is.
		if (operator_ instanceof LocalStretchEqualization)
		{
			blend = ((LocalStretchEqualization)operator_).blend;
			blendGamma = ((LocalStretchEqualization)operator_).blendGamma;			
			localHistogramROIWidth = ((LocalStretchEqualization)operator_).localHistogramROIWidth;
			localROIRectangle = new Rectangle(
					((LocalStretchEqualization)operator_).localROIRectangle);
			norm = ((LocalStretchEqualization)operator_).norm;		
			overlapPercent = ((LocalStretchEqualization)operator_).overlapPercent;		
			regions = ((LocalStretchEqualization)operator_).regions;
			roiRectangle = new Rectangle(((LocalStretchEqualization) 
				operator_).roiRectangle);			
			threshold = ((LocalStretchEqualization)operator_).threshold;
		}
	}

	/**
	 * Initialize the data.  This is used to set the values before
	 * the representation is used in setup() to intialize parameters.
	 */
	public void initData(
			int regions_,
			double blend_, 
			double blendGamma_,
			double norm_,
			double overlapPercent_,
			Rectangle rectangle_
	)
	{
		blend = blend_;
		blendGamma = blendGamma_;		
		norm = norm_;
		overlapPercent = overlapPercent_;		
		regions = regions_;
		localROIRectangle = new Rectangle(rectangle_);
		roiRectangle = new Rectangle(rectangle_);
	}
	
	/** 
	 * Treatment is slow to run, do it asynchronously.
	 */
	public boolean isSlow()
	{
	   return true;
	}

	/**
	 * This command edits the ROI rectangle.
	 */
	private class ROIEditCommand implements Command
	{
		Rectangle old;

		public ROIEditCommand()
		{
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			// The old value comes from the rectangle saved when the drag started, not from the
			// current ROI.
			old = new Rectangle(startRectangle);
			setROIRectangle(editRectangle, true, false);
		}

		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}

		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			// Undo swaps the stored rectangle with the current one, so calling it again reapplies
			// the edit. Redo relies on this.
			Rectangle swap = new Rectangle(old);
			// getROIRectangle recomputes the local ROI from the original-coordinate rectangle.
			old = new Rectangle(getROIRectangle());
			setROIRectangle(swap, true, false);
		}

		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}

		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}

		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("roi.edit.command.name");
		}								
	}

	/**
	 * This command resets the data to the default value.
	 */
	private class ResetCommand implements Command
	{
		double old;

		public ResetCommand()
		{
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = getThreshold();
			resetToDefault(false);
		}

		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}

		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			double swap = old;
			old = getThreshold();
			setThreshold(swap, true, false);
		}

		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}

		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			// Redo runs the reset again, which also records the threshold afresh.
			execute();
		}

		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("reset.command.name");
		}								
	}
	
	/**
	 * Undoable command for toggling the region outline
	 */
	private class OutlineEnableCommand implements Command
	{
		boolean old;

		public OutlineEnableCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startOutlineEnable;
			// The control already shows the new value, so it is not updated here.
			setOutlineEnable(outlineEnableCheckBox.getValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			boolean swap = old;
			old = getOutlineEnable();
			setOutlineEnable(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("outlineEnable.parameter.command.name");
		}				
	}
	
	/**
	 * Undoable command for editing blend gamma
	 */
	private class BlendGammaCommand implements Command
	{
		double old;

		public BlendGammaCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startBlendGamma;
			setBlendGamma(blendGammaSlider.getValue().doubleValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			// Undo swaps the current and stored values, so redo is the same call.
			double swap = old;
			old = getBlendGamma();
			setBlendGamma(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("blendGamma.parameter.command.name");
		}				
	}	
	
	/**
	 * Undoable command for editing blend
	 */
	private class BlendCommand implements Command
	{
		double old;

		public BlendCommand()
		{
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startBlend;
			setBlend(blendSlider.getValue().doubleValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			double swap = old;
			old = getBlend();
			setBlend(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("blend.parameter.command.name");
		}				
	}	
	

	/**
	 * Undoable command for editing overlap
	 */
	private class OverlapCommand implements Command
	{
		double old;

		public OverlapCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startOverlapPercent;
			setOverlapPercent(overlapPercentSlider.getValue().doubleValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			double swap = old;
			old = getOverlapPercent();
			setOverlapPercent(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("overlap.parameter.command.name");
		}				
	}
	
	
	/**
	 * Undoable command for editing norm
	 */
	private class NormCommand implements Command
	{
		double old;

		public NormCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startNorm;
			setNorm(normSlider.getValue().doubleValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			double swap = old;
			old = getNorm();
			setNorm(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("norm.parameter.command.name");
		}				
	}

	/**
	 * Undoable command for editing regions
	 */
	private class RegionsCommand implements Command
	{
		int old;

		public RegionsCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startRegions;
			// The slider value is truncated to a whole number of regions.
			setRegions(regionSlider.getValue().intValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			int swap = old;
			old = getRegions();
			setRegions(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("regions.parameter.command.name");
		}				
	}	
	
	/**
	 * Undoable command for editing threshold
	 */
	private class ThresholdCommand implements Command
	{
		double old;

		public ThresholdCommand()
		{
			
		}

		/** 
		 * Do the command. 
		 */
		public void execute() throws ApplicationException
		{
			old = startThreshold;
			setThreshold(thresholdSlider.getValue().doubleValue(), false, false);
		}
		
		/**
		 * Is undo available in this command
		 */
		public boolean canUndo()
		{
			return true;
		}
		
		/** 
		 * Undo the command. Remember this will reverse the value changes
		 * since the invoker will call execute for the first execution. 
		 */
		public void undo() throws ApplicationException
		{
			double swap = old;
			old = getThreshold();
			setThreshold(swap, true, false);
		}
		
		/**
		 * Is redo available in this command
		 */
		public boolean canRedo()
		{
			return true;
		}
		
		/** 
		 * Redo the command.
		 * 
		 */
		public void redo() throws ApplicationException
		{
			undo();
		}
		
		/**
		 * Get the name of the command. For instance if using a module idiom 
		 * of updating a message header field the name may be "updateFromId"
		 * while for a drawing graphic element with undo and redo capabilities
		 * the name may be "freeHand". Note this information may be used by 
		 * both the redo/undo GUI elements and by a GUI macro/undo panel.
		 * 
		 */
		public String getName()
		{
			return myBundle.getString("threshold.parameter.command.name");
		}				
	}
}
