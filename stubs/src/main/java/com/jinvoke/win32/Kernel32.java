/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke.win32;

/** Kernel32 global memory calls; there is no Windows kernel here. */
public class Kernel32 {
    public static int GlobalLock(int handle) {
        throw new UnsatisfiedLinkError("Kernel32 is not available on this system");
    }

    public static int GlobalUnlock(int handle) {
        throw new UnsatisfiedLinkError("Kernel32 is not available on this system");
    }

    public static int GlobalFree(int handle) {
        throw new UnsatisfiedLinkError("Kernel32 is not available on this system");
    }
}
