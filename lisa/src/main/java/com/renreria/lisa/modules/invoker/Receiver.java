package com.renreria.lisa.modules.invoker;

/**
 * The Receiver object is a participant in the "Command" design pattern.  The
 * Receiver is notified to perform an action.
 * 
 * @see Command
 * @see InvokerImpl
 */

public interface Receiver  {
	/**
	 * Performs the action of the command.
	 * 
	 */
	public void action();
}
