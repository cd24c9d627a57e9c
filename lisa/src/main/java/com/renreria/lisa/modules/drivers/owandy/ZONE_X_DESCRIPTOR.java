/*
 * Native zone table: two version bytes, a zone count, then ten inline ZONE_X entries.
 */
package com.renreria.lisa.modules.drivers.owandy;

import com.jinvoke.Embedded;
import com.jinvoke.NativeStruct;

@NativeStruct
public class ZONE_X_DESCRIPTOR  {
	public byte    VersionH      ;
	public byte    VersionL      ;
	public short   NbZones       ;
	@Embedded(length=10)
	public ZONE_X[] TabZone      ;
}
