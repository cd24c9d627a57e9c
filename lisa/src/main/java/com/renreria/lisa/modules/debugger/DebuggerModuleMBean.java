package com.renreria.lisa.modules.debugger;

/**
 * This is just a testing interface for JMX with the debugger.
 */
public interface DebuggerModuleMBean {

	/**
	 * Exposed through JMX. The implementation echoes the input with a prefix and logs it.
	 */
	public String thisIsATest(String txt);
}
