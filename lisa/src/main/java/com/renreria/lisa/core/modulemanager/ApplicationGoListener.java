/*
 * A listener with a plain and a visual go callback, each able to throw ApplicationException.
 */
package com.renreria.lisa.core.modulemanager;

import com.renreria.lisa.core.ApplicationException;

public interface ApplicationGoListener {
	public void processGo()  throws ApplicationException;
	public void processGoVisual()  throws ApplicationException;
}
