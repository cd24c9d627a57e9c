package com.renreria.lisa.modules.layout.gui;

/**
 * Describes one placeholder in a layout. The default constructor leaves both names null, the index
 * 0 and the label flag false.
 */
public class LayoutInfo {
    
    // default to not a label f/icon type display
    private boolean layoutLabel = false;
    
    // differentiate images from other display options like JLabel...
    private int mediaMapIndex;
    
    // used to generate the currently selected layout type
    private String layoutGenerateName;
    
    // used to identify individual placeholders, i.e. "1", "2", "3", etc.
    private String placeholderName;

    public LayoutInfo() {
    }
    
    /**
     * Argument order is index, flag, then names, which differs from field order. Swapping the two
     * strings compiles silently.
     */
    public LayoutInfo(int mediaMapIndex, boolean layoutLabel, String layoutGenerateName, String placeholderName) {
        this.layoutLabel = layoutLabel;
        this.mediaMapIndex = mediaMapIndex;
        this.layoutGenerateName = layoutGenerateName;
        this.placeholderName = placeholderName;
    }

    /**
     * @return the layoutLabel
     */
    public boolean isLayoutLabel() {
        return layoutLabel;
    }

    /**
     * @param layoutLabel the layoutLabel to set
     */
    public void setLayoutLabel(boolean layoutLabel) {
        this.layoutLabel = layoutLabel;
    }

    /**
     * Still stored and set by the four-argument constructor.
     */
    @Deprecated
    public int getMediaMapIndex() {
        return mediaMapIndex;
    }

    @Deprecated
    public void setMediaMapIndex(int mediaMapIndex) {
        this.mediaMapIndex = mediaMapIndex;
    }

    /**
     * @return the layoutGenerateName
     */
    public String getLayoutGenerateName() {
        return layoutGenerateName;
    }

    /**
     * @param layoutGenerateName the layoutGenerateName to set
     */
    public void setLayoutGenerateName(String layoutGenerateName) {
        this.layoutGenerateName = layoutGenerateName;
    }

    /**
     * @return the placeholderName
     */
    public String getPlaceholderName() {
        return placeholderName;
    }

    /**
     * @param placeholderName the placeholderName to set
     */
    public void setPlaceholderName(String placeholderName) {
        this.placeholderName = placeholderName;
    }
}
