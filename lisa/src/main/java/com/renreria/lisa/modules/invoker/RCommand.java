package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.ApplicationException;

/**
 * RCommand is a convenience class meant to make it easier to create a Command class that
 * simply needs the ability to redo (but not undo).
 */
public abstract class RCommand implements Command {

	/**
	 * Indicates whether or not the command supports the "undo" action.
	 */
	public boolean canUndo() {
		// Because this is false, InvokerImpl clears the whole undo stack when this command is
		// executed or redone, so it never reaches the undo stack.
		return false;
	}

	/**
	 * Indicates whether or not the command supports the "redo" action.
	 */
	public boolean canRedo() {
		return true;
	}
	
	/**
	 * Undo is not supported by this command, so this method does nothing.
	 */
	public void undo() throws ApplicationException {
	}

	/**
	 * If the command implements an redo action, then this method performs
	 * it's operation.
	 */
	public abstract void redo() throws ApplicationException;

	/**
	 * Executes the command. 
	 */
	public abstract void execute() throws ApplicationException;
	
	/**
	 * Returns the name of this Command for use in menu items that display actions
	 * that can be undone.
	 * 
	 */
	public abstract String getName();

}
