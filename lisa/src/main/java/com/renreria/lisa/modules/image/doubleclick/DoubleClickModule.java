package com.renreria.lisa.modules.image.doubleclick;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Implements double click functionality. Double click causes media to be
 * pushed to the view edit sink and causes the application to switch to
 * the tab specified in registerMediaDoubleClickHandler.
 */
public class DoubleClickModule extends Module implements DoubleClickService {

    /**
     * Filled in initialize; null until then.
     */
    MediaPushPullService pushPullService;
    GuiService guiService;
    DebuggerService bug;
    private SeriesDAO seriesDAO;
    /**
     * Public and initially null. The multi-item handler appends the current view name to it.
     */
    public String sourceViewName = null;

    @Override
    public List<String> moduleDependencies() {
        // Each name is a key passed to getModule in initialize.
        return Arrays.asList("gui", "imagepushpull", "debugger", "seriesdao");
    }

    @Override
    public String getSourceClicked() {
        return sourceViewName;
    }

    @Override
    public void setSourceClicked(String sourceviewname) {
        this.sourceViewName = sourceviewname;
    }

    @Override
    public void initialize(Properties props) throws ApplicationException {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        pushPullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
        guiService = (GuiService) moduleManager.getModule("gui");
        bug = (DebuggerService) moduleManager.getModule("debugger");
        seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
    }

    @Override
    public void destroy() throws ApplicationException {
    }
    /** The viewEditSink to be used when double click occurs.*/
    private String viewEditSinkName = null;
    /** Name of the tab that is switched to when a double click occurs.
     */
    private String viewEditTabName = null;
    /**
     * After a multi-item double click this refers to the caller's own list, so getSelectedList and
     * clearSelectedList act on that list.
     */
    private List<MediaSourceWrapper> selectedMSWList = new ArrayList<MediaSourceWrapper>();

    /**
     * Set by both handlers and reset only through setDoubleClicked.
     */
    private boolean doubleClicked = false;

    /**
     * This is the method that is invoked when a double click happens
     *
     * @param source
     * @param mediaSourceWrapper
     * @throws com.renreria.lisa.core.ApplicationException the exception
     */
    @Override
    public void handleMediaDoubleClicked(final MediaSource source,
            final MediaSourceWrapper mediaSourceWrapper) throws ApplicationException {

        // registerMediaDoubleClickHandler must have been called with two non-null names first.
        if ((viewEditSinkName == null) || (viewEditTabName == null)) {
            throw new ApplicationException(
                    "Error 131: No module registered itself as the "
                    + "global media double click handler, unable to process double click event.");
        }
        // Sources labeled "Word Processor" (case ignored) are skipped: no push, no tab switch,
        // flag unchanged.
        final String sourceLabel = source.getLocalizedSourceLabel(source);
        if (sourceLabel.equalsIgnoreCase("Word Processor")){
            return;
        }
        doubleClicked = true;
        // push media
        bug.logMessage(this, "Double Click pushing media to : ImageViewEdit");
        // Media is pushed to the sink before the tab is shown.
        pushPullService.pushMedia(source, mediaSourceWrapper, pushPullService.getSink(viewEditSinkName), "doubleclick");
        // A single-item double click leaves the selection list empty.
        selectedMSWList.clear();
        // switch to tab
        bug.logMessage(this, "Double Click switching to tab: imageviewedit");
        guiService.getMainViewManager().showView(viewEditTabName);
    }

    /**
     * This is the method that is invoked when a double click happens
     * on a selection of several media items.
     *
     * @param source
     * @param mediaSourceWrapper
     * @param selectedMSWList
     * @throws com.renreria.lisa.core.ApplicationException the exception
     */
    @Override
    public void handleMediaDoubleClicked(final MediaSource source,
            final MediaSourceWrapper mediaSourceWrapper, final List<MediaSourceWrapper> selectedMSWList) throws ApplicationException {

        if ((viewEditSinkName == null) || (viewEditTabName == null)) {
            throw new ApplicationException(
                    "Error 131: No module registered itself as the "
                    + "global media double click handler, unable to process double click event.");
        }
        final String sourceLabel = source.getLocalizedSourceLabel(source);
        if (sourceLabel.equalsIgnoreCase("Word Processor")){
            return;
        }
        doubleClicked = true;
        // push media
        bug.logMessage(this, "Double Click pushing media to : ImageViewEdit");
        // The current view is read before showView changes it. For example, "gallery" plus view
        // "search" gives "gallerysearch".
        String currentViewName = guiService.getMainViewManager().getCurrentViewName();
        setSourceClicked(getSourceClicked() + currentViewName);
        pushPullService.pushMedia(source, selectedMSWList, pushPullService.getSink(viewEditSinkName), "doubleclick");
        // The previous list is emptied, then the caller's list itself is kept as the selection.
        this.selectedMSWList.clear();
        this.selectedMSWList = selectedMSWList;

        // switch to tab
        bug.logMessage(this, "Double Click switching to tab: imageviewedit");
        guiService.getMainViewManager().showView(viewEditTabName);

    }

    /** Takes a list of media source wrappers that contain images with signatures
     * and create a new list with original images.
     *
     * @param wrappers
     * @return a new list of wrappers holding the original images
     * @throws com.renreria.lisa.core.ApplicationException
     * @throws OrmException
     */
    private List<MediaSourceWrapper> getOrginalImages(final List<MediaSourceWrapper> wrappers) throws ApplicationException, OrmException, IOException {

        final List<MediaSourceWrapper> originalImages = new ArrayList<MediaSourceWrapper>();
        for (MediaSourceWrapper aWrapper : wrappers) {
            final MediaSourceWrapper originalImage = new MediaSourceWrapper();
            originalImage.setMedia(seriesDAO.retrieveSeriesAsMediaItem(aWrapper.getMedia().getSeriesId(), false));
            originalImage.setLocalizedLabel(aWrapper.getLocalizedLabel());
            originalImage.setCustomObject(aWrapper.getCustomObject());
            originalImages.add(originalImage);
        }
        return originalImages;
    }

    @Override
    public List<MediaSourceWrapper> getSelectedList() {
        return this.selectedMSWList;
    }

    @Override
    public void clearSelectedList() {
        this.selectedMSWList.clear();
    }

    @Override
    public boolean isDoubleClicked() {
        return doubleClicked;
    }

    @Override
    public void setDoubleClicked(boolean doubleClicked) {
        this.doubleClicked = doubleClicked;
    }

    /** Registers the sink and tab to be used when double click occurs.
     * @param vesn the view edit sink name
     * @param vett the view edit tab name
     * @throws com.renreria.lisa.core.ApplicationException 
     */
    @Override
    public void registerMediaDoubleClickHandler(final String vesn, final String vett) throws ApplicationException {
        // Names are stored unchecked; a null name makes both handlers throw Error 131.
        this.viewEditSinkName = vesn;
        this.viewEditTabName = vett;
    }
}
