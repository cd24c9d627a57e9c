/*
 * Read-only queries for the active application format and for each format's version string.
 */
package com.renreria.lisa.modules.format;

public interface FormatService {

    boolean isDentalFormat();
    boolean isVetFormat();
    String getDentalVersion();
    String getVetVersion();
}
