/*
 * Stand-in for dcm4che 2 (org.dcm4che2.io.DicomInputStream), which no registry serves: reads a
 * DICOM Part 10 file (or a bare data set) in explicit or implicit VR little endian, handing each
 * element to a DicomInputHandler.
 */
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class DicomInputStream extends InputStream implements DicomInputHandler {

    private static final int UNDEFINED = -1;

    private final InputStream in;
    private DicomInputHandler handler = this;
    private long pos;
    private boolean explicitVR = true;
    private boolean stopped;

    private int tag;
    private VR vr;
    private int valueLength;
    private int level;
    private DicomObject current;

    public DicomInputStream(InputStream in) {
        this.in = in.markSupported() ? in : new BufferedInputStream(in);
    }

    public DicomInputStream(File file) throws IOException {
        this(new BufferedInputStream(new FileInputStream(file)));
    }

    public void setHandler(DicomInputHandler handler) {
        this.handler = handler == null ? this : handler;
    }

    /** Tag of the element whose header was read last. */
    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    /** Length of the current value, -1 when undefined. */
    public int valueLength() {
        return valueLength;
    }

    /** Nesting depth of the current element: 0 in the data set, 1 in a sequence item, ... */
    public int level() {
        return level;
    }

    /** The data set or item the current element belongs to. */
    public DicomObject getDicomObject() {
        return current;
    }

    // ------------------------------------------------------------------ raw reads

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private int readUShort() throws IOException {
        int b0 = read(), b1 = read();
        if ((b0 | b1) < 0) {
            throw new EOFException();
        }
        return b0 | (b1 << 8);
    }

    private int readInt() throws IOException {
        return readUShort() | (readUShort() << 16);
    }

    private int readTag() throws IOException {
        return (readUShort() << 16) | readUShort();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    // ------------------------------------------------------------------ data set

    /** Reads the file meta information (if any) and the data set into one object. */
    public DicomObject readDicomObject() throws IOException {
        BasicDicomObject root = new BasicDicomObject();
        current = root;
        in.mark(140);
        byte[] head = new byte[132];
        int n = in.readNBytes(head, 0, head.length);
        if (n == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M') {
            pos = 132;
        } else {
            in.reset();
        }
        // group 2 is always explicit VR little endian
        explicitVR = guessExplicit();
        readElements(root, -1, 0x00020000 | 0xFFFF);
        String ts = root.getString(Tag.TransferSyntaxUID);
        if (ts != null) {
            if (ts.equals("1.2.840.10008.1.2.2") || ts.equals("1.2.840.10008.1.2.1.99")) {
                throw new IOException("Unsupported transfer syntax " + ts);
            }
            explicitVR = !ts.equals(UID.ImplicitVRLittleEndian);
        } else {
            explicitVR = guessExplicit();
        }
        if (!stopped) {
            readElements(root, -1, -1);
        }
        return root;
    }

    /** true when the next element header carries a VR (two upper case letters after the tag). */
    private boolean guessExplicit() throws IOException {
        in.mark(8);
        byte[] b = new byte[6];
        int n = in.readNBytes(b, 0, 6);
        in.reset();
        return n == 6 && b[4] >= 'A' && b[4] <= 'Z' && b[5] >= 'A' && b[5] <= 'Z';
    }

    private int peekTag() throws IOException {
        in.mark(4);
        byte[] b = new byte[4];
        int n = in.readNBytes(b, 0, 4);
        in.reset();
        if (n < 4) {
            return -1;
        }
        return ((b[0] & 0xFF) | (b[1] & 0xFF) << 8) << 16 | ((b[2] & 0xFF) | (b[3] & 0xFF) << 8);
    }

    /**
     * Reads elements into obj until the end position (-1: an item delimiter or the end of the
     * stream) or, when lastTag is not -1, the first element past lastTag.
     */
    private void readElements(DicomObject obj, long end, int lastTag) throws IOException {
        while (!stopped && (end < 0 || pos < end)) {
            if (lastTag != -1) {
                int next = peekTag();
                if (next == -1 || Integer.compareUnsigned(next, lastTag) > 0) {
                    return;
                }
            }
            in.mark(1);
            if (in.read() < 0) {
                return;
            }
            in.reset();
            int t = readTag();
            if (t == Tag.ItemDelimitationItem || t == Tag.SequenceDelimitationItem) {
                readInt();
                return;
            }
            VR v;
            int len;
            if (explicitVR) {
                int c0 = read(), c1 = read();
                try {
                    v = VR.valueOf("" + (char) c0 + (char) c1);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown VR '" + (char) c0 + (char) c1 + "' at " + (pos - 2));
                }
                if (v.hasLongLength()) {
                    readUShort();
                    len = readInt();
                } else {
                    len = readUShort();
                }
            } else {
                v = VR.vrOf(t);
                len = readInt();
                if (v == VR.UN && len == UNDEFINED && t != Tag.PixelData) {
                    v = VR.SQ;
                } else if (v == VR.UN && len >= 8 && peekTag() == Tag.Item) {
                    v = VR.SQ;
                }
            }
            if (v == VR.UN && len == UNDEFINED) {
                v = VR.SQ;
            }
            tag = t;
            vr = v;
            valueLength = len;
            current = obj;
            long valueEnd = len == UNDEFINED ? -1 : pos + (len & 0xFFFFFFFFL);
            if (!handler.readValue(this)) {
                stopped = true;
                return;
            }
            // a handler that read only part of the value (e.g. pixel data without its padding)
            while (valueEnd >= 0 && pos < valueEnd && read() >= 0) {
                // skip the rest of the value
            }
        }
    }

    /** Reads the current value into the current object (the default handling). */
    @Override
    public boolean readValue(DicomInputStream dis) throws IOException {
        DicomObject obj = current;
        int t = tag;
        int len = valueLength;
        if (vr == VR.SQ) {
            DicomElement sq = obj.putSequence(t);
            long end = len == UNDEFINED ? -1 : pos + (len & 0xFFFFFFFFL);
            level++;
            while (!stopped && (end < 0 || pos < end)) {
                long itemPos = pos;
                int it = readTag();
                int itemLen = readInt();
                if (it == Tag.SequenceDelimitationItem) {
                    break;
                }
                if (it != Tag.Item) {
                    throw new IOException("Expected an item in " + sq + " at " + itemPos);
                }
                BasicDicomObject item = new BasicDicomObject();
                item.setItemOffset(itemPos);
                item.setParent(obj);
                sq.addDicomObject(item);
                readElements(item, itemLen == UNDEFINED ? -1 : pos + (itemLen & 0xFFFFFFFFL), -1);
            }
            level--;
            current = obj;
            return !stopped;
        }
        if (len == UNDEFINED) {
            // encapsulated pixel data: the fragments are kept one after the other
            ByteArrayOutputStream frags = new ByteArrayOutputStream();
            while (true) {
                int it = readTag();
                int fragLen = readInt();
                if (it == Tag.SequenceDelimitationItem) {
                    break;
                }
                byte[] b = new byte[fragLen];
                readFully(b);
                frags.write(b);
            }
            obj.putBytes(t, vr, frags.toByteArray());
            return true;
        }
        byte[] b = new byte[len];
        readFully(b);
        obj.putBytes(t, vr, b);
        return true;
    }
}
