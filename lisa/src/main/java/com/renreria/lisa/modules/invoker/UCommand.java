package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.ApplicationException;

/**
 * UCommand is a convenience class meant to make it easier to create a Command class that
 * needs the ability to undo (but not redo).
 */
public abstract class UCommand implements Command {

	/**
	 * Indicates whether or not the command supports the "undo" action.
	 */
	public boolean canUndo() {
		// Because this is true, InvokerImpl keeps this command on the undo stack, subject only to
		// its size limit.
		return true;
	}

	/**
	 * Indicates whether or not the command supports the "redo" action.
	 */
	public boolean canRedo() {
		// Because this is false, undoing this command in InvokerImpl clears the redo stack,
		// dropping any commands undone before it.
		return false;
	}

	/**
	 * If the command implements a an undo action, then this method performs
	 * it's operation.
	 */
	public abstract void undo() throws ApplicationException;

	/**
	 * Redo is not supported by this command, so this method does nothing.
	 */
	public void redo() throws ApplicationException {
		return;
	}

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
