/*
 * Native structure filled by XRay_GetDeviceInfo; the byte arrays are inline fixed-size buffers.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Structure;

public class XRay_DEVICE_INFO extends Structure {

	public byte[] deviceName = new byte[260];
	public byte[] modelName = new byte[32];
	public byte linkSpeed;
	public byte InUse;
	public int sensorType;
	
}
