/*
 * Native struct holding a major, minor and revision version triple.
 */
package com.renreria.lisa.modules.drivers.eva;

import com.jinvoke.NativeStruct;

@NativeStruct
public class VERSION
{
	public int Major;
	public int Minor;
	public int Revision;

}
