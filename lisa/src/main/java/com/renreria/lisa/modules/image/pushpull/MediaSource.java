/*
 * Callbacks an item provider implements: the module reads its label, count and wrapper list, and
 * calls transferringImageFromSource once per wrapper before the sink receives them.
 */
package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

public interface MediaSource {
    String getLocalizedSourceLabel(MediaSource mediaSource);
    int getSourceImageCount(MediaSource mediaSource);
    List<MediaSourceWrapper> getSourceImageList(MediaSource mediaSource) throws ApplicationException;
    void transferringImageFromSource(MediaSource mediaSource, MediaSourceWrapper sourceWrapper) throws ApplicationException;
    
}
