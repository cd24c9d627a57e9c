/*
 * Stand-in for dsj (de.humatic.dsj), DirectShow for Java, which exists only for Windows: the
 * description of a capture device.
 */
package de.humatic.dsj;

public class DSFilterInfo {
    private final String name;

    DSFilterInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The filter that tells a capture graph to render nothing. */
    public static DSFilterInfo doNotRender() {
        return new DSFilterInfo("do not render");
    }
}
