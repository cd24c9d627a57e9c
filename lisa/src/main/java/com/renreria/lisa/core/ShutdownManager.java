/*
 * Keeps shutdown listeners and asks each one in registration order whether shutdown may proceed.
 * It returns the first non-zero answer, or zero when every listener agrees or none are registered.
 */
package com.renreria.lisa.core;

import java.util.ArrayList;
import java.util.ListIterator;

public class ShutdownManager {

	private ArrayList<ApplicationShutdownListener> applicationShutdownListeners = new ArrayList<ApplicationShutdownListener>();

	
	
	public ShutdownManager() {
		
	}
	
	
	
	
	public void registerApplicationShutdownListener(ApplicationShutdownListener l) {
		// Duplicates are kept, so a listener added twice is asked twice, while remove drops only
		// its first occurrence.
		applicationShutdownListeners.add(l);
	}
	
	public void removeApplicationShutdownListener(ApplicationShutdownListener l) {
		applicationShutdownListeners.remove(l);
	}
	
	
	
	
	
	
	public int processShutdownRequest() {
		int returnVal = 0;
		int listenerVal = 0;
		ListIterator<ApplicationShutdownListener> iter = applicationShutdownListeners.listIterator();
		while (iter.hasNext()) {
			try {
				// next() sits inside the try, so a ConcurrentModificationException caused by a
				// listener changing the list is wrapped as well.
				ApplicationShutdownListener l = iter.next();
				listenerVal = l.processShutdownRequest();
			} catch (Exception ex) {
				// exceptions from a listener are passed on to the caller
				throw new RuntimeException(ex);
			}
			if (listenerVal != 0) {
				returnVal = listenerVal;
				break;
			}
		}
		
		return returnVal;
	}
}
