/*
 * Seventeen four-byte ints, 68 bytes in all, filled by XRay_GetParameters and sent by
 * XRay_SetParameters, with the eight reserved fields padding out the layout.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.sun.jna.Structure;

public class XRay_PARAM_DEMONIAC extends Structure {
	
	public int nIntegerMode;
	public int nIntegrationTime;
	public int nBiningMode;
	public int nTriggerMode;
	public int nTriggeringLevel;
	public int nChainOffsetSelection;
	public int nManualChainOffset;
	public int nAutoRearm;
	public int nGain;
	public int nReserved1;
	public int nReserved2;
	public int nReserved3;
	public int nReserved4;
	public int nReserved5;
	public int nReserved6;
	public int nReserved7;
	public int nReserved8;
	
}
