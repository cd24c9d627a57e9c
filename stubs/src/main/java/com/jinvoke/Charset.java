/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

public enum Charset {
    ANSI, UNICODE
}
