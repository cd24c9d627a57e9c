/*
 * Callbacks a receiver implements: transferMedia hands it the wrapper list with a selector, and
 * afterwards postTransferToSinkProcessing is called on the event dispatch thread.
 */
package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

public interface MediaSink {
    String getLocalizedSinkLabel(MediaSink mediaSink);
    boolean sinkSupportsMultipleImages(MediaSink mediaSink);
    void transferringImagesToSink(MediaSink mediaSink, Object selector, List<MediaSourceWrapper> mediaSourceList) throws ApplicationException;

    void postTransferToSinkProcessing(MediaSink mediaSink, Object selector) throws ApplicationException;
    
    List getSelectorList() throws ApplicationException;
}
