/*
 * Native structure holding one zone's start and end as shorts.
 */
package com.renreria.lisa.modules.drivers.owandy;

import com.jinvoke.NativeStruct;

@NativeStruct
public class ZONE_X {
	public short ZoneStart           ;
	public short ZoneEnd             ;
}
