package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.treatments.SourceTreatment;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.ROI;
import javax.media.jai.RenderedOp;

/**
 * Base class for all treatments
 */
public abstract class Treatment extends Operator{
	
	/** The result rendered operation */
	protected transient RenderedOp opResult=null;

	/** The ROI for this treatment */
	protected transient ROI theROI=null;

	/**
	 * Returns the rendered node for this treatment.
	 * 
	 * @return Returns the RenderedOP result
	 */
	public RenderedOp getRenderedNode() throws ApplicationException{
		// A SourceTreatment heads the chain, so the source checks and source updates below are
		// skipped for it.
		boolean isSourceTreatment=(this instanceof SourceTreatment);
		
	    // SANITY CHECK
		if(isSourceTreatment==false){
			if(getSourceOperator()==null){
				throw new ApplicationException("The source treatment has not been defined.");
	    	}	
	    	
	    	// Need to get the rendered image from the source to base the 
	    	// following tests BEFORE actually using it!
	    	updateSourceRenderedOp();
		}

		// First call: build the rendered node
		if(theRenderedOp==null){
			// This is the first call. The source's changed flag is cleared because this build
			// already uses the source's current state; if it were left set, the next call would
			// process the same change again. A pending switch is covered by the build as well.
			getDebugger().logMessage(this, "Treatment initialization for "+getLocalizedLabel());
			// Reset the changed flag of the source
			if(!isSourceTreatment)
				getSourceOperator().setChanged(false);
			
			sourceSwitched=false;
			
			// Update source dimension information
			if(!isSourceTreatment)
				updateSourceDimension();
			
			// Initialise the rendered operation
			initRenderedNode();

			// Create the output scale operation
			ParameterBlock pb=new ParameterBlock();
			// opEnable is the input, so initRenderedNode has to run first. Both axes use
			// outputScale with no translation, and scaling is bilinear: at 0.5, a 2000x1000 image
			// renders at 1000x500.
			pb.addSource(opEnable);pb.add(outputScale);pb.add(outputScale);pb.add((float)0.0);pb.add((float)0.0);pb.add(new InterpolationBilinear());
			opOutputScale=JAI.create("scale", pb);
			// The JAI "null" operation passes its source through unchanged, so this node carries
			// the scaled result and is the one returned on every later call.
			theRenderedOp=JAI.create("null", opOutputScale);
			 
			// Set the changed flag to true to propagate to the next treatment
			setChanged(true);

		}else if(sourceSwitched==true){
			// Only one branch runs per call, in the order build, switch, source change, enable
			// change. A switch clears the source's changed flag, so a change arriving at the same
			// time is handled as part of the switch.
			getDebugger().logMessage(this, "Treatment source switched for "+getLocalizedLabel());
			sourceSwitched=false;
			
			// Reset the changed flag of the source
			getSourceOperator().setChanged(false);
			// Update source dimension information
			updateSourceDimension();
			// Process source switch
			processSourceSwitch();
			// If disabled, need to set the changed flag
			if(!isEnabled())
				setSourceChanged(true);
			
			// Set the changed flag to true to propagate to the next treatment
			setChanged(true);
			
		}else if( (isSourceTreatment==false) && (getSourceOperator().isChanged()==true)){
			// The source flag is consulted only for treatments that have a source.
			getDebugger().logMessage(this, "Treatment source changed for "+getLocalizedLabel());
			// Reset the changed flag of the source
			getSourceOperator().setChanged(false);
			// Update source dimension information
			updateSourceDimension();
			// Process source change
			processSourceChange();
			// If disabled, need to set the changed flag
			if(!isEnabled())
				setSourceChanged(true);
			// Set the changed flag to true to propagate to the next treatment
			setChanged(true);
		}else if(enableChanged==true){
			getDebugger().logMessage(this, "Treatment enable changed for "+getLocalizedLabel());
			enableChanged=false;
			// Update source dimension information
			updateSourceDimension();
			// Process enable change
			processEnableChange();
			// Once the enable change is handled, the mark set while disabled is cleared.
			setSourceChanged(false);
			// Set the changed flag to true to propagate to the next treatment
			setChanged(true);
		}else{
			// Nothing changed: theRenderedOp is returned as it stands after this hook, which does
			// nothing by default.
			processDefault();
		}
		return theRenderedOp;
	}
	
	/**
	 * Initialise the rendered operation node
	 * @throws ApplicationException 
	 */
	abstract protected void initRenderedNode() throws ApplicationException;

	/**
	 * Process a source switch
	 * @throws ApplicationException 
	 */
	abstract protected void processSourceSwitch() throws ApplicationException;
	
	/**
	 * Process a source parameters change
	 * @throws ApplicationException 
	 */
	abstract protected void processSourceChange() throws ApplicationException;

	/**
	 * Process a "enable attribute" change
	 * @throws ApplicationException 
	 */
	abstract protected void processEnableChange() throws ApplicationException;
	
	/**
	 * Method that can be overriden to process the default processing when nothing
	 * has changed
	 * @throws ApplicationException 
	 */
	protected void processDefault() throws ApplicationException{
	}
	
	/**
	 * Returns the treatment result as a BufferedImage
	 * 
	 * @return Returns the treatment result as a BufferedImage
	 */
	public BufferedImage getAsBufferedImage() throws ApplicationException{
		return getRenderedNode().getAsBufferedImage();
	}
	
	/**
	 * Returns the combination of the source image and the treatment as a
	 * BufferedImage
	 * 
	 * @param showProgressBar	True to show the treatment label as GUI wait text
	 * @return Returns the combination of the source image and the treatment as a
	 * BufferedImage
	 * @throws ApplicationException 
	 */
	public BufferedImage performOperation(boolean showProgressBar) throws ApplicationException{
		String originalText=null;
		if(showProgressBar==true){
			// The current wait text is kept so it can be put back after rendering.
			originalText=getGuiService().getGuiWaitText();
			getGuiService().setGuiWaitText(getLocalizedLabel()+"...");
		}
		// opResult must be set before this call. createInstance renders a new instance of the node
		// rather than reusing the existing one.
		BufferedImage image=opResult.createInstance().getAsBufferedImage();
		if(showProgressBar==true){
			getGuiService().setGuiWaitText(originalText);
		}
		return image;
	}
	
    /** Sets the source treatment for this treatment
     *  @param st The source treatment
     *  @throws ApplicationException 
     */
     public void setSourceTreatment(Treatment st) throws ApplicationException{
    	super.setSourceOperator(st);
     }
    
     /** Returns the source treatment */
     public Treatment getSourceTreatment(){
    	 // Throws ClassCastException if the source is an Operator that is not a Treatment.
    	 return (Treatment)super.getSourceOperator();
     }
     
     /**
      * Sets the ROI for this treatment. Does nothing by default.
      * @param roi The ROI
      */
     public void setROI(ROI roi){
    	
     }
     
     /**
      * Returns the ROI for this treatment or null
      * @return Returns the ROI or null
      */
     public ROI getROI(){
    	 return theROI;
     }

     /**
      * Returns whether the treatment supports ROI or not
      * 
      * @return Returns false by default
      */
     public boolean supportsROI(){
    	 return false;
     }

     
     /**
 	 * Flushes this treatment - all cache data are unloaded including the image
 	 * buffers and the JAI Image
 	 * @throws ApplicationException 
 	 */
 	public void flush() throws ApplicationException{
 		// Detach the result from its source before disposing it
 		BufferedImage bi=new BufferedImage(4,4,BufferedImage.TYPE_BYTE_GRAY);
 		if(opResult!=null){
 	 		// Source 0 is replaced with the small 4x4 gray image, so the disposed node keeps no
 	 		// reference to the upstream image. Clearing opResult makes a second flush skip this
 	 		// block.
 	 		opResult.setSource(bi, 0);
 	 		opResult.dispose();
 			opResult=null;	
 		}	
 		// The base class flush runs after the result node is released.
 		super.flush();
 	}

}
