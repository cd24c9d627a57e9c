/*
 * The constructor loads every file entry of a jar into a map keyed by entry name, and lookups are
 * then served from that map without reopening the jar.
 */
package com.renreria.lisa.core.modulemanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads every entry of a jar file into memory, by entry name.
 */
public class JarResources {

    private Map<String, byte[]> contents = new HashMap<String, byte[]>();

    public JarResources(String jarFileName) {
        // The jar is closed when the constructor returns, so later lookups read only the copied
        // bytes.
        try (JarFile jar = new JarFile(jarFileName)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directory entries are skipped, so looking one up returns null.
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    // If an entry name appears twice, the later bytes are kept.
                    contents.put(entry.getName(), out.toByteArray());
                }
            }
        } catch (IOException e) {
            System.err.println("Unable to read the jar file " + jarFileName + ": " + e.getMessage());
            // Any read error fails construction, so no instance is left holding a partial map.
            throw new UncheckedIOException("Unable to read the jar file " + jarFileName, e);
        }
    }

    /**
     * @return the bytes of the named entry, or null when the jar has none.
     */
    public byte[] getResource(String name) {
        return contents.get(name);
    }
}
