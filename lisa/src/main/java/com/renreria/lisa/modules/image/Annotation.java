package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 *
 * Superclass all for annotation operators.
 */
public abstract class Annotation extends Operator
{
	public static final transient float MAX_STROKE_SIZE = 50.0f; //stroke size can exceed this, but it may be a better idea to reduce
	public static final transient int MAX_FONT_SIZE = 300;
	
	protected transient DebuggerService bug = null;
  
  //the image
  protected transient java.awt.image.BufferedImage image = null;
 
  private transient RenderedOp opColorCopy = null;
  
  public Annotation()
  {
  	try
		{
  		bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		}
		catch (ApplicationException e)
		{
			e.printStackTrace();
		}
  }
  
  
  /**
  * Creates the image.<br>
  * Calls one of the process methods, depending on the change that occured.
  */
 public RenderedOp getRenderedNode() throws ApplicationException
 {
 	// The branches below run in priority order and exactly one runs per call: initialization, then
 	// source switch, then source change, then enable change, then default. A pending enable change
 	// is left set while a switch or source change is handled, so it is processed on a later call.
 	bug.logMessage(this,"getRenderedNode");
   if(getSourceOperator() == null) {
     throw new ApplicationException("Error 119: The source operator has not been defined.");
   }
   
   
   // An upstream annotation hands over its BufferedImage directly, so annotations chain on plain
   // images rather than one JAI node per step.
   if (getSourceOperator() instanceof com.renreria.lisa.modules.image.Annotation)
   {
		 	image = getSourceAnnotation().getImage();
   }
   else if (getSourceOperator() instanceof com.renreria.lisa.modules.image.Treatment)
   {
	   	// A changed or switched treatment source forces a new color copy. Otherwise the existing
	   	// copy is only re-pointed at the refreshed source op. In both cases image becomes a fresh
	   	// BufferedImage snapshot.
	   	updateSourceRenderedOp(); //refreshes the source rendered op
	   	if (getSourceOperator().isChanged() || sourceSwitched)
	   		opColorCopy=null;
	   	if (opColorCopy==null)
    			opColorCopy = getColorCopy(getSourceRenderedOp());
    	else
    		opColorCopy.setSource(getSourceRenderedOp(),0);
    	image = opColorCopy.createInstance().getAsBufferedImage();
   }
 
   // First call only. opEnable wraps the image, and theRenderedOp wraps opEnable, so callers keep
   // one node while later calls swap opEnable's source.
   if (theRenderedOp == null)
   { 
     bug.logMessage(this,"Treatment initialization for "+getLocalizedLabel());
     // Markers are cleared before initAnnotation because initialization already covers any pending
     // switch or change.
     sourceSwitched = false; //clear marker
     getSourceOperator().setChanged(false); //clear marker
     
     initAnnotation(); //create the image
     
     ParameterBlock pb = new ParameterBlock();
     // When disabled and a color copy exists (the source is a Treatment), the unannotated copy is
     // shown instead of the annotated image.
     if (enabled || opColorCopy==null)
     	pb.addSource(image);
     else 
     	pb.addSource(opColorCopy);
     
     opEnable = JAI.create("null",pb);
     
     theRenderedOp = JAI.create("null",opEnable);
    
     setChanged(true);
   }
   else if(sourceSwitched) 
   {
    bug.logMessage(this,"Treatment source switched for "+getLocalizedLabel());
    sourceSwitched = false; //clear marker
    getSourceOperator().setChanged(false); //clear marker
    
    processSourceSwitch();
    
    // The enable node is re-pointed at the image as it stands after the subclass processing.
    opEnable.setSource(image,0);
    
    //need to force an update on recorded annotations. Otherwise, 
    // an example of this issue is that movable text tool selection
    // stops showing after a switch in source.
    if(!enabled) {
    	setSourceChanged(true);
    }
    
    setChanged(true);
   }
   else if(getSourceOperator().isChanged())
   {
	   bug.logMessage(this,"Treatment source changed for "+getLocalizedLabel());
	   getSourceOperator().setChanged(false); //clear marker
	   
	   // Dimensions are refreshed before the subclass reprocesses.
	   updateSourceDimension();
	     
	   processSourceChange();
     
	   opEnable.setSource(image,0);
     
	   if(!enabled) {
		   setSourceChanged(true);
	   }
	    
	   setChanged(true);
   }
   else if(enableChanged)
   {
		bug.logMessage(this,"Annotation enable changed for "+getLocalizedLabel());
		// This marker is cleared only here; the switch and source-change branches leave it set.
		enableChanged = false; //clear marker
     
		updateSourceDimension();
     
		processEnableChange();
		
		opEnable.setSource(image,0);
		
		//need to remove the source changed setting as enable is such a big change that it must
		// force a repeat.
		setSourceChanged(false);
     
		setChanged(true);
   }
   else
   {
   	// Nothing flagged. setChanged is not called, so downstream is not told of a change.
   	processDefault();
   	
   	opEnable.setSource(image,0);
   	}
   
   return theRenderedOp;
 }

 /**
  * Subclass hooks, one for each branch of getRenderedNode and getImage.
  */
 abstract protected void initAnnotation() throws ApplicationException;
 
 abstract protected void processSourceSwitch() throws ApplicationException;
 
 abstract protected void processSourceChange() throws ApplicationException;
 
 abstract protected void processEnableChange() throws ApplicationException;
 
 abstract protected void processDefault() throws ApplicationException;
  
 public java.awt.image.BufferedImage getAsBufferedImage() throws ApplicationException
 {
   return getRenderedNode().getAsBufferedImage();
 }
  
  /**
  * Used extensively throughout the annotation operator chain
  * 
  * We never wrap/encapsulate an annotation treatment in an opEnable, just
  * pass along the BufferedImage as we have calculated it.
  * 
  * @return the BufferedImage of the rendered node.
  * 
  */
 public java.awt.image.BufferedImage getImage() throws ApplicationException
 {
 	// Same dispatch as getRenderedNode, but the source-change, enable and default branches never
 	// touch opEnable, and the image is returned instead of theRenderedOp.
 	bug.logMessage(this,"getImage");
   if(getSourceOperator() == null) {
     throw new ApplicationException("Error 119: The source operator has not been defined.");
   }
   
   if (getSourceOperator() instanceof com.renreria.lisa.modules.image.Annotation)
   {
		 	image = getSourceAnnotation().getImage();
   }
   else if (getSourceOperator() instanceof com.renreria.lisa.modules.image.Treatment)
   {
	   	updateSourceRenderedOp(); //refreshes the source rendered op
	   	
	   
	   	if (getSourceOperator().isChanged() || sourceSwitched)
	   		opColorCopy=null;
	   	if (opColorCopy==null)
    			opColorCopy = getColorCopy(getSourceRenderedOp());
    	else
    		opColorCopy.setSource(getSourceRenderedOp(),0);
    	image = opColorCopy.createInstance().getAsBufferedImage();
   }
 
   if (theRenderedOp == null)
   { 
     bug.logMessage(this,"Treatment initialization for "+getLocalizedLabel());
     sourceSwitched = false; //clear marker
     getSourceOperator().setChanged(false); //clear marker
     
     initAnnotation(); //create the image
     
     ParameterBlock pb = new ParameterBlock();
     if (enabled || opColorCopy==null)     
     	pb.addSource(image); 
     else
     	pb.addSource(opColorCopy);
     
     opEnable = JAI.create("null",pb);
     
     theRenderedOp = JAI.create("null",opEnable);
    
     setChanged(true);
   }
   else if(sourceSwitched) 
   {
    bug.logMessage(this,"Treatment source switched for "+getLocalizedLabel());
    sourceSwitched = false; //clear marker
    getSourceOperator().setChanged(false); //clear marker
    
    processSourceSwitch();
    
    opEnable.setSource(image,0);
    
    //need to force an update on recorded annotations. Otherwise, 
    // an example of this issue is that movable text tool selection
    // stops showing after a switch in source.
    if(!enabled) {
    	setSourceChanged(true);
    }
    
    setChanged(true);
   }
   else if(getSourceOperator().isChanged())
   {
	   bug.logMessage(this,"Treatment source changed for "+getLocalizedLabel());
	   getSourceOperator().setChanged(false); //clear marker
	   
	   updateSourceDimension();
	     
	   processSourceChange();
     
		 if(!enabled) {
    	    setSourceChanged(true);
		 }
	    
		 setChanged(true);
   }
   else if(enableChanged)
   {
		bug.logMessage(this,"Treatment enable changed for "+getLocalizedLabel());
		enableChanged = false; //clear marker
     
		updateSourceDimension();
     
		processEnableChange();
		
		//need to remove the source changed setting as enable is such a big change that it must
		// force a repeat.
		setSourceChanged(false);
     
		setChanged(true);
   }
   else
   {
   	processDefault();
   }
   
   return image;
 }
 
 /**
 * Event called when adding an operator to an OperatorStack.
 * @Override Operator.setSourceOperator
 */
public void setSourceOperator(Operator op) throws ApplicationException
{
		super.setSourceOperator(op);
  }

 /**
  * The source must be an Annotation, or the cast throws ClassCastException.
  */
 public Annotation getSourceAnnotation()
 {
   return (Annotation) getSourceOperator();
 }
 
 public Treatment getSourceTreatment()
 {
   return (Treatment) getSourceOperator();
 }
 
 public RenderedOp getEditNode() throws ApplicationException {
    bug.logMessage(this,"getEditNode");
   		return getRenderedNode();
 }

	/**
	 * Shrinking is applied at the chain's source treatment so annotations work on the smaller
	 * image, and enlarging is applied at this output. For example, 0.5 gives source 0.5 and this
	 * 1.0, while 2.0 gives source 1.0 and this 2.0.
	 */
	public void setEditNodeScale(float inScale) throws ApplicationException {
		
		this.editModeScale = inScale;
	
		Treatment rawImage = this.getAnnotationChainSourceTreatment();
		
		if (inScale < 1.0f) {
			this.setOutputScale(1.0f);
			rawImage.setOutputScale(inScale); //so the chain is scaled earlier
		} else {
			rawImage.setOutputScale(1.0f);
			this.setOutputScale(inScale);//so the end result is scaled
		}
	}

public int getEditNodePreScaleWidth() throws ApplicationException {
    
   // Below 1 the shrink happens upstream, so the size comes from the source treatment. opEnable
   // exists only after the first getRenderedNode or getImage call.
   if (editModeScale < 1.0f)
   {
    return this.getAnnotationChainSourceTreatment().getEditNodePreScaleWidth();
   }
    return opEnable.getWidth();
 }
 
 public int getEditNodePreScaleHeight()  throws ApplicationException {
    
   if (editModeScale < 1.0f)
   {
    return this.getAnnotationChainSourceTreatment().getEditNodePreScaleHeight();
   }
    return opEnable.getHeight();
 }

  private RenderedOp getColorCopy(final RenderedOp ro) throws ApplicationException {

    //get current size
    int width = ro.getWidth();
    int height = ro.getHeight();
    
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(ro);
 	 if (ro.getColorModel().getColorSpace().getType() != 1000) {
   }
    return JAI.create("null", pb);
  }
  
  @Override
protected PlanarImage getSourcePlanarImage() throws ApplicationException
  {
    // Built once and cached. An existing color copy is reused rather than rebuilt.
    if (sourcePlanarImage == null)
    {
      if (opColorCopy == null)
      	opColorCopy = getColorCopy(getSourceRenderedOp());
    	sourcePlanarImage = opColorCopy.createInstance();
    }
    return sourcePlanarImage;
  }

  
/**
 * Follows source links until the first Treatment. The loop has no other exit, so the chain must
 * contain a Treatment.
 */
public Treatment getAnnotationChainSourceTreatment() {
		Operator theChainSourceTreatment = getSourceOperator();
		while (true) {
    		if (theChainSourceTreatment instanceof Treatment) {
		    	break;
		    }
		    theChainSourceTreatment = theChainSourceTreatment.getSourceOperator();
		}
		return (Treatment) theChainSourceTreatment;
	}
	
 @Override
public void flush() throws ApplicationException
 {
   super.flush();
   // Drops the cached BufferedImage after the base flush.
   image = null;
 }

}
