/*
 * Native struct of four ints: width, height, type and serial number.
 */
package com.renreria.lisa.modules.drivers.eva;

import com.jinvoke.NativeStruct;

@NativeStruct
public class SaberInfo
{
	public int Width;
	public int Height;
	public int Type;
	public int SerialNo;
}
