package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.modules.image.MediaItem;

/**
 * Pairs a media item with its display label. The no-argument constructor leaves both null until
 * set.
 */
public class MediaSourceWrapper {

    private MediaItem media;
    private String localizedLabel;
    /**
     * Stays null unless the source sets it. It travels with the wrapper to the sink unchanged by
     * the push/pull module.
     */
    private Object customObject = null;

    public MediaSourceWrapper(){
    }
    
    public MediaSourceWrapper(MediaItem mediaItem, String localizedLabel) {
        this.media = mediaItem;
        this.localizedLabel = localizedLabel;
    }

    public MediaItem getMedia() {
        return media;
    }

    public void setMedia(MediaItem media) {
        this.media = media;
    }

    public String getLocalizedLabel() {
        return localizedLabel;
    }

    public void setLocalizedLabel(String localizedLabel) {
        this.localizedLabel = localizedLabel;
    }

    /**
     * The source can specify any custom object here, which the sink
     * can then reference in postTransferToSinkProcessing.
     *
     * @return custom object specified by source
     */
    public Object getCustomObject() {
        return customObject;
    }

    public void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }
    
}
