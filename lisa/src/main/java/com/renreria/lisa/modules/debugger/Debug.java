package com.renreria.lisa.modules.debugger;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

/**
 * <p>This class is an utility class that simplifies the process of obtaining the 
 * Debugger module instance.</p>
 *
 */
public class Debug {

	//Reference to the Debugger module
	private static DebuggerService bug = null;

	/**
	 * Sends the message to the debugger with "Debug" as the name parameter.
	 * 
	 * @param message the Debug message
	 */
	public static void write(String message) {

		// The debugger module is looked up on first use and cached for all later calls.
		if (bug == null) {
			try {
				bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
			} catch (ApplicationException ae) {
				// A missing debugger module is treated as fatal and passed to the application
				// shutdown request.
				Application.getInstance().requestApplicationShutdown(ae);
				return;
			}
		}

		//use Debug as the name parameter
		bug.logMessage("Debug", message);

	}

}
