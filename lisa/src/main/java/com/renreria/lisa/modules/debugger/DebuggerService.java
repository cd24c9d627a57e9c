package com.renreria.lisa.modules.debugger;

import com.renreria.lisa.core.modulemanager.Module;

import javax.swing.JMenu;

/**
 * The Debugger service definition.
 */
public interface DebuggerService {

	/**
	 * Sends a debug message to the Debugger. The name of the module is used
	 * as the basis for filtering the debug messages.
	 * 
	 * @param module
	 *            a reference to the module to log the message for
	 * @param message
	 *            the Debug message
	 */
	void logMessage(Module module, String message);

	/**
	 * Sends a debug message to the Debugger. Note that the value used for the
	 * name parameter will be the basis for filtering the debug messages.
	 */
	void logMessage(String name, String message);

	/**
	 * Sends a debug message to the Debugger. The class name of the given
	 * object is used as the basis for filtering the debug messages.
	 */
	void logMessage(Object obj, String message);

	/**
	 * Adds a menu to the Debugger's menu bar.
	 */
	void installDebugMenu(JMenu menu);

}
