/*
 * Sixty-four bytes of inline arrays, embedded by value in XRay_SENSOR_INFO.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Structure;

public class XRay_EEPROM_INFO extends Structure {
	
	public byte[] userName = new byte[16];
	public byte[] spare1 = new byte[16];
	public byte[] spare2 = new byte[32];
	
}
