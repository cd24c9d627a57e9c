package com.renreria.lisa.modules.layout.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaSource backed by a single list. Every method ignores its mediaSource argument.
 */
public class StudyPushPull implements MediaSource {
    
    private List<MediaSourceWrapper> studyMedia;
    private String localizedSourceLabel;

    public StudyPushPull() {
        studyMedia = new ArrayList<MediaSourceWrapper>();
    }

    @Override
    public String getLocalizedSourceLabel(MediaSource mediaSource) {
        // Null until setLocalizedSourceLabel is called.
        return localizedSourceLabel;
    }

    /**
     * Get study image count.
     *
     * @param mediaSource incoming parameter.
     * @return study image count.
     */
    @Override
    public int getSourceImageCount(MediaSource mediaSource) {
        // Always the current size of studyMedia.
        return studyMedia.size();
    }
    
    @Override
    public List<MediaSourceWrapper> getSourceImageList(MediaSource mediaSource) throws ApplicationException {
        // Returns the live list, not a copy. Changes made through it alter the count and
        // getStudyMedia.
        return studyMedia;
    }
    
    /**
     * Method to be notified that an image is being transferred from one Source to a target MediaSource
     * @param target the MediaSource to which the image is being transferred
     * @param msw the image being transferred
     */
    @Override
    public void transferringImageFromSource(MediaSource target, MediaSourceWrapper msw) throws ApplicationException {
    }

    /**
     * @return the study media
     */
    public List<MediaSourceWrapper> getStudyMedia() {
        return studyMedia;
    }

    public String getLocalizedSourceLabel() {
        return localizedSourceLabel;
    }

    public void setLocalizedSourceLabel(String localizedSourceLabel) {
        this.localizedSourceLabel = localizedSourceLabel;
    }
}
