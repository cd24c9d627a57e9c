/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.DicomObjectToStringParam), which no registry
 * serves: how DicomObject.toStringBuffer lays out its dump.
 */
package org.dcm4che2.data;

public class DicomObjectToStringParam {
    final boolean name;
    final int valueLength;
    final int numItems;
    final int lineLength;
    final int numLines;
    final String indent;
    final String lineSeparator;

    /**
     * @param name          whether to print the attribute names
     * @param valueLength   the most characters of a value to print
     * @param numItems      the most sequence items to print
     * @param lineLength    the most characters of a line
     * @param numLines      the most lines to print
     * @param indent        the indent of nested items
     * @param lineSeparator the text ending each line
     */
    public DicomObjectToStringParam(boolean name, int valueLength, int numItems, int lineLength, int numLines,
            String indent, String lineSeparator) {
        this.name = name;
        this.valueLength = valueLength;
        this.numItems = numItems;
        this.lineLength = lineLength;
        this.numLines = numLines;
        this.indent = indent;
        this.lineSeparator = lineSeparator;
    }
}
