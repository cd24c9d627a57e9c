/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.PersonName), which no registry serves: a DICOM
 * person name (PN) value, family^given^middle^prefix^suffix.
 */
package org.dcm4che2.data;

public class PersonName {
    public static final int FAMILY = 0;
    public static final int GIVEN = 1;
    public static final int MIDDLE = 2;
    public static final int SUFFIX = 4;

    private final String[] components = new String[5];

    public PersonName() {
    }

    /** Parses the first (alphabetic) component group of a PN value. */
    public PersonName(String s) {
        if (s == null) {
            return;
        }
        int eq = s.indexOf('=');
        if (eq >= 0) {
            s = s.substring(0, eq);
        }
        String[] parts = s.split("\\^", -1);
        for (int i = 0; i < parts.length && i < components.length; i++) {
            set(i, parts[i]);
        }
    }

    /** The component, or null when it is empty. */
    public String get(int field) {
        return components[field];
    }

    public void set(int field, String value) {
        components[field] = (value == null || value.trim().length() == 0) ? null : value.trim();
    }

    /** The PN value, without trailing empty components. */
    @Override
    public String toString() {
        int last = components.length - 1;
        while (last >= 0 && components[last] == null) {
            last--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                sb.append('^');
            }
            if (components[i] != null) {
                sb.append(components[i]);
            }
        }
        return sb.toString();
    }
}
