/*
 * Stand-in for dsj (de.humatic.dsj), DirectShow for Java, which exists only for Windows.
 */
package de.humatic.dsj;

public class DSEnvironment {
    /** The real library unlocks its licensed DLL here; there is no DLL in the stand-in. */
    public static void unlockDLL(String id, long a, long b, long c) {
    }
}
