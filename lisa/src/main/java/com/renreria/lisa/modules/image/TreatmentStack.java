package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.treatments.NullTreatment;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.media.jai.RenderedOp;

/**
 * A stack of treatments
 */
public class TreatmentStack extends OperatorStackBase implements Serializable{

	 /** Returns the source treatment for this treatment stack */
	 public Treatment getSourceTreatment(){
		 // Throws ClassCastException if the stack source is not a Treatment.
		 return (Treatment)super.getSourceOperator();
	 }
	
	/**
	 * Sets the source treatment for this treatment stack
	 * @param sourceTreatment The source Treatment
	 * @throws ApplicationException 
	 */
	public void setSourceTreatment(Treatment sourceTreatment) throws ApplicationException{
		super.setSourceOperator(sourceTreatment);
	}
	
	/**
	 * Returns the final Operator in the list. The Null treatment has to be
	 * created in order to get the last image rendered node.
	 * 
	 * @throws ApplicationException
	 *             Passes any exception to the caller
	 * @return Returns the final Operator object
	 */
	public Operator getFinalOperator() throws ApplicationException{
		// The final operator is created on first use and fed from the stack source, which matches
		// an empty stack. addOperator and insertOperator rewire it once operators are added.
		if(finalOperator==null){
			finalOperator= new NullTreatment();
			finalOperator.setSourceOperator(sourceOperator);
		}
		return finalOperator;
	}
	
	/**
	 * Returns the final treatment of the stack
	 * 
	 * @return Returns the final treatment
	 * @throws ApplicationException
	 */
	public Treatment getFinalTreatment() throws ApplicationException{
		return (Treatment)getFinalOperator();
	}
	
	/**
	 * Gets the rendered node of the source treatment
	 * 
	 * @return Returns the rendered node of the source treatment
	 * @throws ApplicationException
	 *             Passes any exception to the caller
	 * @see com.renreria.lisa.modules.image.Treatment#getRenderedNode()
	 */
	public RenderedOp getSourceRenderedNode() throws ApplicationException{
		return getSourceTreatment().getRenderedNode();
	}

	
	/**
	 * Gets the rendered node of the final treatment
	 * 
	 * @return Returns the rendered node of the final treatment
	 * @throws ApplicationException
	 *             Passes any exception to the caller
	 * @see com.renreria.lisa.modules.image.Treatment#getRenderedNode()
	 */
	public RenderedOp getFinalRenderedNode() throws ApplicationException{
		return getFinalTreatment().getRenderedNode();
	}

	/**
	 * Gets the rendered node of a treatment
	 * 
	 * @param index
	 *            The index position of the treatment for retrieval of the
	 *            rendered node
	 * @return Returns the rendered node of the treatment
	 * @throws ApplicationException
	 *             Passes any exception to the caller
	 * @see com.renreria.lisa.modules.image.Treatment#getRenderedNode()
	 */
	public RenderedOp getRenderedNode(int index) throws ApplicationException{
		return ((Treatment)getOperator(index)).getRenderedNode();
	}

	/**
	 * Enables or disables the treatment stack
	 * 
	 * @param newEnabled
	 *            True to enable, false to disable
	 * @param usingInvoker
	 *            True to go through the invoker for undo/redo
	 * @throws ApplicationException
	 */
	public void setEnabled(boolean newEnabled, boolean usingInvoker) throws ApplicationException{
		// An unchanged value sends no command to the invoker and no event.
		if(enabled==newEnabled)
			return;
		
		if(usingInvoker){
			// myInvoker must have been set through setInvoker. The command calls back here with
			// usingInvoker false to apply the value.
			myInvoker.invoke(new EnableCommand(newEnabled));
		}else{
			enabled=newEnabled;
			int stackSize=operatorStack.size();
			
			// When disabled, or with no operators, the final operator reads straight from the
			// source and bypasses the list. The operators stay in the list and keep their links.
			// finalOperator is read as a field, so getFinalOperator must have created it before
			// this call.
			if(enabled && (stackSize>0)){
				// Enable and stack size >0, set final operator source to the last operator in the stack
				finalOperator.setSourceOperator(operatorStack.get(stackSize-1));
			}else{
				// Disable OR stack empty
				// Set final operator source to source operator
				finalOperator.setSourceOperator(sourceOperator);
			}

			// Send out the data changed notification
			operatorDataChanged(finalOperator, false);
		}
	}
	
	/**
	 * Flushes all treatments in the stack - all cache data are unloaded including the image buffers
	 * and the JAI Image.
	 * @throws ApplicationException 
	 * 
	 */
	public void flush() throws ApplicationException{
		Treatment t=null;
		// The raw cast is unchecked: a non-Treatment entry throws ClassCastException when it is
		// reached here.
		Iterator<Treatment> i=((List<Treatment>)(List)operatorStack).iterator();
		while(i.hasNext()){
			t=i.next();
			t.flush();
		}
		// The final operator is flushed too, so it must already exist.
		finalOperator.flush();
	}
	
	/**
	 * Returns true if this treatment stack has been flushed.<br>
	 * The status of all treatments is returned
	 * 
	 * @return Returns true if all treatments within the stack have been flushed
	 * @throws ApplicationException
	 */
	public boolean isFlushed() throws ApplicationException{
		Treatment t=null;
		Iterator<Treatment> i=((List<Treatment>)(List)operatorStack).iterator();
		while(i.hasNext()){
			t=i.next();
			if(t.isFlushed()==false)
				return false;
		}
		// An empty stack counts as flushed, and the final operator is not checked.
		return true;
	}
	
	/**
	 * Copies the treatment settings of the input treatment stack. For each treatment of the input stack,
	 * a new treatment is retrieved from the treatment service module, gets the settings of the treatment
	 * to copy and is added to this stack.<br>
	 * Note: The new treatment is automatically added to the stack, independent from the state of the treatment
	 * being copied (enable/disable).
	 * 
	 * @param stack The stack of treatments
	 * @throws ApplicationException
	 */
	public void copySettings(OperatorStack stack) throws ApplicationException{
		
		// Go to parent
		super.copySettings(stack);
		
		// Treatment specific code
		if(stack instanceof TreatmentStack){

			// super.copySettings has already copied the enabled flag and the ID. Copies are
			// appended after any operators this stack already holds, and each addOperator call
			// sends its own data change event.
			TreatmentStack s=(TreatmentStack)stack;

			// Retrieve the TreatmentService to get instances of treatments
			TreatmentService service=(TreatmentService) Application.getUtilities().getModuleManager().getModule("treatment");

			// Loop through the treatments of the input stack
			for(int i=0;i<s.size();i++){

				Treatment ti=(Treatment)s.getOperator(i);

				// Use the treatment service to retrieve an instance of the desired treatment class using the
				// name of the actual treatment.
				Treatment ts=service.getTreatment(ti.getName());
				
				// Forces the new treatment to get the settings of the one to copy and that's it (no propagation)
				ts.copySettings(ti);
				
				// Add to the stack
				addOperator(ts);
			}
		}
	}
	
	/**
	 * Enables or disables treatments flagged as "slow".
	 * 
	 * @param enable True to enable, false to disable
	 * @throws ApplicationException
	 */
	public void enableSlowTreatments(boolean enable) throws ApplicationException{
		// Only list entries are visited, so the final operator is never affected. Non-Treatment
		// entries and treatments not flagged as slow are left unchanged.
		Iterator<Operator> it=iterator();
		while(it.hasNext()){
			Operator op=it.next();
			if(op instanceof Treatment){
				Treatment t=(Treatment)op;
				if(t.isSlow()==true){
					t.setSlowEnabled(enable);
				}
			}
		}
	}

}
