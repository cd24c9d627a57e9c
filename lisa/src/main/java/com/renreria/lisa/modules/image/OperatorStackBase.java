package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The Operator Stack Base class is a list of Operator objects.<br>
 * The list maintains the changes between operators by listening to operator
 * data changes and propagating them to the next operator.
 *
 */
public abstract class OperatorStackBase implements OperatorStack, OperatorListener, Serializable{

	/** The list of Operator objects */
	protected List<Operator> operatorStack= new ArrayList<Operator>();
	
	/** Source Operator object */
	protected transient Operator sourceOperator=null;
	
	/** Final Operator Object */
	protected transient Operator finalOperator=null;
	
	/** Operator stack ID */
	private long id;

	/** The list of listeners */
	private transient WeakHashMap<OperatorListener, Void> listeners	= null;
	
	/** Whether we are in real time mode or not */
	protected transient boolean realTimeMode=false;
	
	/** Proxy to the invoker loaded by the GUI, for redo/undo */
	protected transient Invoker myInvoker=null;
	
	/** Whether the Operator Stack is enabled or not.<br>
	 * If the stack is disabled, the source image is returned instead
	 */
	protected boolean enabled=true;

	/**
	 * Returns the source or null
	 * @return Returns the source or null
	 */
	public Operator getSourceOperator(){
		return sourceOperator;
	}
	
	/**
	 * Sets the source
	 * 
	 * @param sourceOperator The source
	 * @throws ApplicationException 
	 */
	public void setSourceOperator(Operator sourceOperator) throws ApplicationException{
		// The chain runs from the source, through the list operators in order, to the final
		// operator. When the list is empty, the final operator reads straight from the source.
		// finalOperator is read as a field here, so if it does not exist yet, only the stored
		// source changes. The source, final operator, listeners and invoker are transient, so they
		// are null after deserialization until they are set again.
		this.sourceOperator=sourceOperator;
		// Forward to the first operator in the list if any
		if(operatorStack.size()>0){
			operatorStack.get(0).setSourceOperator(this.sourceOperator);
		}else{
			if(finalOperator!=null)
				finalOperator.setSourceOperator(this.sourceOperator);
		}
	}
	
	/**
	 * Returns the final Operator in the list.
	 * 
	 *@return Returns the final Operator object
	 * @throws ApplicationException 
	 */
	public abstract Operator getFinalOperator() throws ApplicationException;
	
	/**
	 * Returns the number of items in the stack
	 * @return Returns an int containing the number of items in the stack
	 */
	public int size(){
		return operatorStack.size();
	}
	
	/**
	 * Returns an Operator from the list
	 * @param index The index position in the list
	 * @return Returns the Operator
	 */
	public Operator getOperator(int index){
		return operatorStack.get(index);
	}
	
	/**
	 * Returns the Operator Stack as a BufferedImage
	 * @return Returns the Operator Stack as a BufferedImage
	 * @throws ApplicationException 
	 */
	public BufferedImage getAsBufferedImage() throws ApplicationException{
		return getFinalOperator().getAsBufferedImage();		
	}

	/**
	 * Returns an operator of the stack as a BufferedImage
	 * @param index The index position in the list
	 * @return Returns the operator at the given index as a BufferedImage
	 * @throws ApplicationException 
	 */
	public BufferedImage getAsBufferedImage(int index) throws ApplicationException{
		return getOperator(index).getAsBufferedImage();
	}
	
	/**
	 * Adds an Operator to the list<br>
	 * The addition also involves:<br>
	 * <li>Registering this class to listen to changes in the Operator object</li>
	 *  <li>Changing the source of this Operator based on the position in the list</li>
	 * @param operator
	 *            The Operator to add to the list
	 * @throws ApplicationException 
	 */
	public void addOperator(Operator operator) throws ApplicationException{

		DebuggerService debugger=(DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		int lastIndex=0;
		debugger.logMessage(this, "OperatorStackBase.addOperator");
		if(operatorStack.size()==0){
			debugger.logMessage(this, "OperatorStackBase.addOperator: adding first operator");
			// Adding first entry in the stack
			// Set source to stack source
			operator.setSourceOperator(getSourceOperator());
		}else{
			// Stack not empty, set source to the last operator of the stack
			lastIndex=operatorStack.size()-1;
			debugger.logMessage(this, "OperatorStackBase.addOperator: adding at index "+lastIndex);
			// The new operator is appended, so it reads from the current last entry: with entries
			// A and B, a new C takes B as its source.
			operator.setSourceOperator(operatorStack.get(lastIndex));
		}
		// Finally, update the source of the final operator
		debugger.logMessage(this, "OperatorStackBase.addOperator: Setting the source of the final operator.");
		// getFinalOperator may create the final operator at this point. Rewiring it to the new
		// operator keeps it at the end of the chain.
		getFinalOperator().setSourceOperator(operator);
		debugger.logMessage(this, "OperatorStackBase.addOperator: stack size was zero");
		// The stack listens to its own operators, so their changes reach the stack listeners
		// through operatorDataChanged.
		operator.registerOperatorListener(this);
		debugger.logMessage(this, "OperatorStackBase.addOperator: adding the operator ");
		operatorStack.add(operator);
		debugger.logMessage(this, "OperatorStackBase.addOperator: calling the data change listeners");
		// The notification names the added operator, not the final one, and passes colorChange as
		// false.
		operatorDataChanged(operator,false);
	}

	/**
	 * Get the index of an Operator is the list
	 * 
	 * @param operator	The Operator object to find the index for.<br>
	 * 					Returns -1 if not found
	 * @return Returns the index of the Operator in the list
	 */
	public int getIndexOf(Operator operator){
		return operatorStack.indexOf(operator);
	}
	
	/**
	 * Removes an Operator object from the list<br>
	 * The following tasks are performed on removal:
	 * <li>The source of the next Operator is updated.</li>
	 * <li>The final operator source is updated if removing the last Operator</li>
	 * <li>The listener is removed</li>
	 * <li>The operator is removed from the list</li>
	 * <li>A data change is reported</li>
	 * @param operator
	 *            The Operator to remove
	 * @throws ApplicationException 
	 */
	public void removeOperator(Operator operator) throws ApplicationException{
		// indexOf uses equals, so the first equal entry is the one relinked and removed.
		int indexOf = operatorStack.indexOf(operator);
		// Relinking is done before removal, while the indexes still point at the neighbours. With
		// A, B, C, removing B makes C read from A, and removing C makes the final operator read
		// from B.
		int stackSize=operatorStack.size();
		
		if(indexOf<0)
			throw new ApplicationException("Error 127: The operator requested for removal was not found: "+operator.getLocalizedLabel());
		
		// Operator found
		// Removal of the only operator ?
		if(stackSize==1){
			// Forwards the final operator to the source
			getFinalOperator().setSourceOperator(getSourceOperator());
		}else if(indexOf==0){
			// Removal of first operator, set the source of the next operator to the source of the stack
			operatorStack.get(indexOf+1).setSourceOperator(getSourceOperator());
		}else if((indexOf+1)==stackSize){
			// Removal of last operator
			// Set final source to the operator before
			getFinalOperator().setSourceOperator(operatorStack.get(indexOf-1));
		}else{
			// Removal somewhere in the middle of the list, link the next operator to the previous one
			operatorStack.get(indexOf+1).setSourceOperator(operatorStack.get(indexOf-1));
		}
		// Remove listener
		operator.removeOperatorListener(this);
		// Remove operator from list
		operatorStack.remove(operator);
		// Report data change
		operatorDataChanged(getFinalOperator(), false);
	}

	/**
	 * Inserts a single Operator into the list
	 * 
	 * @param index
	 *            The index position to insert the Operator
	 * @param operator
	 *            The Operator object to insert in the list
	 * @param sendEvent
	 *            If true, report a data change
	 * @throws ApplicationException 
	 */
	public void insertOperator(int index, Operator operator, boolean sendEvent) throws ApplicationException{
		// An index equal to the size is allowed and appends. Only an index above the size is
		// rejected, and that check runs before the listener is registered.
		int stackSize=0;
		
		// Check for index out of bounds
		if(index>operatorStack.size())
			throw new ApplicationException("Error 128: Index out of range in insertOperator");
		
		// Register for listening to data change
		operator.registerOperatorListener(this);
		
		// Add to the list
		operatorStack.add(index, operator);
	
		// This is the size after the insert, so an index of size minus one means the operator went
		// to the end.
		stackSize=operatorStack.size();
		
		// Insert operator and move down rest of the stack
		// Modify source of the operator being inserted
		if(index==0){
			// Inserting at the first index, take stack source
			operatorStack.get(0).setSourceOperator(getSourceOperator());
		}else{
			// Inserting B between A and C: here B reads from A, and below C is moved onto B.
			operatorStack.get(index).setSourceOperator(operatorStack.get(index-1));
		}
		
		// Modify source of operator immediately after
		if((index+1)==stackSize){
			// Inserted at the end of the stack, set final operator source to this operator
			getFinalOperator().setSourceOperator(operatorStack.get(index));
		}else{
			operatorStack.get(index+1).setSourceOperator(operatorStack.get(index));
		}
		// Passing false lets a caller insert several operators and report once.
		if(sendEvent)
			operatorDataChanged(operator, false);
	}

	/**
	 * Retrieves the ID of this Operator node
	 * 
	 * @return Returns a long containing the ID of this Operator node
	 */
	public long getId(){
		return id;
	}

	/**
	 * Sets the ID of this Operator node
	 * @param id The ID of this Operator node
	 */
	public void setId(long id){
		this.id=id;
	}
	
	/**
	 * Returns an iterator on the Operator stack
	 * @return Returns an iterator on the Operator stack
	 */
	public Iterator<Operator> iterator(){
		return operatorStack.iterator();
	}

	/**
	 * Register an Operator listener
	 * 
	 * @param listener
	 *            The OperatorListener to register
	 */
	public void registerOperatorListener(OperatorListener listener){
		// The map is created on first registration. It is transient, so a deserialized stack has
		// no listeners until one registers.
		if(listeners==null){
			listeners=new WeakHashMap<OperatorListener, Void>();
		}
		// Keys are held weakly: a listener with no other strong reference can be dropped by
		// garbage collection and then receives no events. Registering the same listener twice
		// keeps one entry, so it is called once.
		listeners.put(listener, null);
	}

	/**
	 * Remove an Operator listener
	 * 
	 * @param listener
	 *            The OperatorListener to remove
	 */
	public void removeOperatorListener(final OperatorListener listener){
		if(listeners!=null){
			listeners.remove(listener);
		}
	}

	/**
	 * Dispatches a data change
	 * 
	 * @param source
	 *            The object source of the data change
	 * @param colorChange
	 *            If true, the source of the change is Operator colors
	 * @throws ApplicationException 
	 */
	public void operatorDataChanged(Operator source, boolean colorChange) throws ApplicationException{
		// Listeners are called in no set order. A listener must not register or remove listeners
		// while being called, since the key set iterator is fail-fast. An exception from one
		// listener stops dispatch to the rest.
		if(listeners!=null){
			Iterator<OperatorListener> i=listeners.keySet().iterator();
			while(i.hasNext()){
				i.next().operatorDataChanged(source, colorChange);
			}
		}
	}

	/**
	 * 
	 * Dispatches a "edit view" data change.<br>
	 * 
	 * @param source
	 *            The object source of the data change
	 * @param colorChange
	 *            If true, the source of the change is Operator colors
	 * @throws ApplicationException
	 */
	public void operatorEditDataChanged(Operator source, boolean colorChange) throws ApplicationException{
		if(listeners!=null){
			Iterator<OperatorListener> i=listeners.keySet().iterator();
			while(i.hasNext()){
				i.next().operatorEditDataChanged(source, colorChange);
			}
		}
	}
	
	/**
	 * Proxy method to the Invoker loaded by the GUI for redo/undo
	 * 
	 * @param myInvoker
	 *            The Invoker loaded by the GUI
	 */
	public void setInvoker(Invoker myInvoker){
		this.myInvoker=myInvoker;
	}
	
	/** The command to set the enable attribute on this Class */
	protected class EnableCommand implements Command{

		boolean old, cur;

		/**
		 * Instantiation
		 * 
		 * @param cur
		 *            The new value
		 */
		public EnableCommand(boolean cur){
			// old is filled in by execute, not here.
			this.cur=cur;
		}

		/**
		 * Executes the command
		 */
		public void execute() throws ApplicationException{
			old=isEnabled();
			// Passing false applies the value directly; true would hand a new command to the
			// invoker again.
			setEnabled(cur, false);
		}

		/**
		 * Returns true according to the undo capability
		 * 
		 * @return True
		 */
		public boolean canUndo(){
			return true;
		}

		/**
		 * Undo the modification done on the state after Execute has been called.
		 * 
		 * @throws ApplicationException
		 */
		public void undo() throws ApplicationException{
			// Undo swaps old and cur, so redo can call undo to swap back. With cur true on a
			// disabled stack: execute gives old false and enabled true; undo gives old true, cur
			// false and enabled false; redo makes enabled true again.
			boolean s=old;
			old=isEnabled();
			cur=s;
			setEnabled(cur, false);
		}

		/**
		 * Returns true according to the redo capability
		 * 
		 * @return Returns true
		 */
		public boolean canRedo(){
			return true;
		}

		/**
		 * Redo the modification done on the state after Undo has been called.
		 * 
		 * @throws ApplicationException 
		 */
		public void redo() throws ApplicationException{
			undo();
		}

		/**
		 * Returns the name of the command
		 * 
		 * @return Returns the name of the command
		 */
		public String getName(){
			return "Set CheckBox";
		}
	}
	
	/**
	 * Returns whether the operator stack is enabled
	 * 
	 * @return Returns true if the stack is enabled
	 */
	 public boolean isEnabled(){
		 return enabled;
	}
	
	/**
	 * Returns whether an Operator of the stack has modified its data or not
	 * 
	 * @return Returns true if the data has been modified
	 */
	public boolean isChanged(){
		
		// Only list operators are checked, not the source or the final operator. An empty stack
		// gives false.
		Iterator<Operator> it=operatorStack.iterator();
		while(it.hasNext()){
			if((it.next()).isChanged()){
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * Copies the settings (enabled state and ID) of an operator stack into this operator stack
	 * @param stack The stack to copy
	 * @throws ApplicationException
	 */
	public void copySettings(OperatorStack stack) throws ApplicationException{
		// Stacks of any other class are ignored.
		if(stack instanceof OperatorStackBase){
			DebuggerService debugger=(DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
			debugger.logMessage(this, "copySettings");
			// Only the enabled field and the ID are copied, so both stacks then carry the same ID.
			enabled=((OperatorStackBase)stack).enabled;
			id=((OperatorStackBase)stack).id;
		}
	}

	/**
	 * Prints debugging information for this operator stack
	 */
	public void printDebugInfo(){
		String s;
		Iterator<Operator> i=operatorStack.iterator();
		while(i.hasNext())
		{
			// Only the class names of list operators are printed, to standard output.
			s=i.next().getClass().getName();
			System.out.println("  "+s);		
		}	
	}
	
	
}
