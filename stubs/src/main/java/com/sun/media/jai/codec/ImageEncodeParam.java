/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

/** Settings handed to the "encode" operation. */
public interface ImageEncodeParam extends Cloneable {
}
