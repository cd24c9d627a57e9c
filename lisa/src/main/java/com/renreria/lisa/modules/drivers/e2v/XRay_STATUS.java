/*
 * Wraps one int so XRay_GetStatus receives it by reference.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Structure;

public class XRay_STATUS extends Structure {
	
	public int status;	
	
}
