package com.renreria.lisa.modules.invoker;

import java.util.List;

/**
 * The InvokerListener interface is used to listen for Invoker change events,
 * such as when a client executes invoker.invoke() with a Command object
 * or also when a user selects "Undo".
 * 
 *  <p>
 * If a Module would like to listen for Invoker events, it would need
 * to implement InvokerListener and call invoker.addInvokerListener(this).
 * 
 */

public interface InvokerListener {

	//Notifies this listener that an event occurred in the Invoker
	public void invokerEvent(List<String>  undoList, List<String>  redoList);  
}
