package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.OperatorStackBase;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * This class handles metaData annotations for 2D images. It implements the
 * OperatorStack interface by subclassing OperatorStackBase. FinalTreatment is
 * an internal class of MetaDataStack that creates the metadata and draws it on
 * the image
 * 
 * 
 */
public class MetaDataStack extends OperatorStackBase implements Serializable {

	/**
	 * The source treatment of this stack, stored as the source operator.
	 */
	public Treatment getSourceTreatment () {
		// The cast requires the source operator to be a Treatment.
		return (Treatment) super.getSourceOperator ();
	}


	public void setSourceTreatment (Treatment theTreatment) throws ApplicationException
	{
		
		super.setSourceOperator (theTreatment);
		
		
	}


	/**
	 * The final treatment in the stack. This is the point you should connect to
	 * if you do not know the exact treatment you want. It will insure all real
	 * treatments are performed before it.
	 */
	public Operator getFinalOperator () throws ApplicationException {
		
		// The final operator is created lazily on first request, using the source operator and
		// invoker current at that moment. addOperator and insertOperator reset its source later.
		if (finalOperator == null)
		{
			// Create it
			
			finalOperator = new FinalTreatment ();
			finalOperator.setSourceOperator (sourceOperator);
			finalOperator.setInvoker (myInvoker);
			
		}
		return finalOperator;
	}


	public Treatment getFinalTreatment () throws ApplicationException
	{
		return (Treatment) getFinalOperator ();
	}
	/**
	 * Adds the passed operator to the end of this operator stack and informs
	 * the listeners that the data changed.
	 * 
	 * @param new_op
	 *            The new Operator to add to the stack.
	 */
	public void addOperator(Operator new_op) throws ApplicationException {
		
		// The new operator is appended. Like every operator in this stack, it reads the stack's
		// source directly rather than the operator before it, and FinalTreatment draws them all
		// onto one copy of that source.
		DebuggerService module = (DebuggerService) Application.getUtilities()
				.getModuleManager().getModule("debugger");

		module.logMessage (this, "addOperator: registering OperatorListener");
		// new_op must be a MetaDataAnnotation, because the setOurStack call below casts it after
		// it has been added to the list.
		new_op.registerOperatorListener(this);
		
		module.logMessage (this, "addOperator: adding the operator ");
		// Add the op to our internal stack
		operatorStack.add(new_op);

		// Set the ourStack reference for the MetaDataAnnotation...
		((MetaDataAnnotation)new_op).setOurStack(this);
		
		// Since we are appending this set the sourceOperator
		new_op.setSourceOperator(getSourceOperator ());

		// Tell the final Operator what the new source is
		getFinalOperator ().setSourceOperator(sourceOperator);
		
		// Mark the source as changed
		if (getSourceOperator () != null)
		{
			getSourceOperator ().setChanged(true);
		}

		module.logMessage (this, "addOperator: calling the data change listeners");
		// Inform the listeners our data changed
		operatorDataChanged(new_op, false);
	}

	/**
	 * Removes the passed Operator from this MetaDataStack and fires a data
	 * changed for the final operator.
	 * 
	 * @param to_remove
	 *            The Operator to remove from the stack.
	 */
	public void removeOperator(Operator to_remove) throws ApplicationException {
		
		// Remove the listers
		to_remove.removeOperatorListener(this);

		// Remove it from our internal stack
		operatorStack.remove(to_remove);

		// Fire a data changed so it will all be updated
		operatorDataChanged(getFinalOperator (), false);
	}

	/**
	 * Insert the Operator at the index specified. Bumps all operators
	 * currently at or after the specified index up one.
	 * 
	 * @param index
	 *            where you want the new Operator in the stack.
	 * @param op
	 *            The new Operator.
	 * @param fireChange
	 *            If true, informs the listeners that the data changed.
	 */
	public void insertOperator(int index, Operator op, boolean fireChange)
			throws ApplicationException {
		// Make sure the index is in the range of the operatorStack
		// note we allow index to be == to operatorStack.size () because
		// we can add a null op at the end of the stack
		if (index > operatorStack.size())
			throw new ApplicationException(
					"Error 128: Index out of range in insertOperator");

		// Register the OperatorListener
		op.registerOperatorListener(this);

		// Add the Operator to our internal stack at the appropriate location
		// This will bump the rest of the stack down		
		operatorStack.add(index, op);
				
		// Set the ourStack reference for the MetaDataAnnotation...
		((MetaDataAnnotation)op).setOurStack(this);
		
		// Set the sourceOperator of the inserted operator
		op.setSourceOperator(getSourceOperator ());

		// Tell the final Operator what the new source is
		getFinalOperator ().setSourceOperator(sourceOperator);
		
		// Mark the source as changed
		if (getSourceOperator () != null)
		{
			// As in addOperator, the inserted operator reads the stack's source directly. The
			// index only fixes its order, which decides its line within its corner when drawn. An
			// index above size() is rejected before anything is registered.
			getSourceOperator ().setChanged(true);
		}

		// If we want to fire the change
		if (fireChange) {
			// Inform the listeners our data changed
			operatorDataChanged(op, false);
		}
	}
	
	/**
	 * Enables or disables the creating annotation. Sets the enable state for the
	 * finalOperator and fires an OperatorDataChanged event. Unlike the superclass
	 * implementation, this method does not notify the Operators in the stack that
	 * their enables have changed, since they don't change it outside the context
	 * of the stack.
	 * 
	 * @param set_enable
	 *            True will enable the Operator, false will disable.
	 * @param use_invoker
	 *            If true will invoke via the EventLoop.
	 */
	public void setEnabled(boolean set_enable, boolean use_invoker)
		throws ApplicationException {
		
		// Just get out if we're already in the desired state.
		if (this.enabled == set_enable)
		  return;
		
		// Asking for the current state returns early, so no event fires. Through the invoker, the
		// change is handed to an EnableCommand and enabled is not changed in this call.
		if (use_invoker) {
			EnableCommand enable_command = new EnableCommand(set_enable);

			myInvoker.invoke(enable_command);
		}
		else {
			
			// finalOperator is used directly here, so getFinalOperator must already have created
			// it before a direct (non-invoker) call.
			this.enabled = set_enable;
			
			// It's been set already, now pass it to the only Treatment in the stack
			finalOperator.setEnabled (enabled, false);
			
			// Now fire an OperatorDataChanged event
			super.operatorDataChanged(finalOperator, false);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.modules.image.Operator#flush()
	 */
	public void flush() throws ApplicationException {
		
		// Without a final operator nothing is flushed, the source included. Otherwise the final
		// operator is flushed before its source.
		if (finalOperator == null)
			return;
		
		// Call flush on the final Operator
	    finalOperator.flush ();

		if (sourceOperator == null)
			return;
		
		// Call flush on the source Operator
	    sourceOperator.flush ();
		
	}
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.Operator#isFlushed()
	 */
	public boolean isFlushed () throws ApplicationException
	{
		// A stack missing either its source or its final operator counts as flushed.
		if (sourceOperator == null || finalOperator == null)
			return true;
		
		return (finalOperator.isFlushed () && sourceOperator.isFlushed ());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.modules.image.OperatorStackBase#operatorDataChanged(com.renreria.lisa.modules.image.Operator,
	 *      boolean)
	 */
	public void operatorDataChanged (Operator who, boolean flag)
		throws ApplicationException {

		// The sourceOperatorData has changed for our MetaDataStack.
		// Mark the source operator as changed so everyone down stream gets it.
		if (getSourceOperator() != null) {
			// The flag is set before the superclass notifies listeners, so anything they trigger
			// already sees the source as changed.
			getSourceOperator().setChanged(true);
		}
		
		// Do the rest of it
		super.operatorDataChanged(who, flag);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.modules.image.OperatorStackBase#copySettings(com.renreria.lisa.modules.image.OperatorStack)
	 */
	public void copySettings(OperatorStack from_stack)
			throws ApplicationException {
		super.copySettings(from_stack);
		// Annotations are copied only from another MetaDataStack. For any other stack only the
		// superclass copy runs.
		if (from_stack instanceof MetaDataStack) {
			DebuggerService debugger = (DebuggerService) Application.getUtilities()
			.getModuleManager().getModule("debugger");  
			MetaDataStack oms = (MetaDataStack)from_stack;
			TreatmentService service = (TreatmentService) Application
			.getUtilities().getModuleManager().getModule("treatment");
			
			for (int i =0; i <  oms.size() ; i++){
				
				MetaDataAnnotation tempMetaDataAnno = (MetaDataAnnotation)oms.getOperator(i);
				debugger.logMessage ( this, "copySettings: generating "  + tempMetaDataAnno.getName() );
				System.out.println ( "MetaDataStack.CopySettings: generating "  + tempMetaDataAnno.getName() );
				// A new annotation of the same name comes from the treatment service and takes the
				// other annotation's settings. It is then appended with addOperator, which marks
				// the source changed and fires a data change once per annotation.
				MetaDataAnnotation copyTo = service.getMetaDataAnnotation(tempMetaDataAnno.getName());
				debugger.logMessage ( this, "copySettings: copying "  + tempMetaDataAnno.getName() );
				System.out.println ( "MetaDataStack.CopySettings: copying "  + tempMetaDataAnno.getName() );
				copyTo.copySettings(tempMetaDataAnno);
				
				debugger.logMessage ( this, "copySettings: adding "  + copyTo.getName() );
				System.out.println ( "MetaDataStack.CopySettings: adding "  + copyTo.getName() );
				this.addOperator(copyTo);
			}
		}

	}

	/**
	 *  Internal class of MetaDataStack that actually creates and draws the metaData
	 * 
	 * 
	 */
	public class FinalTreatment extends Treatment implements Serializable {

		/** Reference to our MetaDataGuiService Module */
		MetaDataGuiService metaDataGuiService = null;

		/** The Image we copy our data into buffer into */
		private BufferedImage image;
		
		/**
		 * The only constructor for a FinalTreatment.
		 */
		public FinalTreatment() {
			super();
			name = "FinalTreatment";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Treatment#initRenderedNode()
		 */
		protected void initRenderedNode() throws ApplicationException {

			// Get our metaDataGuiService Module for the defaults
			metaDataGuiService = (MetaDataGuiService)Application.getInstance()
			.getModuleManager()
			.getModule("metadatagui");
			
			// Draw the metaData elements
			draw();
	
			// Create opEnable
			opEnable = JAI.create("null", image);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Treatment#processSourceSwitch()
		 */
		protected void processSourceSwitch() throws ApplicationException {
			
			// opEnable is a JAI "null" operation that passes its source through, so it acts as the
			// switch. When enabled it reads the annotated buffer, and when disabled it reads the
			// source op as is.
			if (enabled) {
				// Draw the metaData elements
				draw();

				opEnable.setSource(image, 0);
			}
			else {
				opEnable.setSource(getSourceRenderedOp(), 0);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Treatment#processSourceChange()
		 */
		protected void processSourceChange() throws ApplicationException {

			// When disabled nothing is redrawn, and opEnable keeps whatever source it was last
			// given.
			if (enabled) {
				// Draw the annotations in the source image buffer
				draw();

				opEnable.setSource(image, 0);
			}

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Treatment#processEnableChange()
		 */
		protected void processEnableChange() throws ApplicationException {
			
			// The buffer is redrawn only if the source changed; otherwise the image from the last
			// draw is reused.
			if (enabled) {
				// If the source has changed, update the opEnable
				if ( isSourceChanged ()) {
					// Update the current render source buffer
					draw();
				} 
				opEnable.setSource(image, 0);
			}
			else {
				opEnable.setSource(getSourceRenderedOp(), 0);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Operator#getLocalizedLabel()
		 */
		public String getLocalizedLabel() {
			return "FinalTreatment";
		}

		public GuiParameterSet getGuiParameterSet() throws ApplicationException {
			return null;
		}

		public void resetToDefault(boolean reset_xy) throws ApplicationException {
		
		}

		protected void setGuiEnabled(boolean guiEnable) throws ApplicationException {
			
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Operator#getEditNode()
		 */
		public RenderedOp getEditNode() throws ApplicationException {
			// We return our RenderedOp
			return getRenderedNode();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.renreria.lisa.modules.image.Treatment#getLocalizedTooltip()
		 */
		public String getLocalizedTooltip() {
			return "FinalTreatment";
		}
		
		/**
		 * A Helper method to draw the metaData on the image.
		 * 
		 * @throws ApplicationException
		 */
		void draw() throws ApplicationException	{
						
			// We make a copy of the planarImage
			// by calling the getAsBufferImage...
			// NOTE: It is not a real deep copy, just not live
			// if you change pixels and want that reflected, 
			// you will need to call syncAllPixels...
			getDebugger().logMessage(this, "draw");
			
			// Each draw replaces image with a fresh copy of the current source, so marks from an
			// earlier draw are not carried over.
			image = getSourcePlanarImage().getAsBufferedImage();			
			Graphics2D g = image.createGraphics();
			
			int upperLeftCount = 0;
			int upperRightCount = 0;
			int lowerLeftCount = 0;
			int lowerRightCount = 0;
			boolean displayable = true;
			
			// Our render reference point
			Point p = new Point();

			// Get the image height and width
			int iWidth = image.getWidth();
			int iHeight = image.getHeight();
			// Font size is a fraction of the shorter image side, so text scales with the image. A
			// factor of 0.03 on a 512 by 400 image gives round(0.03 * 400) = 12. It is set on
			// every annotation, including ones that end up without a new position.
			int fontSize = Math.round(metaDataGuiService.getFontSize()*Math.min(iWidth, iHeight));
			getDebugger().logMessage(this, "fontSize = " + fontSize);
			// Annotations are placed in stack order, so within a corner, earlier operators take
			// the lines nearest that corner's edge. The stack must hold only MetaDataAnnotation
			// objects.
			for (MetaDataAnnotation md : (List<MetaDataAnnotation>) (List) MetaDataStack.this.operatorStack) {
				
				md.setFontSize(fontSize);
				if(md.getLocation().equals("upper.left")){
					// Each corner holds at most getMaxLinesPerCorner lines. An annotation with a
					// named location beyond that limit gets no new position.
					if (upperLeftCount < metaDataGuiService.getMaxLinesPerCorner()){
						p.x = Math.round(iWidth*metaDataGuiService.getOffsetX());
						p.y = Math.round(iHeight*((upperLeftCount+1)*metaDataGuiService.getLineSpacing() - metaDataGuiService.getOffsetY()));
						md.setPosition(p);
						
						upperLeftCount++;
					}
						
				}
				else if(md.getLocation().equals("upper.right")){
					if (upperRightCount < metaDataGuiService.getMaxLinesPerCorner()){
						// x is measured back from the right edge. A width of 512 with an x offset
						// of 0.02 gives x = round(512 * 0.98) = 502, against 10 for the left
						// corners.
						p.x = Math.round(iWidth*(1 - metaDataGuiService.getOffsetX()));
						p.y = Math.round(iHeight*((upperRightCount+1)*metaDataGuiService.getLineSpacing() - metaDataGuiService.getOffsetY()));
						md.setPosition(p);
						
						upperRightCount++;
					}
				}
				else if(md.getLocation().equals("lower.left")){
					if (lowerLeftCount < metaDataGuiService.getMaxLinesPerCorner()){
						p.x = Math.round(iWidth*metaDataGuiService.getOffsetX());
						p.y = Math.round(iHeight* (1-(metaDataGuiService.getOffsetY() + lowerLeftCount*metaDataGuiService.getLineSpacing() )));
						md.setPosition(p);
						
						lowerLeftCount++;
					}
				}
				
				else if(md.getLocation().equals("lower.right")){
					if (lowerRightCount < metaDataGuiService.getMaxLinesPerCorner()){
						p.x = Math.round(iWidth*(1 - metaDataGuiService.getOffsetX()));
						p.y = Math.round(iHeight*(1-(metaDataGuiService.getOffsetY() + lowerRightCount*metaDataGuiService.getLineSpacing() )));
						md.setPosition(p);
						lowerRightCount++;
					}
				}
				else {
					// No known location: place it in the first corner with room left
					if (upperLeftCount < metaDataGuiService.getMaxLinesPerCorner()){
						getDebugger().logMessage(this, "Adding upper left");
						p.x = Math.round(iWidth*metaDataGuiService.getOffsetX());
						p.y = Math.round(iHeight*((upperLeftCount+1)*metaDataGuiService.getLineSpacing() - metaDataGuiService.getOffsetY()));
						md.setPosition(p);
						// Writing the chosen corner back into the annotation means later draws
						// place it through the matching named branch instead of this fallback.
						md.setLocation("upper.left", true, false, false);
						upperLeftCount++;
					}
					else if (upperRightCount < metaDataGuiService.getMaxLinesPerCorner()){
						getDebugger().logMessage(this, "Adding upper right");
						p.x = Math.round(iWidth*(1 - metaDataGuiService.getOffsetX()));
						p.y = Math.round(iHeight*((upperRightCount+1)*metaDataGuiService.getLineSpacing() - metaDataGuiService.getOffsetY()));
						md.setPosition(p);
						md.setLocation("upper.right", true, false, false);
						upperRightCount++;
					}
					else if (lowerLeftCount < metaDataGuiService.getMaxLinesPerCorner()){
						getDebugger().logMessage(this, "Adding lower left");
						p.x = Math.round(iWidth*metaDataGuiService.getOffsetX());
						p.y = Math.round(iHeight*(1-(metaDataGuiService.getOffsetY() + lowerLeftCount*metaDataGuiService.getLineSpacing())));
						md.setPosition(p);
						md.setLocation("lower.left", true, false, false);
						lowerLeftCount++;
					}
					else if (lowerRightCount < metaDataGuiService.getMaxLinesPerCorner()){
						getDebugger().logMessage(this, "Adding lower right");
						p.x = Math.round(iWidth*(1 - metaDataGuiService.getOffsetX()));
						p.y = Math.round(iHeight*(1 - (metaDataGuiService.getOffsetY() + lowerRightCount*metaDataGuiService.getLineSpacing())));
						md.setPosition(p);
						md.setLocation("lower.right", true, false, false);
						lowerRightCount++;
					}
					else{
						// This is reached only when all four corners are full. The annotation is
						// logged by its key and is not positioned.
						getDebugger().logMessage(this, "Unable to display MetaDataAnnotation for " + md.getMetaDataKey());
						displayable = false;
					}
				}
				
				getDebugger().logMessage(this, 
						"ulCount = " + upperLeftCount + 
						", urCount = " + upperRightCount + 
						", llCount = " + lowerLeftCount + 
						", lrCount = " + lowerRightCount);
				
				if(displayable)
					md.drawGraphics(g, false, false);
			}
			g.dispose();
		}
	}
}
