/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.BasicDicomObject), which no registry serves: a DICOM
 * data set kept in tag order, values held as their little endian encoding.
 */
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps a DICOM data set as a map from tag to element, ordered by the tag read as an unsigned
 * number. Values are encoded on each put and decoded on each get. Numeric VRs are packed as little
 * endian binary. Text is padded to an even length on writing and has its padding trimmed on
 * reading. The character set is taken from the nearest Specific Character Set element found by
 * walking up through the parent objects.
 */
public class BasicDicomObject implements DicomObject {

    private static final String IMPLEMENTATION_CLASS_UID = "1.2.826.0.1.3680043.9.7633.1.1";
    private static final String IMPLEMENTATION_VERSION_NAME = "LISA_DCM_STUB";

    private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(Integer::compareUnsigned);
    private long itemOffset = -1;
    private DicomObject parent;

    public BasicDicomObject() {
    }

    // ------------------------------------------------------------------ access

    @Override
    public DicomElement get(int tag) {
        return elements.get(tag);
    }

    @Override
    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    @Override
    public boolean containsValue(int tag) {
        DicomElement e = elements.get(tag);
        return e != null && !e.isEmpty();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    @Override
    public DicomElement remove(int tag) {
        return elements.remove(tag);
    }

    /** Adds a read or built element as it is. */
    public DicomElement add(DicomElement e) {
        elements.put(e.tag(), e);
        return e;
    }

    @Override
    public long getItemOffset() {
        return itemOffset;
    }

    @Override
    public void setItemOffset(long offset) {
        itemOffset = offset;
    }

    @Override
    public DicomObject getParent() {
        return parent;
    }

    @Override
    public void setParent(DicomObject parent) {
        this.parent = parent;
    }

    // ------------------------------------------------------------------ character set

    private Charset charset() {
        for (DicomObject o = this; o != null; o = o.getParent()) {
            DicomElement e = o.get(Tag.SpecificCharacterSet);
            if (e != null && !e.hasItems()) {
                String cs = new String(e.getBytes(), StandardCharsets.ISO_8859_1).trim();
                // Only a value containing ISO_IR 192 maps to UTF-8 here; any other Specific
                // Character Set value, and its absence, gives ISO-8859-1, whereas dcm4che decodes
                // further DICOM character sets.
                return cs.contains("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    // ------------------------------------------------------------------ reading values

    /** Decoded text of an element, null when absent, a sequence or a byte stream. */
    private String text(DicomElement e) {
        if (e == null || e.hasItems()) {
            return null;
        }
        VR vr = e.vr();
        byte[] b = e.getBytes();
        if (vr.binarySize() > 0) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            StringBuilder sb = new StringBuilder();
            int n = b.length / vr.binarySize();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append('\\');
                }
                switch (vr) {
                    case US: sb.append(bb.getShort() & 0xFFFF); break;
                    case SS: sb.append(bb.getShort()); break;
                    case UL: sb.append(bb.getInt() & 0xFFFFFFFFL); break;
                    case SL: sb.append(bb.getInt()); break;
                    case FL: sb.append(bb.getFloat()); break;
                    case FD: sb.append(bb.getDouble()); break;
                    default:
                        int at = bb.getInt();
                        sb.append(String.format("%04X%04X", at & 0xFFFF, at >>> 16));
                }
            }
            return sb.toString();
        }
        if (vr == VR.OB || vr == VR.OW || vr == VR.OF) {
            return null;
        }
        String s = new String(b, charset());
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
            end--;
        }
        s = s.substring(0, end);
        if (vr != VR.LT && vr != VR.ST && vr != VR.UT) {
            int start = 0;
            while (start < s.length() && s.charAt(start) == ' ') {
                start++;
            }
            s = s.substring(start);
        }
        return s;
    }

    /** The whole value; several values stay joined by a backslash. */
    @Override
    public String getString(int tag) {
        return text(elements.get(tag));
    }

    @Override
    public String[] getStrings(int tag) {
        DicomElement e = elements.get(tag);
        String s = text(e);
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return new String[0];
        }
        if (e.vr() == VR.LT || e.vr() == VR.ST || e.vr() == VR.UT) {
            return new String[] { s };
        }
        String[] v = s.split("\\\\", -1);
        for (int i = 0; i < v.length; i++) {
            v[i] = v[i].trim();
        }
        return v;
    }

    private String first(int tag) {
        String s = getString(tag);
        if (s == null) {
            return null;
        }
        int bs = s.indexOf('\\');
        s = (bs >= 0 ? s.substring(0, bs) : s).trim();
        return s.length() == 0 ? null : s;
    }

    @Override
    public int getInt(int tag) {
        return getInt(tag, 0);
    }

    @Override
    public int getInt(int tag, int defVal) {
        String s = first(tag);
        if (s == null) {
            return defVal;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    @Override
    public float getFloat(int tag) {
        String s = first(tag);
        return s == null ? 0f : Float.parseFloat(s);
    }

    @Override
    public double getDouble(int tag) {
        String s = first(tag);
        return s == null ? 0d : Double.parseDouble(s);
    }

    @Override
    public Date getDate(int tag) {
        DicomElement e = elements.get(tag);
        String s = first(tag);
        if (s == null) {
            return null;
        }
        VR vr = e.vr();
        String digits = s.replace(".", "").replace(":", "").replace("-", "");
        if (vr == VR.UN) {
            vr = digits.length() == 8 && s.indexOf(':') < 0 ? VR.DA : (s.length() > 14 && s.indexOf('.') != 6 ? VR.DT : VR.TM);
        }
        try {
            if (vr == VR.DA) {
                return new SimpleDateFormat("yyyyMMdd").parse(s.length() == 10 ? digits : s);
            }
            if (vr == VR.TM) {
                return parseTime(s.replace(":", ""), "");
            }
            String date = s.length() >= 8 ? s.substring(0, 8) : s;
            return parseTime(s.length() > 8 ? s.substring(8) : "", date);
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public Date getDate(int daTag, int tmTag) {
        Date date = getDate(daTag);
        String time = first(tmTag);
        if (date == null || time == null) {
            return date;
        }
        try {
            return parseTime(time.replace(":", ""), new SimpleDateFormat("yyyyMMdd").format(date));
        } catch (ParseException ex) {
            return date;
        }
    }

    /** HH[MM[SS[.F{1,6}]]] (with an optional time zone after DT values) on the given day. */
    private static Date parseTime(String s, String day) throws ParseException {
        int zone = Math.max(s.indexOf('+'), s.indexOf('-'));
        if (zone >= 0) {
            s = s.substring(0, zone);
        }
        String frac = "";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            frac = s.substring(dot + 1);
            s = s.substring(0, dot);
        }
        StringBuilder t = new StringBuilder(s);
        while (t.length() < 6) {
            t.append('0');
        }
        int ms = 0;
        if (frac.length() > 0) {
            ms = (int) Math.round(Double.parseDouble("0." + frac) * 1000);
        }
        Date d = new SimpleDateFormat(day.length() == 0 ? "HHmmss" : "yyyyMMddHHmmss").parse(day + t);
        return new Date(d.getTime() + ms);
    }

    // ------------------------------------------------------------------ writing values

    private byte[] encodeText(String s, VR vr) {
        byte[] b = s == null ? new byte[0] : s.getBytes(charset());
        if ((b.length & 1) != 0) {
            byte[] p = new byte[b.length + 1];
            System.arraycopy(b, 0, p, 0, b.length);
            p[b.length] = vr.padding();
            b = p;
        }
        return b;
    }

    private static byte[] encodeNumbers(VR vr, String[] values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * vr.binarySize()).order(ByteOrder.LITTLE_ENDIAN);
        for (String v : values) {
            v = v.trim();
            switch (vr) {
                case US: case SS: bb.putShort((short) Integer.parseInt(v)); break;
                case UL: bb.putInt((int) Long.parseLong(v)); break;
                case SL: bb.putInt(Integer.parseInt(v)); break;
                case FL: bb.putFloat(Float.parseFloat(v)); break;
                case FD: bb.putDouble(Double.parseDouble(v)); break;
                default:
                    int at = (int) Long.parseLong(v, 16);
                    bb.putShort((short) (at >>> 16)).putShort((short) at);
            }
        }
        return bb.array();
    }

    @Override
    public DicomElement putString(int tag, VR vr, String value) {
        if (vr.binarySize() > 0) {
            String[] v = value == null || value.trim().length() == 0 ? new String[0] : value.split("\\\\");
            return add(new DicomElement(tag, vr, encodeNumbers(vr, v)));
        }
        return add(new DicomElement(tag, vr, encodeText(value, vr)));
    }

    @Override
    public DicomElement putStrings(int tag, VR vr, String[] values) {
        return putString(tag, vr, values == null ? null : String.join("\\", values));
    }

    @Override
    public DicomElement putInt(int tag, VR vr, int value) {
        if (vr.binarySize() > 0) {
            return add(new DicomElement(tag, vr, encodeNumbers(vr, new String[] { vr == VR.AT
                    ? Integer.toHexString(value) : vr == VR.UL ? Long.toString(value & 0xFFFFFFFFL) : Integer.toString(value) })));
        }
        return putString(tag, vr, Integer.toString(value));
    }

    /** A decimal string of at most 16 characters. */
    private static String decimal(double d) {
        String s = (d == Math.rint(d) && Math.abs(d) < 1e15) ? Long.toString((long) d) : Double.toString(d);
        for (int digits = 15; s.length() > 16 && digits > 0; digits--) {
            s = String.format(java.util.Locale.ROOT, "%." + digits + "G", d).trim();
        }
        return s;
    }

    @Override
    public DicomElement putFloat(int tag, VR vr, float value) {
        if (vr.binarySize() > 0) {
            return add(new DicomElement(tag, vr, encodeNumbers(vr, new String[] { Float.toString(value) })));
        }
        return putString(tag, vr, decimal(Double.parseDouble(Float.toString(value))));
    }

    @Override
    public DicomElement putDouble(int tag, VR vr, double value) {
        if (vr.binarySize() > 0) {
            return add(new DicomElement(tag, vr, encodeNumbers(vr, new String[] { Double.toString(value) })));
        }
        return putString(tag, vr, decimal(value));
    }

    @Override
    public DicomElement putDate(int tag, VR vr, Date value) {
        if (value == null) {
            return putString(tag, vr, null);
        }
        String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
        return putString(tag, vr, new SimpleDateFormat(pattern).format(value));
    }

    @Override
    public DicomElement putBytes(int tag, VR vr, byte[] value) {
        return add(new DicomElement(tag, vr, value));
    }

    @Override
    public DicomElement putSequence(int tag) {
        return putSequence(tag, 10);
    }

    @Override
    public DicomElement putSequence(int tag, int capacity) {
        return add(new DicomElement(tag, capacity));
    }

    @Override
    public void initFileMetaInformation(String tsuid) {
        putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        putString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
        putString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
        putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        if (!containsValue(Tag.ImplementationClassUID)) {
            putString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
        }
        if (!containsValue(Tag.ImplementationVersionName)) {
            putString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
        }
    }

    // ------------------------------------------------------------------ dump

    private static Map<Integer, String> names;

    private static synchronized String nameOf(int tag) {
        if (names == null) {
            names = new HashMap<Integer, String>();
            for (Field f : Tag.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    try {
                        names.put(f.getInt(null), f.getName());
                    } catch (IllegalAccessException e) {
                        // not a readable constant
                    }
                }
            }
        }
        String n = names.get(tag);
        return n == null ? "?" : n;
    }

    @Override
    public void toStringBuffer(StringBuffer sb, DicomObjectToStringParam param) {
        List<String> lines = new ArrayList<String>();
        dump(this, "", param, lines);
        for (int i = 0; i < lines.size() && i < param.numLines; i++) {
            sb.append(lines.get(i)).append(param.lineSeparator);
        }
    }

    private static void dump(BasicDicomObject o, String prefix, DicomObjectToStringParam p, List<String> lines) {
        for (DicomElement e : o) {
            StringBuilder line = new StringBuilder(prefix).append(e.toString());
            String v = e.hasItems() ? null : o.text(e);
            if (v != null) {
                line.append(" [").append(v.length() > p.valueLength ? v.substring(0, p.valueLength) : v).append(']');
            }
            if (p.name) {
                line.append(' ').append(nameOf(e.tag()));
            }
            lines.add(line.length() > p.lineLength ? line.substring(0, p.lineLength) : line.toString());
            for (int i = 0; i < e.countItems() && i < p.numItems; i++) {
                lines.add(prefix + p.indent + "ITEM #" + (i + 1));
                DicomObject item = e.getDicomObject(i);
                if (item instanceof BasicDicomObject) {
                    dump((BasicDicomObject) item, prefix + p.indent, p, lines);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        toStringBuffer(sb, new DicomObjectToStringParam(true, 64, 10, 120, 200, ">", "\n"));
        return sb.toString();
    }
}
