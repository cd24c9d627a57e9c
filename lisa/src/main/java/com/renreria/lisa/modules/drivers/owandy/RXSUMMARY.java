/*
 * Describes a native structure that the jinvoke NativeStruct mapping lays out field by field, so
 * field order and sizes must not change; EXPODATA embeds it as its Rx field.
 */
package com.renreria.lisa.modules.drivers.owandy;

import com.jinvoke.NativeStruct;

@NativeStruct
public class RXSUMMARY {
	public short   test_code         ;
	public byte    GAutoExposition   ;
	public byte    GSelAdult         ;
	public byte    GSelSize          ;
	public byte    GSelArcType       ;
	public short   G_kV              ;
	public short   G_mA              ;
	public int     GRxTotalTime      ;
	public short   GToothIndex       ;
	public short   SinusOffset       ;
	public short   CollType          ;
	public short   CassFmt           ;
	public short   STFvalue          ;
	public short   ImplMode          ;
	public short   LongRxValue       ;
	public short   TrasvRxValue      ;
	public short   LongRxOffset      ;
	public short   TrasvRxOffset     ;
	public short   Distance          ;
}
