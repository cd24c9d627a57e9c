/*
 * Filled by XRay_GetSensorInfo.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Structure;

public class XRay_SENSOR_INFO extends Structure {
	
	public Short width;
	public Short height;
	public byte[] chipNumber = new byte[3];
	public byte[] chipVersion= new byte[1];
	public byte[] clientCode= new byte[2];
	public byte[] clientVar= new byte[2];
	public byte[] serialNumber = new byte[4];
	public byte[] ID  = new byte[4];
	public byte[] laserUnicID  = new byte[8];
	/**
	 * A nested Structure field, so JNA lays out the EEPROM bytes inline rather than as a pointer.
	 */
	public XRay_EEPROM_INFO eepromInfo;
	
}
