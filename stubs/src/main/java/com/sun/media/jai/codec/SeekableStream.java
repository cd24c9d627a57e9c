/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/** An input stream whose position can be set. */
public abstract class SeekableStream extends InputStream {
    public abstract long getFilePointer() throws IOException;

    public abstract void seek(long pos) throws IOException;
}
