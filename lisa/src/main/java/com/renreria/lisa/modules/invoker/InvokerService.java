package com.renreria.lisa.modules.invoker;

/**
 * Implemented by InvokerModule, which builds every Invoker as an InvokerImpl and replaces any
 * Invoker already registered under the same name.
 */
public interface InvokerService {
	
	/*
	 * Creates a new Invoker with the given name.
	 */
	public Invoker addInvoker(String name);
	
	/*
	 * Creates a new Invoker with the given name and adds the given invokerListener to the Invoker.
	 */
	public Invoker addInvoker(String name, InvokerListener listener);
	
	/*
	 * Creates a new Invoker with the given name and adds the given invokerListener to the Invoker.
	 * Also sets the given stack size for the stack list of the created Invoker.
	 */
	public Invoker addInvoker(String name, InvokerListener listener, int stackSize);
	
	/*
	 * Returns the invoker associated with the given name.
	 */
	public Invoker getInvoker(String name);
	
	/*
	 * Removes the invoker associated with the given name.
	 */
	public void removeInvoker(String name);
	
	/*
	 * Returns the application wide default invoker.
	 */
	public Invoker getDefaultInvoker();
	
	/*
	 * Returns the currently active invoker.
	 */
	public Invoker getActiveInvoker();
	
	/*
	 * Sets the currently active invoker to the invoker with the given name.
	 */
	public void setActiveInvoker(String name);
}
