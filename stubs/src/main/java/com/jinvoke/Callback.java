/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

/** A Java method handed to a DLL as a function pointer. */
public class Callback {
    public Callback(Object target, String methodName) {
    }
}
