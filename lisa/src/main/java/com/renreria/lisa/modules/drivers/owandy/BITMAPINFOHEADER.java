package com.renreria.lisa.modules.drivers.owandy;

import com.jinvoke.NativeStruct;

/**
 * The Windows bitmap header at the start of the DIB that IMAX32.dll returns; order and widths match
 * the native definition.
 */
@NativeStruct
public class BITMAPINFOHEADER {
	public int     biSize;
	public int     biWidth;
	public int     biHeight;
	public short   biPlanes;
	public short   biBitCount;
	public int     biCompression;
	public int     biSizeImage;
	public int     biXPelsPerMeter;
	public int     biYPelsPerMeter;
	public int     biClrUsed;
	public int     biClrImportant;
}
