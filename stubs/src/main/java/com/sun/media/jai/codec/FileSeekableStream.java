/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A seekable stream over a file, read through RandomAccessFile. */
public class FileSeekableStream extends SeekableStream {
    private final RandomAccessFile file;
    private long mark;

    public FileSeekableStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    public FileSeekableStream(String name) throws IOException {
        this(new File(name));
    }

    public int read() throws IOException { return file.read(); }
    public int read(byte[] b, int off, int len) throws IOException { return file.read(b, off, len); }
    public long getFilePointer() throws IOException { return file.getFilePointer(); }
    public void seek(long pos) throws IOException { file.seek(pos); }
    public long length() throws IOException { return file.length(); }
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }
    public long skip(long n) throws IOException {
        long p = file.getFilePointer();
        long to = Math.max(0, Math.min(file.length(), p + n));
        file.seek(to);
        return to - p;
    }
    public boolean markSupported() { return true; }
    public synchronized void mark(int limit) {
        try {
            mark = file.getFilePointer();
        } catch (IOException e) {
            mark = 0;
        }
    }
    public synchronized void reset() throws IOException { file.seek(mark); }
    public void close() throws IOException { file.close(); }
}
