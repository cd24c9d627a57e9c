/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

/** A Java method handed to a DLL as a function pointer. */
public class Callback {
    private final Object target;
    private final String methodName;

    public Callback(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }
}
