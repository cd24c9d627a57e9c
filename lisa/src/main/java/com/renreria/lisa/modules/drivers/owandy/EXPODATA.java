package com.renreria.lisa.modules.drivers.owandy;

import com.jinvoke.Embedded;
import com.jinvoke.NativeStruct;

/**
 * Mirrors a native struct field by field. Order, types and embedded lengths fix the layout, so no
 * field may be reordered or retyped.
 */
@NativeStruct
public class EXPODATA {
	public byte    prognum           ;  // Program number
	public byte    mode              ;  // Selected mode value
	public int     KV                ;  // Selected KV value
	public int     mA                ;  // Selected mA value
	public int     s                 ;  // Selected time value
	public int     shotnum           ;  // Shot number
	public short   nbzones           ;  // Number of zones for exposure
	public RXSUMMARY Rx              ;  // Summary of exposure area
	@Embedded(length=2)
	public char[]  Signature  	     ;  // Signature of sending configuration
	@Embedded(length=2)
	public byte[]  rsrv               ;  // Alignment
	public ZONE_X_DESCRIPTOR       SE ;  // Descriptor of each zone
}
