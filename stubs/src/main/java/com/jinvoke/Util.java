/*
 * Stand-in for J/Invoke (com.jinvoke), a Windows-only library that binds Java native methods to
 * DLLs. No DLL can be loaded here, so the drivers that use it take their "not installed" path.
 */
package com.jinvoke;

import java.awt.Component;

/** Native memory helpers; without native support every call fails as initialize() does. */
public class Util {
    private static UnsatisfiedLinkError unavailable() {
        return new UnsatisfiedLinkError("J/Invoke: native memory is not available on this system");
    }

    public static int stringToPtr(String s) {
        throw unavailable();
    }

    public static int getWindowHandle(Component c) {
        throw unavailable();
    }

    public static void ptrToStruct(int ptr, Object struct) {
        throw unavailable();
    }

    public static byte[] ptrToByteArray(int ptr, int length) {
        throw unavailable();
    }

    public static String ptrToString(int ptr) {
        throw unavailable();
    }

    public static int byteArrayToPtr(byte[] bytes) {
        throw unavailable();
    }
}
