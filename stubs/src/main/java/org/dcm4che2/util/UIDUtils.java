/*
 * Stand-in for dcm4che 2 (org.dcm4che2.util.UIDUtils), which no registry serves: makes new
 * unique identifiers.
 */
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {

    /** A new UID under the 2.25 root (a random UUID as a decimal number), at most 64 characters. */
    public static String createUID() {
        UUID u = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, b).toString();
    }
}
