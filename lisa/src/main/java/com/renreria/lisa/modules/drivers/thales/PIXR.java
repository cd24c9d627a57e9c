package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.NativeStruct;

/**
 * Native image record, so bInverted must keep its place between image and ulInTm.
 */
@NativeStruct
public class PIXR
{	public int w          ; /* generic width */  
	public int h          ; /* generic height */
	public int d          ; /* generic depth */
public short[]  image    ; /* generic image array */
	
	public boolean bInverted ; /* inverted mode */

public int ulInTm     ; /* Internal Temperature of Detector when taking Image */
}
