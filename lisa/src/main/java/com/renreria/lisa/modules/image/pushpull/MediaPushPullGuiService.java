package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.core.ApplicationException;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds Swing entry points (a dialog, menu items, a popup and a mouse listener) for choosing a
 * source, a sink and the images to move between them.
 */
public interface MediaPushPullGuiService {
    /**
     * This method will invoke the GUI MediaPushPullDialog with the given source and
     * sink. This method can be used when a completely general user-driven
     * selection of sink and source images is required. It is recommended
     * that you use more specific methods where possible that integrate
     * source sink lists into your application.
     *
     * @param selectSendTab when both a source and a sink are given, true opens the dialog on
     *  the send tab and false on the get tab
     * @throws ApplicationException
     */
    void showPushPullDialog(MediaSource source, MediaSink sink, Object selector, List<MediaSourceWrapper> filteredSources, boolean selectSendTab) throws ApplicationException;

    /**
     * plural true gives the menu text for more than one item, false the text for a single item.
     */
    JMenuItem generatePushMenuItem(boolean plural) throws ApplicationException;

    JMenuItem generatePullMenuItem(boolean plural) throws ApplicationException;

    JMenuItem generatePushMenuItem(MediaSource source, List<MediaSourceWrapper> filteredSources, MediaSink sink, Object selector) throws ApplicationException;

    JMenuItem generatePullMenuItem(MediaSink sink, Object selector, MediaSource source, List<MediaSourceWrapper> filteredSinks) throws ApplicationException;

    JPopupMenu generatePopup(MediaSource source, MediaSink sink, Object selector, List<MediaSourceWrapper> filteredSources) throws ApplicationException;

    /**
     * Takes a single wrapper rather than a list, unlike the popup and dialog variants.
     */
    MouseListener generateMouseListener(MediaSource source, MediaSink sink, Object selector, MediaSourceWrapper filteredSource) throws ApplicationException;
    
}
