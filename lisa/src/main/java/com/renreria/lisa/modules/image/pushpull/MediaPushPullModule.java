/*
 * Keeps a registry of media sources and sinks keyed by symbolic name, and moves wrapped media from
 * a source to a sink. Every push and pull overload reduces to transferMedia, with a single item
 * first wrapped in a one-element list. transferMedia checks that the sink is registered, raises
 * pushMediaFlag, tells the source about each item, hands the whole list to the sink, and queues
 * the sink's post-processing on the event dispatch thread. initialize must run before any
 * transfer, because it sets the debugger that transferMedia logs through. It also installs a debug
 * menu that can dump the registry or open a TransferTester window built from it.
 */
package com.renreria.lisa.modules.image.pushpull;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerModule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * This module implements a system by which various parts of the imaging
 * system may register Image Sinks and Image Sources. The differentiation
 * exists to accomodate the situation where some components may be both Sinks
 * and Sources and best defines the flow of Images and actions between
 * the entities.
 * 
 * 1) Entities should implement a MediaSource/MediaSink type interface
 * 2) They should then on initialization call a registerSource/Sink method
 *    in the MediaPushPullModule making their interface implementation available
 * 
 * @see MediaPushPullService
 */
public class MediaPushPullModule extends Module implements MediaPushPullService {

    /**
     * Fetched by name in initialize; transferMedia and the debug actions log through it, so it is
     * null until initialize has run.
     */
    private DebuggerModule bug;

    /**
     * Registered sinks by symbolic name; a HashMap keeps no fixed order, so the debug dump and the
     * tester list sink names in arbitrary order.
     */
    private Map<String, MediaSink> registeredSinks = new HashMap<String, MediaSink>();
    /**
     * Registered sources by symbolic name, filled by registerMediaSource and read by every
     * name-based getter below.
     */
    private Map<String, MediaSource> registeredSources = new HashMap<String, MediaSource>();
    
    /**
     * Includes the debugger module, which initialize fetches by the same name.
     */
    public List<String> moduleDependencies() {
        return Arrays.asList(new String[] {"debugger", "image"});
    }
    
    /**
     * transferMedia sets this true before any source or sink callback runs, and isPushedMedia
     * exposes it so sink code can tell a transfer from normal use; within this class only
     * setPushMediaFlag can set it back to false.
     */
    private boolean pushMediaFlag = false;
    
    /**
     * Builds an ImagePushPull menu with two items and hands it to the debugger's installDebugMenu;
     * the properties argument is not read.
     */
    public void initialize(Properties properties) throws ApplicationException {

        // Set Up Debug
        bug = (DebuggerModule) Application.getUtilities().getModuleManager().getModule("debugger");
        JMenu debugMenu = new JMenu("ImagePushPull");
        JMenuItem imageDebugItem = new JMenuItem("Dump Info");
        // Logs every source with its label, item count and wrapper labels, then every sink with
        // its label and multi-image support; an ApplicationException from any callback ends in a
        // shutdown request.
        imageDebugItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                try {
                    bug.logMessage("PushPullDebug", "Debug info for ImagePushPull system...");

                    bug.logMessage("PushPullDebug", "Number of image sources: " + registeredSources.size() );
                    for (String mediaSourceName : registeredSources.keySet()) {
                        bug.logMessage("PushPullDebug", "  Source: " + mediaSourceName);
                        MediaSource mediaSource = getSource(mediaSourceName);
                        bug.logMessage("PushPullDebug", "    Localized Name: " + mediaSource.getLocalizedSourceLabel(mediaSource) );
                        bug.logMessage("PushPullDebug", "    Images available as sources: " + mediaSource.getSourceImageCount(mediaSource) );

                        List<MediaSourceWrapper> sourceImageList = mediaSource.getSourceImageList(mediaSource);
                        for (MediaSourceWrapper smi: sourceImageList) {
                            bug.logMessage("PushPullDebug", "     - Source Image: " + smi.getLocalizedLabel());
                        }
                    }

                    bug.logMessage("PushPullDebug", "Number of image sinks: " + registeredSinks.size() );
                    for (String mediaSinkName : registeredSinks.keySet()) {
                        bug.logMessage("PushPullDebug", "  Sink: " + mediaSinkName);
                        MediaSink mediaSink = MediaPushPullModule.this.getSink(mediaSinkName);
                        bug.logMessage("PushPullDebug", "    Localized Name: " + mediaSink.getLocalizedSinkLabel(mediaSink) );
                        bug.logMessage("PushPullDebug", "    Accepts multiple images: " + ((mediaSink.sinkSupportsMultipleImages(mediaSink))==true?"yes":"no") );
                    }
                    bug.logMessage("PushPullDebug", "");
                }
                catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });
        debugMenu.add(imageDebugItem);
        
        JMenuItem tester = new JMenuItem("Transfer Tester");
        // Opens the window built by showTransferTester.
        tester.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent ae) {
                 showTransferTester();
             }
        });
        debugMenu.add(tester);

        bug.installDebugMenu(debugMenu);
    }

    /*
     * Standard module methods
     */
    
    public void destroy() throws ApplicationException {
    }


    /*
     * Registration methods through which Sinks and Sources are made
     * available in the system
     */

    public void registerMediaSource(String symbolicName, MediaSource mediaSource)
    throws ApplicationException {
        // A duplicate name throws and leaves the first registration in place; names are compared
        // with String.equals, so case matters.
        boolean sourceAlreadyExists = registeredSources.containsKey(symbolicName);
        if (sourceAlreadyExists) {
            throw new ApplicationException("Error 136: An Image source has already been registered with this name: " + symbolicName); 
        }
        registeredSources.put(symbolicName, mediaSource);

    }

    /**
     * Same rule as registerMediaSource, applied to the sink map; a source and a sink may share a
     * name because the two maps are separate.
     */
    public void registerMediaSink(String symbolicName, MediaSink mediaSink)
    throws ApplicationException  {
        boolean sinkAlreadyExists = registeredSinks.containsKey(symbolicName);
        if (sinkAlreadyExists) {
            throw new ApplicationException("Error 136: An Image sink has already been registered with this name: " + symbolicName); 
        }
        registeredSinks.put(symbolicName, mediaSink);
    }

    /**
     * Removing an unknown name does nothing and throws nothing.
     */
    public void unregisterMediaSource(String symbolicName)
    throws ApplicationException  {
        registeredSources.remove(symbolicName);
    }

    public void unregisterMediaSink(String symbolicName)
    throws ApplicationException  {
        registeredSinks.remove(symbolicName);
    }

    
    /*
     * Getters for GUI to use
     */
    
    public Collection<MediaSource> getSources() {
        // Returns the HashMap's live view, so it reflects later registrations and removals, and
        // removing an element through it unregisters that source.
        return registeredSources.values();
    }

    public Collection<MediaSink> getSinks() {
        return registeredSinks.values();
    }

    /**
     * Live key-set view; showTransferTester iterates it to build one button per sink.
     */
    public Set<String> getSinkNames() {
        return registeredSinks.keySet();
    }

    public Set<String> getSourceNames() {
        return registeredSources.keySet();
    }

    /**
     * An unknown name throws Error 137 instead of returning null, and so does a name registered
     * with a null source; the name-based getters below all rely on this.
     */
    public MediaSource getSource(String symbolicName) throws ApplicationException {
        MediaSource mediaSource = registeredSources.get(symbolicName);
        if (mediaSource == null) {
            throw new ApplicationException("Error 137: Specified symbolic name of source could not be found: " + symbolicName);
        }
        return mediaSource;
    }

    public MediaSink getSink(String symbolicName) throws ApplicationException {
        MediaSink deviceSink = registeredSinks.get(symbolicName);
        if (deviceSink == null) {
            throw new ApplicationException("Error 137: Specified symbolic name of sink could not be found: " + symbolicName);
        }
        return deviceSink;
    }

    /**
     * Looks the sink up by name and returns its selector list as the sink supplies it.
     */
    public List getSinkSelectors(String symbolicName) throws ApplicationException {
        MediaSink deviceSink = getSink(symbolicName);
        return deviceSink.getSelectorList();
    }

    public int getSourceMediaCount(String symbolicName) throws ApplicationException {
        MediaSource mediaSource = getSource(symbolicName);
        return getSourceMediaCount(mediaSource);
    }

    /**
     * Each source callback takes the source itself as an argument, so the module passes
     * mediaSource both as receiver and as argument.
     */
    public int getSourceMediaCount(MediaSource mediaSource) throws ApplicationException {
        return mediaSource.getSourceImageCount(mediaSource);
    }

    public List<MediaSourceWrapper> getSourceMediaList(String symbolicName) throws ApplicationException {
        MediaSource mediaSource = getSource(symbolicName);
        return mediaSource.getSourceImageList(mediaSource);
    }

    public String getLocalizedSourceLabel(String symbolicName) throws ApplicationException {
        MediaSource mediaSource = getSource(symbolicName);
        return mediaSource.getLocalizedSourceLabel(mediaSource);
    }

    public String getLocalizedSinkLabel(String symbolicName) throws ApplicationException {
        MediaSink mediaSink = getSink(symbolicName);
        return mediaSink.getLocalizedSinkLabel(mediaSink);
    }

    public boolean isPushedMedia() {
         return pushMediaFlag;
    }
    
    public void setPushMediaFlag(boolean pushMediaFlag) {
         this.pushMediaFlag = pushMediaFlag;
    }
    
    /*
     * Push/Pull/transfer methods.
     *
     * Note that postTransferToSinkProcessing is invoked on the sink side
     * later on the event dispatch thread via SwingUtilities.invokeLater.
     */
    
    public void pushMedia(MediaSource mediaSource, MediaSourceWrapper mediaSourceWrapper, MediaSink mediaSink, Object selector) throws ApplicationException {
        // The wrapper is put in a one-element list, so the sink receives a list whichever entry
        // point is used.
        List <MediaSourceWrapper> oneSourceList = new ArrayList<MediaSourceWrapper>();
        oneSourceList.add(mediaSourceWrapper);
        transferMedia(mediaSource, mediaSink, selector, oneSourceList);
    }

    public void pushMedia(MediaSource mediaSource, List<MediaSourceWrapper> mediaSourceList, MediaSink mediaSink, Object selector) throws ApplicationException {
        transferMedia(mediaSource, mediaSink, selector, mediaSourceList);
    }

    /**
     * The null check must come first because the range check calls into the source; with a count
     * of 3, indices 0 to 2 pass and 3 throws Error 138.
     */
    public void pullMedia(MediaSink mediaSink, Object selector, int index, MediaSource mediaSource) throws ApplicationException {
        if (mediaSource == null) {
            throw new ApplicationException("Error 138: source parameter is null in pullImage.");
        }
        if ((index < 0) || (index >= mediaSource.getSourceImageCount(mediaSource))) {
            throw new ApplicationException("Error 138: index parameter out of range in pullImage.");
        }
        MediaSourceWrapper mediaSourceWrapper = mediaSource.getSourceImageList(mediaSource).get(index);
        List <MediaSourceWrapper> oneSourceList = new ArrayList<MediaSourceWrapper>();
        oneSourceList.add(mediaSourceWrapper);
        transferMedia(mediaSource, mediaSink, selector, oneSourceList);
    }

    /**
     * Unlike the index overload, this one does no null check of its own; transferMedia rejects a
     * null source or sink.
     */
    public void pullMedia(MediaSink mediaSink, Object selector, MediaSourceWrapper mediaSourceWrapper, MediaSource mediaSource) throws ApplicationException {
        List<MediaSourceWrapper> oneSourceList = new ArrayList<MediaSourceWrapper>();
        oneSourceList.add(mediaSourceWrapper);
        transferMedia(mediaSource, mediaSink, selector, oneSourceList);
    }

    /**
     * Source registration is not enforced, but the sink must be registered, checked with
     * containsValue against each registered sink. The steps run in a fixed order: the flag is
     * raised, the source sees each wrapper in list order, the sink receives the full list, and
     * post-processing is queued with invokeLater to run on the event dispatch thread after the
     * events already queued.
     */
    public void transferMedia(MediaSource mediaSource, MediaSink mediaSink, Object selector, List<MediaSourceWrapper> mediaSourceList) throws ApplicationException {
        if (mediaSource != null && mediaSink != null && mediaSourceList != null) {
            // unregistered sources are accepted
            if (!registeredSources.containsValue(mediaSource)) {
            }
            if (!registeredSinks.containsValue(mediaSink)) {
                throw new ApplicationException("Error 139: The specified sink for push was not registered: " + mediaSink.getLocalizedSinkLabel(mediaSink));
            }
            // Raised before the source callbacks, so both they and the sink already see
            // isPushedMedia as true.
            pushMediaFlag = true;
            for (MediaSourceWrapper msw: mediaSourceList) {
                mediaSource.transferringImageFromSource(mediaSource, msw);
            }
            bug.logMessage(this, "transferringImagesToSink");
            mediaSink.transferringImagesToSink(mediaSink, selector, mediaSourceList);
            // transferMedia has returned by the time this runs, so an exception cannot reach its
            // caller and is turned into a shutdown request instead.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        bug.logMessage(this, "postTransferToSinkProcessing");
                        mediaSink.postTransferToSinkProcessing(mediaSink, selector);
                    }
                    catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }
                }});
        }
        else {
            // Reached when the source, sink or list is null; an empty list passes the check and
            // reaches the sink as it is.
            throw new ApplicationException("Error 138: sink, source, or images parameters are null.");
        }
    }

    /**
     * This method is solely here for debugging purposes and is not published
     * directly as a public interface method.
     * 
     * It displays a test dialog which displays a checkboxlist of images
     * for each image source and allows the user to select which ones to copy
     * to a target. Just click a "Transfer to:" button and it will
     * copy the selected images to that sink.
     */
    private void showTransferTester() {
        // The tester's public guiPanel is filled directly: for each source a bold heading, then
        // one checkbox per wrapper labelled name:index:label, then one button per sink.
        final TransferTester tt = new TransferTester();
        try {
            Set<String> thisSourceNames = getSourceNames();
            for (String sourceName : thisSourceNames) {
                int count = 0;
                tt.guiPanel.add(new JLabel("<html><b><u>" + sourceName + " (" + getLocalizedSourceLabel(sourceName) + ")" + "</u></b></html>"));
                // A source that reports zero items gets a placeholder label instead of checkboxes.
                if (getSourceMediaCount(sourceName) == 0) {
                    tt.guiPanel.add(new JLabel(" - no images - "));
                } else {
                    List<MediaSourceWrapper> sourceImageList = getSourceMediaList(sourceName);
                    for (MediaSourceWrapper smw: sourceImageList) {
                        String imageLabel = smw.getLocalizedLabel();
                        // The label doubles as the lookup key: for a source named scanner, a third
                        // wrapper labelled Page gives scanner:2:Page, which the button handler
                        // splits back into the name scanner and the index 2.
                        String buttonLabel = sourceName + ":" + count + ":" + imageLabel;
                        JCheckBox mi = new JCheckBox(buttonLabel);
                        tt.guiPanel.add(mi);
                        count++;
                    }
                }
            }
            Set<String> thisSinkNames = getSinkNames();
            for (String sinkName : thisSinkNames) {
                // The button text is split on the colon the same way, so Transfer to:printer gives
                // printer as the sink name.
                String buttonLabel = "Transfer to:" + sinkName;
                JButton sj = new JButton(buttonLabel);
                sj.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ae) {
                        try {
                            JButton selected = (JButton)ae.getSource();
                            String selectedSinkName = selected.getText().split(":")[1];
                            // but create a set of selected sources and add them to an image list...
                            List<MediaSourceWrapper> mediaSourceList = new ArrayList<MediaSourceWrapper>();

                            // the source of the first selected image is used for the transfer
                            String selectedSourceName = null;

                            // Each checked box is resolved through its own source name, so
                            // wrappers from several sources can land in one list, while only the
                            // first checked box's source receives the transferringImageFromSource
                            // calls.
                            for (Component c: tt.guiPanel.getComponents()) {
                                if (c instanceof JCheckBox) {
                                    if (((JCheckBox)c).isSelected()) {
                                        String sourceMenuText = ((JCheckBox)c).getText();
                                        String [] sourceTokens = sourceMenuText.split(":");
                                        String imageSourceName = sourceTokens[0];
                                        if (selectedSourceName == null) {
                                            selectedSourceName = imageSourceName;
                                        }
                                        // The index is looked up in the source's list as it stands
                                        // at click time, so the lookup relies on that list keeping
                                        // the order it had when the window was built.
                                        int indexOfImage = Integer.parseInt(sourceTokens[1]);
                                        mediaSourceList.add(getSourceMediaList(imageSourceName).get(indexOfImage));
                                    }
                                }
                            }
                            // With no box checked, selectedSourceName is still null, so getSource
                            // throws Error 137 and the catch requests shutdown.
                            MediaSource source = getSource(selectedSourceName);
                            MediaSink sink = getSink(selectedSinkName);
                            // The tester passes no selector to the sink.
                            Object selector = null;
                            transferMedia(source, sink, selector, mediaSourceList);
                            // The window closes only after transferMedia returns without an
                            // exception.
                            tt.dispose();
                        }
                        catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }

                    }
                });
                tt.guiPanel.add(sj);

            }
        } catch (ApplicationException ex) {
            // A failure while building the panel still shows the window below, holding whatever
            // was added before the error.
            Application.getInstance().requestApplicationShutdown(ex);
        }
        tt.setVisible(true);
    }

}
