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

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;
import javax.media.jai.util.ImagingException;

/**
 * Minimizes the output image size to the smallest size containing non-background pixels.
 */

public class AutoCropTreatment extends Treatment implements Serializable, GuiParameterChangeListener {

	public static final int DEFAULT_X = 0;
	public static final int DEFAULT_Y = 0;
	public static final int DEFAULT_WIDTH = 32;
	public static final int DEFAULT_HEIGHT = 32;
	public static final boolean DEFAULT_ENABLE = true;
	
    private transient  GuiParameterSlider percentSlider = null;
    private transient GuiParameterLabel readOnlyLabel = null;
    /**
     * True until the first adjusting notification of a slider drag. Used to capture the threshold
     * from before the drag.
     */
    private transient boolean startDataChange = true;
    private transient double startThreshold = 0.1;
    private transient RenderedOp opTranslate = null;
    private transient RenderedOp opCrop = null;
    /**
     * Percent from 0 to 100 of the image's measured value range, not of the bit depth.
     */
    private double threshold = 50.0;

    /**
     * Held in original-image coordinates so it survives changes to earlier treatments.
     * localROIRectangle holds the same area in this treatment's input coordinates.
     */
    private Rectangle roiRectangle = null;
    private Rectangle localROIRectangle = null;
    
    /** bounding box edges **/
    public int leftEdge;
    public int rightEdge;
    public int topEdge;
    public int bottomEdge;
    
    /**
     * Sets up the Processing pipeline, by adding the image operations in the right order.
     * @throws ApplicationException 
     */
	protected void initRenderedNode() throws ApplicationException
	{
		// On first build the crop is computed from the image. On later builds the stored
		// original-coordinate ROI is mapped back and fitted to the current source.
		if(roiRectangle == null)	// create roiRectangle if we haven't yet
		{
			roiRectangle = new Rectangle();
		}
		if(localROIRectangle == null)
		{
			localROIRectangle = getCropRectangle();
		}
		else
		{
			convertOriginalToLocallROI();
			trimROIRectangle();			
		}
		
		// Keeps roiRectangle in step with the local rectangle that the crop below uses.
		convertLocalToOriginalROI();
		
	
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(getSourcePlanarImage());
		pb.add((float)localROIRectangle.x);
		pb.add((float)localROIRectangle.y);
		pb.add((float)localROIRectangle.width);
		pb.add((float)localROIRectangle.height);
		opCrop = JAI.create("crop",pb);
		
		ParameterBlock pBlock = new ParameterBlock();
		pBlock.addSource(opCrop);
		// The negative offsets move the cropped tile so the output starts at 0,0. For example, a
		// crop at (40,30) is shifted by (-40,-30).
		pBlock.add(-(float)localROIRectangle.x);
		pBlock.add(-(float)localROIRectangle.y);
		opTranslate = JAI.create("translate",pBlock);
		
		// opEnable is the fixed output node. Its source switches between the processed cache and
		// the untouched source, so nodes downstream never need rewiring.
		opResult = JAI.create("null",opTranslate);
	
		ParameterBlock nullBlock = new ParameterBlock();
		
		if (isEnabled())
		{
			outputCache = performOperation(true);  // Generate the cache image.
			nullBlock.addSource(outputCache);
		}
		else
		{
			nullBlock.addSource(getSourceRenderedOp());
		}
		
		opEnable = JAI.create("null",nullBlock);
	}

	protected void processSourceSwitch() throws ApplicationException
	{
		if (isEnabled())
		{

			localROIRectangle = getCropRectangle();
			convertLocalToOriginalROI();  // warp ROI if necessary
			
		    opCrop.setParameter(1.0f,2);  // use initial size to avoid possible exceptions on new source
		    opCrop.setParameter(1.0f,3);  // use initial size to avoid possible exceptions on new source
		    opCrop.setParameter(0.0f,0);
		    opCrop.setParameter(0.0f,1);
		    opCrop.setSource(getSourcePlanarImage(),0);
		    opCrop.setParameter((float)localROIRectangle.x,0);
		    opCrop.setParameter((float)localROIRectangle.y,1);
		    opCrop.setParameter((float)localROIRectangle.width,2);
		    opCrop.setParameter((float)localROIRectangle.height,3);
	
		    opTranslate.setParameter(-(float)localROIRectangle.x,0);
		    opTranslate.setParameter(-(float)localROIRectangle.y,1);
	
		    try
			{
				// If the operation fails, the trace is printed and opEnable keeps its previous
				// source.
				outputCache = performOperation(false);
				opEnable.setSource(outputCache, 0);
			}
			catch (ImagingException e)
			{
				e.printStackTrace();
			}
	  
		}
		else
		{
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
		
	}
	
	protected void processSourceChange() throws ApplicationException
	{
		if (isEnabled())
		{
		    opCrop.setParameter(1.0f,2);  // use initial size to avoid possible exceptions on new source
		    opCrop.setParameter(1.0f,3);  // use initial size to avoid possible exceptions on new source
		    // Origin and translation are zeroed along with the 1x1 size, so the crop fits inside
		    // any non-empty source before setSource runs.
		    opCrop.setParameter(0.0f,0);
		    opCrop.setParameter(0.0f,1);
		    opTranslate.setParameter(0.0f,0);
		    opTranslate.setParameter(0.0f,1);
		    
		    opCrop.setSource(getSourcePlanarImage(),0);	

		    localROIRectangle = getCropRectangle();
			convertLocalToOriginalROI();
		    
		    opCrop.setParameter((float)localROIRectangle.x,0);
		    opCrop.setParameter((float)localROIRectangle.y,1);
		    opCrop.setParameter((float)localROIRectangle.width,2);
		    opCrop.setParameter((float)localROIRectangle.height,3);
	
		    opTranslate.setParameter(-(float)localROIRectangle.x,0);
		    opTranslate.setParameter(-(float)localROIRectangle.y,1);
		    
			try
			{
				outputCache = performOperation(false);
				opEnable.setSource(outputCache, 0);
			}
			catch (ImagingException e)
			{
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Responsible for changing the rendering when this node's enabled state changes.
	 * @throws ApplicationException 
	 */
	protected void processEnableChange() throws ApplicationException
	{
		if (isEnabled())
		{
			if (isSourceChanged())
			{
				
			    opCrop.setParameter(1.0f,2);  // use initial size to avoid possible exceptions on new source
			    opCrop.setParameter(1.0f,3);  // use initial size to avoid possible exceptions on new source
			    opCrop.setParameter(0.0f,0);
			    opCrop.setParameter(0.0f,1);
			    opTranslate.setParameter(0.0f,0);
			    opTranslate.setParameter(0.0f,1);
			    
			    opCrop.setSource(getSourcePlanarImage(),0);
			    	
			    localROIRectangle = getCropRectangle();
				convertLocalToOriginalROI();

				opCrop.setParameter((float)localROIRectangle.x,0);
			    opCrop.setParameter((float)localROIRectangle.y,1);
			    opCrop.setParameter((float)localROIRectangle.width,2);
			    opCrop.setParameter((float)localROIRectangle.height,3);
		
			    opTranslate.setParameter(-(float)localROIRectangle.x,0);
			    opTranslate.setParameter(-(float)localROIRectangle.y,1);
			    
				    try
					{
						outputCache = performOperation(false);	
					}
					catch (ImagingException e)
					{
						e.printStackTrace();
					}
			}
			
			// The cache is built on demand when the node is enabled without one.
			if(outputCache == null)
			{
				try
				{
					outputCache = performOperation(false);	
				}
				catch (ImagingException e)
				{
					e.printStackTrace();
				}
			}
			opEnable.setSource(outputCache, 0);
		}
		else
		{
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Returns the localized label.
	 * @return the localized label
	 */
	public String getLocalizedLabel() { return myBundle.getString("localized.label"); }
	/**
	 * Returns the localized tooltip.
	 * @return the localized tooltip
	 */
	public String getLocalizedTooltip() { return myBundle.getString("localized.tooltip"); }
	
	/**
	 * Generates the custom GUI required for the AutoCrop treatment, consisting of a single threshold parameter
	 * (or a label showing the threshold value in Read-Only mode).
	 * @throws ApplicationException 
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException
	{
		((DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("AutoCropTreatment","getGuiParameterSet");
		GuiParameterService parmMGR = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters"); 

		GuiParameterSet set = (GuiParameterSet)parmMGR.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"),myBundle.getString("control.set.tooltip"), 0 , true);
		
		// If the operator is in Read-Only mode, show this message.
		if(readOnly)
		{
			readOnlyLabel = (GuiParameterLabel)parmMGR.GUIParameterFactory("GuiParameterLabel", myBundle.getString("read.only.label"),myBundle.getString("read.only.tooltip"), 0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.threshold.value") + Double.toString(threshold));
			set.add(readOnlyLabel);
		}
		else  // otherwise show the threshold slider 
		{
			// make a threshold control
			percentSlider = (GuiParameterSlider)parmMGR.GUIParameterFactory("GuiParameterSlider", myBundle.getString("control.threshold.label"),myBundle.getString("control.threshold.tooltip"), -1, false);
			percentSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			percentSlider.setMinValue(0.0);
			percentSlider.setMaxValue(100.0);
			// 1000 steps over the 0-100 range gives 0.1 percent per step.
			percentSlider.setIncrementCount(1000);
			percentSlider.setTickCount(5);
			percentSlider.setLabelCount(5);
			percentSlider.setInitialValue(threshold);
	        percentSlider.addGUIParameterChangeListener(this);
			set.add(percentSlider);
			setGuiEnabled(isGuiEnabled());
		}
		return set;
	}
	
	
	public void resetToDefault(boolean useCommand) throws ApplicationException {
		// A locked operator ignores resets.
		if (!isLocked()) {
			if (useCommand) {
				myInvoker.invoke(new ResetCommand());
			} else {
				// Resets the threshold to its default of 50 percent and the ROI to the full source
				// size, without notifying listeners.
				setThreshold(50.0, true, false);
				setROIRectangle(new Rectangle(DEFAULT_X, DEFAULT_Y, getSourcePlanarImage().getWidth(), getSourcePlanarImage().getHeight()), true, false);
			}		
		}
	}
	
	private class ResetCommand implements Command 
	{
		double old;
		public ResetCommand() 
		{}

		public void execute() throws ApplicationException
		{
			// The threshold is captured before the reset. Only the threshold is restored on undo;
			// the ROI is not.
			old = getThreshold();
			resetToDefault(false);
		}
        
		public boolean canUndo() {return true;}
        
		public void undo() throws ApplicationException
		{
			
			// Swapping the values lets undo and redo move back and forth between the two
			// thresholds.
			double temp = old;			
			old = getThreshold();
			setThreshold(temp, true, false);
        }
        
		public boolean canRedo() {return true;}
        
		public void redo() throws ApplicationException {execute();}
        
		public String getName() 
        {
            return myBundle.getString("reset.command.name");
        }
	}
	
    /**
     * Returns the current threshold percent value.
     * @return a double containing the threshold percentile
     */
    public double getThreshold()
    {
        return threshold;
    }
    
   	/**
	 * Sets the threshold percent. 
	 * @param t the new percent
	 * @param updateControls if true, then the update the percent control parameter
	 * @param notifyChange if true, then fires an event declaring parameter data has changed
     * @throws ApplicationException 
	 */
    public void setThreshold(double t, boolean updateControls, boolean notifyChange) throws ApplicationException
    {
    	threshold = t;

        updateRenderedGraph(notifyChange);
        
    	if(updateControls)
    	{
	        // Only one of the slider and the label exists, depending on read-only mode. Neither
	        // exists before the GUI is built, so both are checked.
	        if (percentSlider != null)
	        {
	            percentSlider.setValue(threshold,false,false);
	        }
	        if(readOnlyLabel != null)
	        {
	        	readOnlyLabel.setText(myBundle.getString("read.only.threshold.value") + Double.toString(threshold));
	        }
    	}
    }    
    
    
    /**
     * The local rectangle is rebuilt from the original-coordinate ROI on each call. The returned
     * object is the field itself.
     */
    public Rectangle getROIRectangle() throws ApplicationException
    {
    	// convert original ROI to localROIRectangle
    	convertOriginalToLocallROI();
    	return localROIRectangle;
    }
    
	public void setROIRectangle(Rectangle r, boolean updateControls, boolean notifyChange) throws ApplicationException
	{
		// Copied so that later changes to the caller's rectangle do not reach this operator.
		localROIRectangle = new Rectangle(r);
		convertLocalToOriginalROI();
		
		updateRenderedGraph(notifyChange);
	}
	
    /**
     * Sets the processing pipeline given the current threshold and ROI settings.
     * @throws ApplicationException 
     */
    private void updateRenderedGraph(boolean notifyChange) throws ApplicationException
    {
    	// Before the pipeline is built, only the field changes, and initRenderedNode later uses
    	// it.
    	if (opEnable == null) {
    		return;
    	}
    	
    	setChanged(true);
		
	    opCrop.setParameter(1.0f,2);  // use initial size to avoid possible exceptions on new source	    
	    opCrop.setParameter(1.0f,3);  // use initial size to avoid possible exceptions on new source
	    opCrop.setParameter(0.0f,0);
	    opCrop.setParameter(0.0f,1);
	    opCrop.setSource(getSourcePlanarImage(),0);
	    opTranslate.setParameter(0.0f,0);
	    opTranslate.setParameter(0.0f,1);
		
		// The crop is recomputed from the source image with the current threshold on every update.
		localROIRectangle = getCropRectangle();
		convertLocalToOriginalROI();  // warp roiRectangle
	
		// The crop operator gets the rectangle converted to source-result coordinates, not the
		// local rectangle itself.
		Rectangle cropRect = convertLocalToSourceResult(localROIRectangle);
		
 	    opCrop.setParameter((float)cropRect.x,0);
 	    opCrop.setParameter((float)cropRect.y,1);
 	    opCrop.setParameter((float)cropRect.width,2);
 	    opCrop.setParameter((float)cropRect.height,3);
 	    opTranslate.setParameter(-(float)cropRect.x,0);
 	    opTranslate.setParameter(-(float)cropRect.y,1);
 	    
 	    try
 	    {
 	    	outputCache = performOperation(false);
	        opEnable.setSource(outputCache,0);
 	    }
 		catch (ImagingException e)
 		{
 			e.printStackTrace();
 		}
 	    
 	    processOperatorDataChanged(notifyChange);
    }

	/**
	 * This operator has no controls to disable, so this method has no effect.
	 */
	protected void setGuiEnabled(boolean state) throws ApplicationException
	{	
	}
	
    /**
	 * Overridden method that calculates the correct rendered node for use when 
	 * this {@link Operator} enters and leave Edit Mode.
	 */	
	public RenderedOp getEditNode() throws ApplicationException
	{
		if (isEditMode()) 
		{
			convertOriginalToLocallROI();
			
			processOperatorEditDataChanged(false);
		}
		
		return updateSourceRenderedOp();
	}
	
	/**
	 * Sets the scaling used for input data. This method is passed onto this
	 * {@link Treatment}'s source operator.
	 * @param scale the new scaling value
	 * @throws ApplicationException 
	 */	
	public void setEditNodeScale(float scale) throws ApplicationException
	{
		editModeScale = scale;
		
		getSourceOperator().setOutputScale(scale);
	}
	
	/**
	 * Returns the width of this {@link Operator}'s output 
	 * before scaling in Edit Mode. In Edit Mode this method is passed
	 * onto this {@link Treatment}'s source operator.
	 * @return the effective edit width before scaling
	 * @throws ApplicationException 
	 */	
	public int getEditNodePreScaleWidth() throws ApplicationException
	{
		// Outside Edit Mode the size is that of the final output node.
		if(isEditMode())
			return getSourceOperator().getEditNodePreScaleWidth();
		else
			return opEnable.getWidth();
	}
	
	/**
	 * Returns the height of this {@link Operator}'s output
	 * before scaling in Edit Mode. In Edit Mode this method is passed
	 * onto this {@link Treatment}'s source operator.
	 * @return the effective edit height before scaling
	 * @throws ApplicationException 
	 */	
	public int getEditNodePreScaleHeight() throws ApplicationException
	{
		if(isEditMode())
			return getSourceOperator().getEditNodePreScaleHeight();
		else
			return opEnable.getHeight();
	}
		
	/**
	 * Returns whether or not this {@link Operator} is interested in
	 * accepting edit rectangles. This operator always returns true. 
	 * @return true
	 */	
	public boolean usesEditRectangle()
	{
		return true;
	}
	
	/**
	 * Returns the edit rectangle for this {@link Operator}. An
	 * edit rectangle is a sub-section of this {@link Operator}'s
	 * output image for use in Edit Mode.
	 * @return the current edit rectangle
	 */	
	public Rectangle getEditRectangle()
	{
		// Null is returned if the conversion fails.
		Rectangle rect = null;
		try
		{
			rect = convertLocalToSourceResult(localROIRectangle);
		}
		catch (ApplicationException e)
		{
			e.printStackTrace();
		}
		return rect;
	}

	/**
	 * Signals an edit data change for this {@link Operator}. The given rectangle is not stored.
	 * @param editRect the new edit rectangle
	 * @param isAdjusting passed on with the edit data change notification
	 */	
	public void setEditRectangle(Rectangle editRect,boolean isAdjusting)
	{
		try
		{
			processOperatorEditDataChanged(isAdjusting);
		} 
		catch (ApplicationException e) 
		{
			e.printStackTrace();
		}
	}
		
    /**
     * Returns an appropriate look-up table that will result in a binary image.
     * The LUT values are 0 for values below the threshold and the maximum value
     * for values at or above the threshold.
     * @param componentSize the number of bits per pixel
     * @param threshold the threshold value for the binary image
     * @param extrema extrema of this source image
     * @return a LookupTableJAI appropriate for this threshold
     */ 
    private  LookupTableJAI getLUT(int componentSize, double threshold, double[][]extrema) throws ApplicationException
    {
        int num_values;
        byte lut8[];
        short lut16[];
        int j;
        LookupTableJAI lut = null;
        
        // The threshold is a percent of the band-0 range found by the extrema step, not of the
        // full bit depth. For example, with min 20, max 220 and threshold 50 the cut-off is
        // (220-20)*50/100+20 = 120, so values 120 and above become white.
        double actual_threshold = (extrema[1][0]-extrema[0][0])*threshold/100.0 + extrema[0][0];
 
        switch(componentSize)
        {
        case 8:
            num_values=256;
            lut8 = new byte[num_values];
            // Entry 0 always maps to 0, whatever the threshold, and the loop starts at 1. A
            // cut-off at or below 1 therefore still leaves pure black as background.
            lut8[0]=0;
            
            for(j=1; j<lut8.length;j++)
            {
        		if(j< actual_threshold)
                {
        			lut8[j]=(byte)0;
                }
        		else
                {
        			lut8[j]=(byte)255;
                }
            }
 
            lut = new LookupTableJAI(lut8);
            break;
 
        case 16:
            num_values=65536;
            lut16 = new short[num_values];
            lut16[0] = 0;
            
            for(j=1; j<lut16.length;j++)
            {
        		if(j<actual_threshold)
                {
        			lut16[j]=(short)0;
                }
        		else
                {
        			// -1 as a short is 0xFFFF, the largest unsigned 16-bit value. The table is
        			// built as unsigned (the true argument below) so it matches the USHORT gray
        			// image.
        			lut16[j]=(short)-1;
                }
            }
            
            lut = new LookupTableJAI(lut16,true);
            break;
        default:
            throw new ApplicationException("Error 153: The given bit depth is not supported.");
        }
        
 
        return lut;
    }
 
    /**
     * Computes the extent of a non-background object in the source image 
     * using the current threshold value.
	 * @throws ApplicationException 
     */
    private Rectangle getCropRectangle() throws ApplicationException
    {
    	// Thresholds the image to black and white, then records where values change along each row
    	// and column to find the object's extent.
    	DebuggerService debugger = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		debugger.logMessage(this, "Entering getCropRectangle().");
		
    	getGuiService().setGuiWaitText(myBundle.getString("Crop.status.computing.message"));
    	    
		// ---------------------------------------------------
		// Preprocessing
		// convert any non bw images
		//----------------------------------------------------			
    	RenderedOp opGray = null;
	    int nBands = getSourcePlanarImage().getNumBands();
	    int width = getSourcePlanarImage().getWidth();
	    int height = getSourcePlanarImage().getHeight();
	    
	    // convert to grayscale if necessary.
	    ParameterBlock pb = new ParameterBlock();
	    pb.addSource(getSourcePlanarImage());

	    if(getSourcePlanarImage().getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
	    {
	    	ColorSpace cs =  ColorSpace.getInstance(ColorSpace.CS_GRAY);
		    // Any non-gray source becomes 16-bit unsigned gray. After this the look-up table only
		    // meets component sizes it supports for those images; an 8-bit gray source takes the
		    // 8-bit branch.
		    ColorModel cm = new ComponentColorModel(cs,new int[] {16}, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		    pb.add(cm);
		    ImageLayout layout = new ImageLayout();
		    layout.setColorModel(cm);
		    SampleModel sampleModel = cm.createCompatibleSampleModel(width, height);
		    layout.setSampleModel(sampleModel);
		    RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
		    opGray = JAI.create("ColorConvert",pb,hints);
		    debugger.logMessage(this, "GetCropRectangle - had to create opGray.");
	    }
    	else  // just use original as opGray...
		{
			debugger.logMessage(this, "GetCropRectangle - Using existing opGray.");
    		opGray = JAI.create("null",pb);	
		}
    			
		// ---------------------------------------------------
		// Step One - find maximum and minimum values using subsampled data
		//----------------------------------------------------			
		// determine extrema, for automatic thresholding
	    int desired_width = 400;
	    // The extrema pass samples a grid about 400 columns wide that keeps the aspect ratio. For
	    // example, 4000x3000 gives desired_height 300 and a step of 10 in both directions.
	    int desired_height = Math.max(1, desired_width*height/width);
	    int sx = width / desired_width;
	    int sy = height / desired_height;
	    // Images narrower than the target size give a step of 0, so the steps are raised to 1 and
	    // every pixel is sampled.
	    if (sx < 1)
	    	sx = 1;
	    if (sy < 1)
	    	sy = 1;
	     
	    ParameterBlock pb_extrema = new ParameterBlock();
	    pb_extrema.addSource(opGray);
	    pb_extrema.add(null);
	    pb_extrema.add(sx);
	    pb_extrema.add(sy);
	
		double[][] extrema = (double[][])(JAI.create("extrema", pb_extrema).getProperty("extrema"));
	
	    // find maximum value (depends on bit depth)
	    double pixMax = Math.pow(2.0, (double) opGray.getColorModel().getComponentSize(0))-1.0;

	// ---------------------------------------------------
	// Step 2 - extract the threshold data at full resolution
	//----------------------------------------------------
		// Set up threshold look-up table
	    
	    ParameterBlock pb2 = new ParameterBlock();
	    pb2.addSource(opGray);
	    pb2.add(getLUT(opGray.getColorModel().getComponentSize(0),threshold,extrema)); // threshold value
	    RenderedOp opThresh =  JAI.create("lookup",pb2);
	    
	    // The whole thresholded image is rendered into one in-memory raster, so memory grows with
	    // the full source size, not the subsampled size.
	    Raster srcData = opThresh.createInstance().getAsBufferedImage().getData();
	    debugger.logMessage(this, "Have image Data.");

		
		// ---------------------------------------------------
		// Step 3.a - initialize measurement arrays
		//----------------------------------------------------				
	    int []right = new int[height];
	    int []left = new int[height];
	    int []bottom = new int[width];
	    int []top = new int[width];

	    double [] prev_top = new double[width];
	    double [] crop_top = new double[width];
	    double [] prev_bottom = new double[width];
	    double [] crop_bottom = new double[width];
	    
	    for(int j=0; j<width; j++)
	    {
	    	bottom[j]=height;
	    	top[j]=0;
	    	prev_top[j]=0.0;
	    	crop_top[j]=0.0;
	    	prev_bottom[j]=pixMax;
	    	crop_bottom[j]=pixMax;
	    }
	    
	    debugger.logMessage(this, "Start scanning data");

		// ---------------------------------------------------
		// Step 3.b -  scan each line of image and record ROI limits
		//----------------------------------------------------				
	    for(int x=0; x<height; x++)
	    {
	    	if (x%256==0)
	    	{
	    		getGuiService().setGuiWaitProgress(x/256,height/256);
	    	}
		        
		    // get all of the data
		    double c0;
		    double c1 = 0.0;
		    double c2 = 0.0;
		    double c3 = pixMax;
		    double c4 = pixMax;
		    double lastC0;
		    double lastC4;
		    // A row with no change keeps right = width and left = 0. A column with no change keeps
		    // bottom = height and top = 0. These are the extreme values the min/max step below
		    // starts from.
		    right[x]=width ;
		    left[x]=0;
		        		    
		    for(int y=0; y<width; y++)
		    {
		        c0 = srcData.getSampleDouble(y,x,0);            	
		        c0 = srcData.getSampleDouble(y,x,0);
		        c0 = srcData.getSampleDouble(y,x,0);
		        c0 = srcData.getSampleDouble(y,x,0);
		        
		        // keep track of the last values, but we don't need them for 0 and width
		        lastC0 = c1;
		        c1 = srcData.getSampleDouble(y,x,0);
		        lastC4 = c3;
		        // Reads the mirrored column, so c3 moves right to left while c1 moves left to
		        // right.
		        c3 = srcData.getSampleDouble(width-y-1,x,0);
	
		        // read in the data for a given top down position
		        prev_top[y] = crop_top[y];
		        crop_top[y] = srcData.getSampleDouble(y,x,0);
	
		        // read in the data for bottom up
		        prev_bottom[y] = crop_bottom[y];
		        // Reads the mirrored row, so the bottom arrays move upward while the top arrays
		        // move downward.
		        crop_bottom[y] = srcData.getSampleDouble(y,height-x-1,0);
		        
	
		        // edge detection...
		        if(y>0 && x > 0)
		        {
		        	if (lastC4!=  c3)
		        	{
		        		right[x]= width-y-1 ;
		        	}
		   		
		        	if (lastC0!=c1)
		        	{
			        	left[x]=y;        		
			    		
			        	}
	
			        if (prev_bottom[y] != crop_bottom[y])
			        {
			        	bottom[y] = height-x-1;
			        }
			        
			        if (prev_top[y] != crop_top[y])
			        {
			        	top[y] = x;
			        }
			   }
		    }	
	    }

		    int local_x0, local_y0, local_x1, local_y1;
		    
		    // The smallest right-scan change and the largest left-scan change give the two
		    // horizontal limits. The vertical limits come the same way from the bottom and top
		    // scans.
		    local_x0 = getMin(right);
		    local_x1 = getMax(left);
			local_y0 = getMin(bottom);
		    local_y1 = getMax(top);		    		    

		    int local_width, local_height, local_min_x, local_min_y;
		    
		    // Absolute difference and min keep the rectangle valid whichever limit came out
		    // larger.
		    local_width = Math.abs(local_x1-local_x0);
		    local_height = Math.abs(local_y1-local_y0);
		    
		    local_min_x = Math.min(local_x0,local_x1);
		    local_min_y = Math.min(local_y0,local_y1);
		    
		    // if the rectangle is 5 pixels or narrower...not good enough
		    if(local_width <=5)
		    {
		    	local_width = width;
		    	local_min_x = 0;
		    }
		    if(local_height <=5)
		    {
		    	local_height = height;
		    	local_min_y = 0;
		    }
	
			    if (local_min_x < 0) local_min_x = 0;
			    if (local_min_y < 0) local_min_y = 0;
			    
			    System.out.println("x0 = " + local_x0);
			    System.out.println("y0 = " + local_y0);
			    System.out.println("x1 = " + local_x1);
			    System.out.println("y1 = " + local_y1);
			    System.out.println("rx = " + local_min_x);
			    System.out.println("ry = " + local_min_y);
			    System.out.println("rw = " + local_width);
			    System.out.println("rh = " + local_height);
	
			    debugger.logMessage(this, "Finished getCropRectangle(): " +local_min_x+ ", " +local_min_y+ ", " +local_width+ ", " +local_height);
			    
	            return new Rectangle(local_min_x,local_min_y,local_width,local_height);

		  }
	
	/**
	 * Needs a non-empty array; index 0 is read without a check.
	 */
	private int getMax(int[] array)
	{
		int val = array[0];
		
		for(int j=1; j<array.length; j++)
		{
			if(array[j]>val)
				val=array[j];
		}
		return val;
	}
	
	/**
	 * Needs a non-empty array; index 0 is read without a check.
	 */
	private int getMin(int[] array)
	{
		int val = array[0];
		
		for(int j=1; j<array.length; j++)
		{
			if(array[j]<val)
				val=array[j];
		}
		return val;
	}
	
	private double getStdDev(int[] array)
	{
		double std=0.0;
		double sum=0.0;
		
		for(int x = 0; x<array.length;x++)
		{
			sum += (double)array[x];
		}
		
		double mean = sum/(double)array.length;
		
		double variance = 0.0;
		for(int x = 0; x<array.length;x++)
		{
			variance += Math.pow(((double)array[x]-mean),2.0);
		}
		
		std = Math.sqrt(variance/(double)array.length);
		
		return std;
	}
	
	private void trimROIRectangle() throws ApplicationException
	{
		int width = getSourcePlanarImage().getWidth();
		int height = getSourcePlanarImage().getHeight();
		    
		// Rules for each axis: a rectangle wholly outside resets to the full span, and one running
		// past the far edge is clipped to it. A width under 1 becomes one pixel at the far edge,
		// and a negative origin shrinks the size and moves to 0. For example, x=-10 and width 50
		// on a 100-wide image gives x 0 and width 40.
		if(localROIRectangle.x + localROIRectangle.width <= 0 || localROIRectangle.x >= width)	// reset if we have a completely invalid rect
		{
			localROIRectangle.x = 0;
			localROIRectangle.width = width;
		}
		
		if(localROIRectangle.x+localROIRectangle.width > width )
			localROIRectangle.width = width-localROIRectangle.x;
		    	
		if(localROIRectangle.width < 1 )	// if our translation trims the ROI too much
		{
		    localROIRectangle.width = 1 ;
		    localROIRectangle.x = width - localROIRectangle.width;
		}
		    	    	
		if(localROIRectangle.x<0)
		{
			localROIRectangle.width += localROIRectangle.x;
			localROIRectangle.x = 0;
		}
		    
		if(localROIRectangle.y + localROIRectangle.height <= 0 || localROIRectangle.y >= height)	// reset if we have a completely invalid rect
		{
			localROIRectangle.y = 0;
			localROIRectangle.height = height;
		}
		
		if(localROIRectangle.y+localROIRectangle.height > height)
		    localROIRectangle.height = height-localROIRectangle.y;
		    	
		if(localROIRectangle.height < 1 )
		{
		    localROIRectangle.height = 1 ;
		    localROIRectangle.y = height - localROIRectangle.height;
		}
		    	    	
		if(localROIRectangle.y<0)
		{
			localROIRectangle.height += localROIRectangle.y;
			localROIRectangle.y = 0;
		}
	}
	
	/**
	 * Given the localROIRectangle we scale and translate it to the size with respect to the original source image.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException
	{
		Point p0 = new Point(localROIRectangle.x,localROIRectangle.y);
		Point p1 = new Point(p0.x + localROIRectangle.width,p0.y+localROIRectangle.height);
		Point scaled_p0 = getSourceTreatment().convertToOriginal(p0);
		Point scaled_p1 = getSourceTreatment().convertToOriginal(p1);

		// Both corners go through the source treatment, so the ROI keeps its meaning if earlier
		// treatments scale or move the image.
		roiRectangle = new Rectangle(scaled_p0.x,scaled_p0.y,scaled_p1.x-scaled_p0.x,scaled_p1.y - scaled_p0.y);

	}
	
	/**
	 * Given the roiRectangle relative to the original source image, we scale and translate it
	 * back into localROIRectangle.
	 */
	private void convertOriginalToLocallROI() throws ApplicationException
	{
		Point p0 = new Point(roiRectangle.x,roiRectangle.y);
		Point p1 = new Point(p0.x + roiRectangle.width,p0.y+roiRectangle.height);
		Point scaled_p0 = getSourceTreatment().convertFromOriginal(p0);
		Point scaled_p1 = getSourceTreatment().convertFromOriginal(p1);
		Rectangle r = new Rectangle();
		// Min and abs keep the rectangle valid even if the conversion swaps the order of the
		// corners.
		r.x = Math.min(scaled_p0.x, scaled_p1.x);
		r.y = Math.min(scaled_p0.y, scaled_p1.y);
		r.width = Math.abs(scaled_p1.x - scaled_p0.x);
		r.height = Math.abs(scaled_p1.y - scaled_p0.y);
		
		localROIRectangle = r;
	}
	
	/**
	 * Given a point in the input image, return the
	 * corresponding point in this {@link Treatment}'s
	 * output image.
	 * 
	 * @param p the point to convert
	 * @return the converted point
	 * @throws ApplicationException 
	 */
	public Point convertToOutput(Point p) throws ApplicationException
	{
		Point newPoint = p;
		if(isEnabled())
		{			
			// The crop shift is removed first and the rest goes to the superclass. convertToInput
			// applies the same steps in reverse order.
			int newX = p.x - localROIRectangle.x;
			int newY = p.y - localROIRectangle.y;
		
			newPoint = new Point(newX, newY);
		}
		
		return super.convertToOutput(newPoint);
	}
	
	/**
	 * Given a point in this {@link Treatment}'s output image, 
	 * return the corresponding point in the input image.
	 * 
	 * @param p the point to convert
	 * @return the converted point
	 * @throws ApplicationException 
	 */
	public Point convertToInput(Point p) throws ApplicationException
	{	
		Point newPoint = super.convertToInput(p);
		
		if(isEnabled())
		{
			int newX = newPoint.x + localROIRectangle.x;
			int newY = newPoint.y + localROIRectangle.y;
	
			return new Point(newX, newY);
		}
		else
			return new Point(newPoint);
	}
	
	public void copySettings(Operator op) throws ApplicationException
	{
		super.copySettings(op);
		
		if(op instanceof AutoCropTreatment)
		{
			// Rectangles are copied so the two operators never share mutable state.
			localROIRectangle = new Rectangle(((AutoCropTreatment)op).localROIRectangle);
			roiRectangle = new Rectangle(((AutoCropTreatment)op).roiRectangle);
			threshold = ((AutoCropTreatment)op).threshold;
		}
	}
	
	public String getIconName() throws ApplicationException
    {
    	return "crop_operator.png";
    }
 
	public void initData(double maxThresh)
	{
		threshold = maxThresh;
	}
	
    /** 
     * Computes the bounding box of the pixels that differ from the top-left (background) pixel.
     */
    public Rectangle SimpleBoundingBox(PlanarImage inImage) throws ApplicationException
    {
    	((DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger")).logMessage(this, "Entering SimpleBoundingBox()...");
    	
    	
		int width=inImage.getWidth();
		int height=inImage.getHeight();
		int numBand = inImage.getSampleModel().getNumBands();
		int[] data = new int[numBand];
		RandomIter it= RandomIterFactory.create(inImage, null);	
		int[] background = new int[numBand];
		// The top-left pixel defines the background for all four scans.
		it.getPixel(0, 0, background);

		//Vertical and and horizontal scan
		for (int i=0; i<width; i++)
		{
			for (int j=0; j<height; j++)
			{
				it.getPixel(i, j, data);
				if  (isDifferent(data, background)==true)
				{
					leftEdge = i;
					break;
				}
			}
			//if previous loop is termiated, stop the current one
			if (isDifferent(data, background)==true)  
				break;
			}
		
		
		for (int i=width-1; i>=0; i--)
		{
			for (int j=0; j<height; j++)
            {
				it.getPixel(i, j, data);
				if  (isDifferent(data, background)==true)
    					{
					rightEdge = i;
    						break;
    					}
            }
            if (isDifferent(data, background)==true) break;
		}
		
		for (int j=0; j<height; j++)
		{
            for (int i=0; i<width; i++)
            {
		    	it.getPixel(i, j, data);
				if  (isDifferent(data, background)==true)
				{
					topEdge = j;
	                break;
				}
            }
		//if inline loop is termiated, stop the current one 
		    if (isDifferent(data, background)==true)  
		    	break;
		}
		
		
		for (int j=height-1; j>=0; j--)
		{
			for (int i=0; i<width; i++)
			{
				it.getPixel(i, j, data);
				if  (isDifferent(data, background)==true)
				{
					bottomEdge = j;
					break;
				}
			}
			//if inline loop is termiated, stop the current one
			if (isDifferent(data, background)==true)  
				break;
		}

		getBoundingBox();

        return getBoundingBox();
    }
    /**
     * to check if the current pixel is not equal
     * the background color
     */
    protected boolean isDifferent(int[] data, int[] background) throws ApplicationException
    {
		double colorDifference = 0;;
		// Each edge field keeps its previous value when no differing pixel is found.
		double intensityRatio = 100.0;
		
		intensityRatio = ((double)(data[0]-background[0]))/((double)background[0])*100.0;
		
		for (int i=0; i<data.length; i++)
		{
			colorDifference += (data[i]-background[i])*(data[i]-background[i]);
		}
        // The sum of squared band differences is zero only when every band matches. For example,
        // (10,20,30) against (10,20,31) gives 1, so the pixel differs.
        if (colorDifference == 0)
        {
            return false;
		}
		return true;
    }
    
	public Rectangle getBoundingBox()
	{
		// Width and height are differences of edge indices. For example, left 10 and right 50 give
		// width 40.
		return new Rectangle(leftEdge, topEdge, rightEdge-leftEdge, bottomEdge-topEdge);
	}
	
	public int getLeftEdge() {
        return leftEdge;
    }

    public int getRightEdge() {
        return rightEdge;
    }

    public int getTopEdge() {
        return topEdge;
    }

    public int getBottomEdge() {
        return bottomEdge;
    }
	
	public boolean isSlow() {return true;}	

	
	//-------------------------------------------------------------------------------------------------
	// Command Objects
	//-------------------------------------------------------------------------------------------------
	private class ThresholdCommand implements Command
	{
		double old;

		public void execute() throws ApplicationException
		{
			// Starts from the value saved when the drag began, because the slider has already
			// moved on.
			old = startThreshold;
			setThreshold(percentSlider.getValue().doubleValue(), false, false);
		}
        
		public boolean canUndo() {return true;}
        
		public void undo() throws ApplicationException
		{
			double temp=old;			
			old = getThreshold();
			
			setThreshold(temp, true, false);
        }
        
		public boolean canRedo() {return true;}
        
		public void redo() throws ApplicationException {undo();}
        
		public String getName()
        {
            return myBundle.getString("threshold.parameter.command.name");
        }
	}

	//------------------------------------------------------------------------------------
	// GuiParameterChangeListener implementation
	//------------------------------------------------------------------------------------
	/**
	 * For the {@link GuiParameterSlider} managed by this operator. Scheduled this parameter
	 * where it might wait for additional adjustment notification. Once we finally get notified
	 * that the data is 'final' create a {@link ThresholdCommand} for this data change.
	 * @throws ApplicationException 
	 */	
	public void dataChanged(GuiParameterData data, boolean isAdjusting) throws ApplicationException 
	{
		 if (data == percentSlider)
	     {
	        // The threshold at the first notification of a drag is kept. The command then undoes
	        // to the value from before the whole drag, not to an intermediate one.
	        if(startDataChange)
	        {
	        	startThreshold = threshold;
	        }
			
			if(!isAdjusting)
	    	{
				myInvoker.invoke(new ThresholdCommand());
				// Re-arms capture so the next drag records a new starting threshold.
				startDataChange = true;
	    	}
			else if(startDataChange)
			{
				startDataChange = false;
			}
		}
	}
}
