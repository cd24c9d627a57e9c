/*
 * Detector type constants 0 to 3, as stored in int fields like s_eTypeDeDetector.
 */
package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.NativeStruct;

@NativeStruct
public class E_TypeDetector 
{
public final static int E_FS23 = 0;
public final static int E_FS24 = 1;
public final static int E_FS35 = 2;
public final static int E_FSXX = 3;
}
