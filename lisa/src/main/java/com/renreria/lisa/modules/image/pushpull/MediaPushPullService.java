package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.core.ApplicationException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Registry of media sources and sinks by symbolic name, plus the operations that move wrapped
 * media from a source to a sink.
 */
public interface MediaPushPullService {
    /**
    * The registerMediaSource method will be called on any implementation of the
    * MediaSource interface, which is used to register it and make it
    * known to external bits of the system. This method/registration should be
    * done in the component's initialize() method.
    *
    * @param symbolicName Unique string identifier for the registered source
    * @param mediaSource the source to be associated with this name
    * @throws ApplicationException
    * @see #registerMediaSink
    */
    void registerMediaSource(String symbolicName, MediaSource mediaSource) throws ApplicationException;

    /**
    * The registerMediaSink method will be called on any implementation of the
    * MediaSink interface, which is used to register it and make it
    * known to external bits of the system. This method/registration should be
    * done in the component's initialize() method.
    *
    * @param symbolicName Unique string identifier for the registered sink
    * @param mediaSink the sink to be associated with this name
    * @throws ApplicationException
    * @see #registerMediaSource
    */
    void registerMediaSink(String symbolicName, MediaSink mediaSink) throws ApplicationException;

    /**
    * Will remove the specified source from the system's list of registered sources.
    * @param symbolicName the name of the source to remove
    * @throws ApplicationException
    */
    void unregisterMediaSource(String symbolicName) throws ApplicationException;

    /**
    * This method will un-register an Sink from receiving images.
    *
    * @param symbolicName the name of the sink to remove
    * @throws ApplicationException
    */
    void unregisterMediaSink(String symbolicName) throws ApplicationException;


    /**
    * Retrieve the collection of MediaSource objects which are
    * registered with this module.
    *
    * @return Collection of MediaSource objects
    */
    Collection<MediaSource> getSources();

    /**
    * Retrieve the collection of MediaSink objects which are
    * registered with this module.
    *
    * @return Collection of MediaSink objects
    */
    Collection<MediaSink> getSinks();


    /**
    * Retrieve the set of names of the registered sinks.
    *
    * @return set of sink names
    */
    Set<String> getSinkNames();

    /**
     * Names of the registered sources, the counterpart of getSinkNames.
     */
    Set<String> getSourceNames();

    /**
     * Lookups by registered symbolic name.
     */
    MediaSource getSource(String symbolicName) throws ApplicationException;
    MediaSink getSink(String symbolicName) throws ApplicationException;

    /**
     * Resolves the name through the registry first. The overload below asks the given source
     * directly.
     */
    int getSourceMediaCount(String symbolicName) throws ApplicationException;

    int getSourceMediaCount(MediaSource mediaSource) throws ApplicationException;

    List<MediaSourceWrapper> getSourceMediaList(String symbolicName) throws ApplicationException;

    String getLocalizedSourceLabel(String symbolicName) throws ApplicationException;

    String getLocalizedSinkLabel(String symbolicName) throws ApplicationException;


    /**
     * Push and pull are convenience forms of transferMedia. Single wrappers are wrapped in a
     * one-element list.
     */
    void pushMedia(MediaSource mediaSource, MediaSourceWrapper image, MediaSink mediaSink, Object selector) throws ApplicationException;

    void pushMedia(MediaSource mediaSource, List<MediaSourceWrapper> mediaSourceList, MediaSink mediaSink, Object selector) throws ApplicationException;

    /**
     * index selects from the source's own image list and must be within its reported count.
     */
    void pullMedia(MediaSink mediaSink, Object selector, int index, MediaSource source) throws ApplicationException;

    void pullMedia(MediaSink mediaSink, Object selector, MediaSourceWrapper mediaSourceWrapper, MediaSource source) throws ApplicationException;

    /**
     * The sink must be registered and none of source, sink or list may be null. Sets the push flag
     * and queues the sink's post-processing for later.
     */
    void transferMedia(MediaSource source, MediaSink sink, Object selector, List<MediaSourceWrapper> mediaSourceList) throws ApplicationException;

    /**
     * Raw List from the named sink's getSelectorList. An unknown name fails during the sink
     * lookup.
     */
    List getSinkSelectors(String symbolicName) throws ApplicationException;

    /**
     * Indicates whether in the middle of an inter-imageable copy situation
     * or just normal use for postTransferToSinkProcessing.
     *
     * @return true if in a transfer
     */
    boolean isPushedMedia();

    /**
     * Signals whether in the middle of a transfer.
     */
    void setPushMediaFlag(boolean pushImageFlag);
    
}
