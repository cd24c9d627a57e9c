/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

public class JInvoke {
    /**
     * Binds the native methods of the calling class to their DLLs. There is no Windows DLL on this
     * machine, so this fails the way the real library does when a DLL is missing.
     */
    public static void initialize() {
        throw new UnsatisfiedLinkError("J/Invoke: native libraries are not available on this system");
    }
}
