package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.ApplicationException;

/**
 * URCommand is a convenience class meant to make it easier to create a Command class that
 * supports both undo and redo.
 */
public abstract class URCommand implements Command {
	/**
	 * Indicates whether or not the command supports the "undo" action.
	 */
	public boolean canUndo() {
		// Both flags are true, so InvokerImpl moves this command between the undo and redo stacks
		// without clearing either, subject only to the size limit.
		return true;
	}

	/**
	 * Indicates whether or not the command supports the "redo" action.
	 */
	public boolean canRedo() {
		return true;
	}

	/**
	 * If the command implements a an undo action, then this method performs
	 * it's operation.
	 */
	public abstract void undo() throws ApplicationException;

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
