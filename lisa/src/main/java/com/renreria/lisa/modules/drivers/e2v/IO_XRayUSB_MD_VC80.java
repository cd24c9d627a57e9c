/*
 * Declares the JNA binding to a native X-ray USB sensor library; each function returns an int
 * status. XRay_OpenDevice writes a device handle into a PointerByReference, and that Pointer is
 * passed to the per-device calls until XRay_CloseDevice.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface IO_XRayUSB_MD_VC80 extends Library {

	/**
	 * JNA copies the byte array back after the call, and the IntByReference receives an int
	 * written by the native side.
	 */
	public int XRay_SearchDevices(byte[] list,IntByReference pcount,int maxsize);
	public int XRay_GetDeviceInfo(String pDeviceID, XRay_DEVICE_INFO pInfo);
	public int XRay_GetSensorInfo(Pointer pXraySystem, XRay_SENSOR_INFO pInfo);
	public int XRay_OpenDevice(String pDeviceID, PointerByReference ppXRaySystem);
	public int XRay_CloseDevice(Pointer pXraySystem);
	public int XRay_SetParameters(Pointer pXraySystem, XRay_PARAM_DEMONIAC pParam, int ParamSize);
	public int XRay_ArmDevice(Pointer pXRaySystem,int mode);
	public int XRay_DisarmDevice(Pointer pXRaySystem);
	public int XRay_WaitForImage(Pointer pXRaySystem, int milliSecWaitTime);
	public int XRay_GetImageFileSize(Pointer pXRaySystem,IntByReference size);
	public int XRay_GetContextualDatasSize(Pointer pXRaySystem, int sizeMax);
	/**
	 * JNA maps a Java char array to a native wide-character array, not to single bytes.
	 */
	public int XRay_GetImageFile(Pointer pXRaySystem,byte[] imagebuf,int bufsize,char[] ContextualData,int datasize);
	public int XRay_LoadCorrectionImageFile(Pointer pXRaySystem,String pFileName);
	public int XRay_ApplyCorrectionToImage(Pointer pXRaySystem,String pDirectory, int mask);
	public int XRay_GetLastError( );
	public int XRay_AutoTest(Pointer pXRaySystem, int AutoTestIndex, IntByReference AutoTestRetCode);
	public int XRay_GetStatus(Pointer pXRaySystem, XRay_STATUS status);
	public int XRay_GetParameters(Pointer pXRaySystem, XRay_PARAM_DEMONIAC pParam, int ParamSize);

}
