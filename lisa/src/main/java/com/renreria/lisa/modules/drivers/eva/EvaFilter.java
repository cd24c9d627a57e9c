/*
 * Wraps the native improvedImage routine in evafilter.dll. The constructor initializes JInvoke and
 * records whether linking succeeded. improveEvaImage then forwards to the native call with the
 * static mode, negative and type settings, which are all zero, or returns 0 when linking failed.
 */
package com.renreria.lisa.modules.drivers.eva;

import com.jinvoke.JInvoke;
import com.jinvoke.NativeImport;

public class EvaFilter
{
	/**
	 * Static, so every instance sees the outcome of the most recent constructor run.
	 */
	private static boolean filterLibraryPresent;
	private static int mode;
	private static int negative;
	private static int type;

	@NativeImport(library = "evafilter.dll", function = "improvedImage")
	private static native int improveImage(byte[] inputImage,
			byte[] outputImage, int mode, int negative, int width, int height,
			int int1, int adaptiveMatrixHint, int type);

	public EvaFilter()
	{
		try
		{
			JInvoke.initialize();
			filterLibraryPresent = true;
		} catch (UnsatisfiedLinkError e)
		{
			filterLibraryPresent = false;
		}
	}

	public int improveEvaImage(byte[] inputImage, byte[] outputImage, int x,
			int y, int with, int height)
	{
		if (filterLibraryPresent)
		{
			return improveImage(inputImage, outputImage, mode, negative, x, y,
					with, height, type);
		} else
		{
			return 0;
		}
	}

	static
	{
		mode = 0;
		negative = 0;
		type = 0;
	}
}
