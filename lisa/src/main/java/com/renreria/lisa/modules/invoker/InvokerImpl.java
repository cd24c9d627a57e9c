package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.ListIterator;

import javax.swing.JMenuItem;

/**
 * Undo/redo stacks for one invoker. Commands that can be undone go on the undo stack, and undone
 * commands that can be redone go on the redo stack. Each stack is capped at maxStackSize, where
 * zero means unbounded.
 */
public class InvokerImpl implements Invoker {
	
	/**
	 * Stack limit used by the no-argument constructor, and so by every invoker InvokerModule
	 * creates without an explicit size.
	 */
	public static final int				DEFAULT_STACK_SIZE = 16;
	
	/**
	 * Both deques push and read at the head, so the head is always the most recent command and
	 * removeLast drops the oldest.
	 */
	private 	Deque<Command>   		undoStack = new ArrayDeque<Command>();
    private 	Deque<Command> 			redoStack = new ArrayDeque<Command>();
    private 	JMenuItem				undoMenu  = null;
    private 	JMenuItem				redoMenu  = null;
    
    /**
     * The maximum size of the stack.  Setting the stack size to zero allows an
     * unlimited number of commands to be stored in the stack.
     */
    private 	int						maxStackSize = DEFAULT_STACK_SIZE;
    
    /**
     * An ArrayList allows duplicates: a listener added twice is notified twice, and remove drops
     * only one occurrence.
     */
    private 	ArrayList<InvokerListener>	listeners = new ArrayList<InvokerListener>();
    
    /**
     * Constructs the Invoker object.
     */
    public InvokerImpl() {
    	
    }
    
    /**
     * Constructs the Invoker object.
     * 
     * @param 	stackSize	The maximum size of the command stacks.
     */
    public InvokerImpl(int stackSize) {
    	// A negative value also disables the limit, because trimming only happens when
    	// maxStackSize > 0.
    	maxStackSize = stackSize;
    }
    
    /**
     * Sets the maximum size for the command stacks in the Invoker.  If this value is set to
     * zero, the stack may grow unlimited, otherwise the least recent command is removed from
     * the stack once the maximum size is reached.
     * 
     * @param	maxStackSize	 The maximum size for the command stacks.
     */
    public void setMaxStackSize(int maxStackSize) {
    	this.maxStackSize = maxStackSize;
    }
    
    /**
     * Gets the maximum size for the command stacks in the Invoker.  A return
     * value of zero means that the stacks are unlimited in size.
     * 
     * @return	The maximum size for the command stacks.
     */
    public int getMaxStackSize() {
    	return this.maxStackSize;
    }
    
    /**
     * Executes the specified Command and, if it supports undo, puts it on
     * the undo stack so the Invoker can handle undo/redo events for it.
     * <p>
     * The redo stack is cleared once the Command has been placed on the undo stack.  When
     * the Command is executed, it is up to the Command itself to notify Module objects
     * of it's execution.  The Invoker assumes nothing about a Command.
     * <p>
     * If a null Command object is passed to the invoke() method, the method 
     * simply returns.
     * 
     * @param 	command 	The Command that is being tracked by the Invoker.
     */
    public void invoke(Command command) {
    	//If command object is null, then return
    	if(command == null) {
    		return;
    	}
    	
    	//Add this command to the debugger log
		DebuggerService bug = null;
		// A failure to obtain the debugger is only printed; the command still runs.
		try {
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
			bug.logMessage("Invoker", command.getName());
		} 
		catch (ApplicationException e) {
			e.printStackTrace();
		}
    	
    	//Check to see if command implements the Undo command
    	if(command.canUndo()) {
    		//Can implement Undo, so push command onto undo stack
    		if(maxStackSize > 0) {
    			// Trimming before the push keeps the size at most the limit. With 16 entries and a
    			// limit of 16, the oldest is dropped and the push brings it back to 16.
    			if(undoStack.size() >= maxStackSize)
    				undoStack.removeLast();
    		}
    		undoStack.push(command);
    	}
    	else
    		//If the new command cannot be undone in any way, the undo stack is flushed
    		undoStack.clear();

    	
    	//Clear redo stack
    	redoStack.clear();
    	
    	//Execute the command
    	try {
    		// Both stacks are updated before execute() runs. A command that cannot be undone
    		// empties the undo stack, and any new command empties the redo stack.
    		command.execute();
    	}
    	catch(ApplicationException e) {
    		// Failure requests shutdown instead of rethrowing; if that call returns, listeners are
    		// still notified below.
    		Application.getUtilities().requestApplicationShutdown(
    				new ApplicationException("InvokerModule.Invoke. "
    						+ "There was an exception thrown during command execution.", e));
    	}
    	
	    //Handle invoker event notifications
	    processInvokerListeners();
    }
    
    /**
     * Undo the most recent Command in the Invoker.  This method can be called
     * from other Modules in the form of a menu button, keyboard shortcut, etc.
     */
    public void undo() {
    	//Retrieve the most recent Command from the stack
        Command command = null;
        
        //If there aren't any commands in the stack, just return
        if(undoStack.size() <= 0)
        	return;
        
        //Get the command
        command = undoStack.pop();
        //Check to see if we can redo
        if(command.canRedo()) {
        	//We can redo, so push it onto the redo stack
        	if(maxStackSize > 0) {
        		// Same trimming rule as the undo stack, so the redo stack also holds at most
        		// maxStackSize commands.
        		if(redoStack.size() >= maxStackSize)
        			redoStack.removeLast();
        	}
            redoStack.push(command);
        }
        else 
            //Cannot redo, so just clear the stack.
            redoStack.clear();
            
        
        //Undo the most recent Command
        try {
            // The command has already left the undo stack, and gone onto the redo stack or cleared
            // it, before its own undo runs.
            command.undo();
        }
        catch(ApplicationException e) {
            Application.getUtilities().requestApplicationShutdown(
                    new ApplicationException("InvokerModule.Invoke. "
                            + "There was an exception thrown during command undo.", e));
        }
        
	    //Handle invoker event notifications
	    processInvokerListeners();
    }
    
    /**
     * Undoes the specified number of commands, or only as many as are
     * available on the undo stack.  Passing an arbitrarily large integer
     * undoes all of the prior commands.
     * 
     * @param 	numberOfCommands 	The number of Commands to undo.
     */
    public void undo(int numberOfCommands) {
    	// Stops early once the undo stack empties; a count of zero or less does nothing.
    	for(int i=0; (i < numberOfCommands) && undoStack.size() != 0; i++)
    		undo();
    }
    
    /**
     * Redoes the most recent Command in the Invoker.  This method can be called
     * from other Modules in the form of a menu button, keyboard shortcut, etc.
     */
    public void redo() {
    	Command command = null;
        
        //If there aren't any commands in the stack, just return
        if(redoStack.size() <= 0)
        	return;

        //Get the object
        command = redoStack.pop();
        
        //Check to see if we can undo
        if(command.canUndo()) {
        	//We can undo, so push it onto the undo stack
        	if(maxStackSize > 0) {
        		// A redone command that cannot be undone clears the whole undo stack, just as
        		// invoke does.
        		if(undoStack.size() >= maxStackSize)
        			undoStack.removeLast();
        	}
            undoStack.push(command);
        }
        else
            //Cannot undo, so just clear the stack.
            undoStack.clear();
        
        //Redo the most recent Command
        try {
            command.redo();
        }
        catch(ApplicationException e) {
            Application.getUtilities().requestApplicationShutdown(
                    new ApplicationException("InvokerModule.Invoke. "
                            + "There was an exception thrown during command redo.", e));
        }
        
	    //Handle invoker event notifications
	    processInvokerListeners();

    }
    
    /**
     * Redoes the specified number of commands, or only as many as are
     * available on the redo stack.
     * 
     * @param 	numberOfCommands 	The number of Commands to redo.
     */
    public void redo(int numberOfCommands) {
    	for(int i=0; (i < numberOfCommands) && redoStack.size() != 0; i++)
    		this.redo();
    }
    
    /**
     * Called internally to inform all InvokerListener objects of an
     * InvokerEvent.
     */
    private void processInvokerListeners() {
	    // Fresh lists are built for every notification, each naming commands from most recent to
	    // oldest.
	    ArrayList<String>	undoList = new ArrayList<String>();
	    ArrayList<String>	redoList = new ArrayList<String>();
	    ListIterator<InvokerListener>		iter;

	    //Collect the names of the commands on each stack
	    for(Command c : undoStack)
	    	undoList.add(c.getName());
	    
	    for(Command c : redoStack)
	    	redoList.add(c.getName());
	    
	    //Notify each InvokerListener of the event
	    iter = listeners.listIterator();
	    // Listeners are called in the order they were added.
	    while(iter.hasNext())
	    	iter.next().invokerEvent(undoList, redoList);
	    	
    }
    
    /**
     * Adds an InvokerListener to the Invoker.  As Commands are executed,
     * the InvokerListener is notified of each execution.
     * 
     * @param 	listener 	The InvokerListener to add to the list of listeners.
     */
    public void addInvokerListener(InvokerListener listener) {
    	//Add this listener to list of listeners
    	listeners.add(listener);
    }
    
    /**
     * Removes an InvokerListener from the Invoker.  The listener will no longer
     * receive notifications of Command executions.
     * 
     * @param 	listener 	The InvokerListener to remove from the list of listeners.
     */
    public void removeInvokerListener(InvokerListener listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Lets a client determine whether or not the Invoker can undo a Command.
     * If there is at least one Command on the undo stack, this method
     * will return true, otherwise it will return false.
     * 
     * @return true if the Invoker can undo a Command, false if it cannot.
     */
    public boolean canUndo() {
        if(undoStack.size() == 0)
            return false;
        
        return true;
    }
    
    /**
     * Lets a client determine whether or not the Invoker can redo a Command.
     * If there is at least one Command on the redo stack, this method will
     * return true, otherwise it will return false.
     * 
     * @return true if the Invoker can redo a Command, false if it cannot.
     */
    public boolean canRedo() {
        if(redoStack.size() == 0)
            return false;
        
        return true;
    }
    
    /**
     * Clears the InvokerImpl of all commands.  Once called, any previous commands
     * that were executed are cleared and cannot be undone.  Clients should call
     * this method when they want to "flush" all previous commands.
     */
    public void clearInvoker() {
    	// Listeners are not notified of this clearing.
    	undoStack.clear();
    	redoStack.clear();
    }
    
    /**
     * Returns the name of the Command that would be undone in a call to 
     * undo().  This is used by other Module objects that wish to display
     * the name of the next undo action in a menu or other location.
     * 
     * @return 	The name of the next Command that could be undone.  If 
     * 			the undo stack is empty, a null value is returned.
     */
    public String getNameOfNextUndoCommand() {
    	String	commandName = null;
    	
		// getFirst is the head, the command undo() would pop next.
		if(undoStack.size() > 0)
			commandName = undoStack.getFirst().getName();
			
    	return commandName;
    }
    
    /**
     * Returns the name of the Command that would be redone in a call to 
     * redo().  This is used by other Module objects that wish to display
     * the name of the next redo action in a menu or other location.
     * 
     * @return 	The name of the next Command that could be redone.  If 
     * 			the redo stack is empty, a null value is returned.
     */
    public String getNameOfNextRedoCommand() {
    	String	commandName = null;
    	
		// Same as above: the head of the redo stack is the command redo() would pop next.
		if(redoStack.size() > 0)
			commandName = redoStack.getFirst().getName();
			
    	return commandName;
    }
}
