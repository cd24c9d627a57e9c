package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Thumbnail;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatment;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Image viewer and editor with several image panes and a filmstrip. It receives media as a sink
 * and offers the current image as a source.
 */
public class ImageViewEditModule extends Module implements View, MouseListener,
        MouseMotionListener, MouseWheelListener,
        OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener,
        ThumbnailClickedListener, PatientListener, PropertiesListener {

    private static final Color imageBackgroundColor = Color.BLACK;
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
    private MetaDataTemplateService metaDataTemplateService;
    /**
     * Above 1, transfers fill as many panes as currentImageList holds; otherwise only the first
     * transferred item is shown.
     */
    private static int SCROLL_PANES_NEEDED = 4;

    public Filmstrip ourFilmStrip = null;
    private StudyPushPull currentDiagnosisMedia = null;
    private DebuggerService bug;
    private PropertiesService propService;
    private GuiService guiService;
    private DoubleClickService doubleClickService;
    private MetaTreatmentService metaTreatmentService;
    private SeriesDAO seriesDAO;
    private OrmService ormService;
    private PatientService patientService;
    private StudyDAO studyDAO;
    private FacilityService facilityService;
    private ResourceBundle myBundle;
    private ImageViewEditPanel ourPanel = null;
    private ImageWrapper currentImage = null;
    private List<ImageWrapper> currentImageList = new ArrayList<ImageWrapper>();
    int currentImageIndex = 0;
    /**
     * True while the blank placeholder is shown, not real media.
     */
    public boolean currentlyViewingInitialImage = true;
    private MyDisplayJAI panelWrappedImage;
    List<MyDisplayJAI> panelWrappedImageList = new ArrayList<MyDisplayJAI>();
    int panelWrappedImageIndex = 0;
    private boolean bcMode = false;
    private String imageSource = "";
    private List<MediaSourceWrapper> transferredImages = new ArrayList<MediaSourceWrapper>();
    private String lastMetaTreatmentUsed = null;
    private String lastMetaDataTemplateUsed = null;

    // Selection dialog entry: the registered name, shown by its localized label
    private class DropDownItem {
        public String name;
        public String label;

        public DropDownItem(String name, String label) {
            this.name = name;
            this.label = label;
        }

        /**
         * JOptionPane lists items by toString, so the dialog shows the label while the name is
         * kept for lookup.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void transferringImagesToSink(MediaSink sink, Object source, List<MediaSourceWrapper> mediaItems) throws ApplicationException {
        // Globalize the source wrappers into this modules method variables...
        if (ourPanel == null) {
            this.getJPanel();
        }

        // Kept in a field because postTransferToSinkProcessing reads it in a later call.
        transferredImages.clear();
        transferredImages.addAll(mediaItems);

        // A null source leaves the previous imageSource in place. The append path later compares
        // it to "doubleclick".
        if (source != null) {
            imageSource = source.toString();
        }

        // A 10x10 placeholder in the background color stands in until real media arrive. A null
        // series id and the blank flag keep it apart from stored media, and a clean dirty flag
        // avoids a save prompt.
        ImageWrapper blankMedia = this.createInitialMediaItem(10, 10, imageBackgroundColor);
        blankMedia.setSeriesId(null);
        blankMedia.setBlankImage(true);
        this.setNewImage(blankMedia);
        this.currentImage.setDirtyFlag(false);
        // While this flag is set, the module offers no image as a media source.
        this.currentlyViewingInitialImage = true;
        this.currentDiagnosisMedia.getStudyMedia().clear();
        // From a layout "Film" click, or from any non-layout source, the filmstrip shows the
        // patient's study media. From other layout clicks, it shows the transferred items with the
        // history background.
        String source_clicked = doubleClickService.getSourceClicked();
        if (source_clicked != null && source_clicked.contains("layout")) {
            if (source_clicked.contains("Film")) {
                ourFilmStrip.setHistoryBKColor(false);
                this.currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
            } else {
                ourFilmStrip.setHistoryBKColor(true);
                this.currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
            }
        } else {
            ourFilmStrip.setHistoryBKColor(false);
            this.currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        }
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
        // Every pane is blanked in turn. panelWrappedImage is pointed at pane x before setNewImage
        // so that the call targets that pane, and the two indexes stay equal. The starting index
        // is restored afterwards. All slots share the one blank instance.
        int index = this.currentImageIndex;
        for (int x = 0; x < this.currentImageList.size(); x++) {
            this.currentImageList.set(x, blankMedia);
            this.currentImageIndex = x;
            this.panelWrappedImageIndex = this.currentImageIndex;
            this.panelWrappedImage = this.panelWrappedImageList.get(this.panelWrappedImageIndex);
            this.setNewImage(blankMedia);
            this.updateZoomLevel(true);
        }

        this.setCurrentPanel(index);
        this.updateZoomLevel(true);
    }

    /**
     * Fills the panes in order with the transferred items, reporting progress per item. With a
     * single pane, only the first transferred item is shown.
     */
    @Override
    public void postTransferToSinkProcessing(MediaSink sink, Object source) throws ApplicationException {
        int t = 0;

        int listsize = this.currentImageList.size();

        if (SCROLL_PANES_NEEDED > 1) {
            int xt = 0;
            for (MediaSourceWrapper mediaSourceWrapper : transferredImages) {

                guiService.setGuiWaitProgress(t, transferredImages.size());
                MediaItem mediaItem = (MediaItem) mediaSourceWrapper.getMedia();
                currentImageList.set(xt, (ImageWrapper) mediaItem);
                this.setImageInView((ImageWrapper) mediaItem, this.panelWrappedImageList.get(xt));
                xt++;
                t++;
                // Placement stops once every pane is filled. With 4 panes and 6 transferred items,
                // the first 4 are shown and progress ends at 4 of 6. With 2 items, panes 2 and 3
                // keep the blank placeholder.
                if (t > listsize - 1) {
                    break;
                }

            }
            guiService.setGuiWaitProgress(t, transferredImages.size());
            // The first pane is selected, the image refreshed and the wait state cleared on the
            // event thread after all panes are filled. The Runnable cannot throw a checked
            // exception, so an ApplicationException requests shutdown instead.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        setCurrentPanel(0);
                        updateImage(false, false, true);
                        updateZoomLevel(true);
                        guiService.setGuiWait(false);
                    } catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }

                }
            });
        } else {
            MediaSourceWrapper mediaSourceWrapper = transferredImages.get(0);
            MediaItem mediaItem = (MediaItem) mediaSourceWrapper.getMedia();
            this.setNewImage((ImageWrapper) mediaItem);
        }
    }

    @Override
    public List<Object> getSelectorList() throws ApplicationException {
        return null;
    }

    @Override
    public String getLocalizedSourceLabel(MediaSource source) {
        return myBundle.getString("view.edit.source.label");
    }

    /**
     * Agrees with getSourceImageList: 0 for no image or the placeholder, else 1.
     */
    @Override
    public int getSourceImageCount(MediaSource source) {
        if (this.currentImage == null || this.currentlyViewingInitialImage) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public List<MediaSourceWrapper> getSourceImageList(MediaSource source) {
        List<MediaSourceWrapper> images = new ArrayList<MediaSourceWrapper>();

        if (this.currentImage != null && !this.currentlyViewingInitialImage) {
            String localizedLabel = myBundle.getString("current.image.viewer.text");
            images.add(new MediaSourceWrapper(this.currentImage, localizedLabel));
        }
        return images;
    }

    @Override
    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper wrapper) throws ApplicationException {
        // Do nothing...
    }

    /**
     * Offers every registered grouped enhancement except the three rotations, preselecting the
     * last one used or else the first. The chosen treatment's operators are appended to the
     * current image's treatment stack.
     */
    private void applyMetaTreatment() throws ApplicationException {
        String[] keys = this.metaTreatmentService.getRegisteredMetaTreatmentNames();
        if (keys.length == 0) {
            JOptionPane.showMessageDialog(this.ourPanel, this.myBundle.getString("no.grouped.enhancements.defined.text"));
            return;
        }

        // Keys contain the three rotations that we don't want to allow for meta treatment
        DropDownItem[] selectItems = new DropDownItem[keys.length - 3];
        int i = 0;
        DropDownItem previousSelectedItem = null;
        // Rotation names are matched case-insensitively.
        for (String key : keys) {
            if (!key.equalsIgnoreCase("Rotate Left") && !key.equalsIgnoreCase("Rotate Right") && !key.equalsIgnoreCase("Rotate 180")) {
                MetaTreatment metaTreatment = this.metaTreatmentService.getMetaTreatment(key);
                selectItems[i] = new DropDownItem(key, metaTreatment.getLocalizedLabel());
                if (lastMetaTreatmentUsed != null) {
                    if (lastMetaTreatmentUsed.equals(key)) {
                        previousSelectedItem = selectItems[i];
                    }
                }
                i++;
            }
        }
        if (previousSelectedItem == null) {
            previousSelectedItem = selectItems[0];
        }
        // Message type -1 is JOptionPane.PLAIN_MESSAGE. Cancelling returns null.
        DropDownItem selectedItem
                = (DropDownItem) JOptionPane.showInputDialog(
                        this.ourPanel.metaButton, this.myBundle.getString("Select.grouped.enhancement.to.append.text"),
                        this.myBundle.getString("Select.grouped.enhancement.to.append.title"),
                        -1, null, selectItems,
                        previousSelectedItem);

        if (selectedItem == null) {
            return;
        }

        this.bug.logMessage(this, "Looking up meta: " + selectedItem.name);

        TreatmentStack ots = this.metaTreatmentService.getMetaTreatment(selectedItem.name).getTreatmentStack();
        for (i = 0; i < ots.size(); i++) {
            Operator oper = ots.getOperator(i);
            this.bug.logMessage(this, "Operator " + i + ": " + oper.getLocalizedLabel());

            // The position is re-read on each pass because the stack grows, so the operators keep
            // their order at the end. A stack of size 2 and a treatment of 3 operators gives
            // inserts at 2, 3 and 4.
            int pos = this.currentImage.getTreatmentStack().size();
            this.bug.logMessage(this, "Inserting at position: " + pos);
            this.insertOperator(oper, this.currentImage.getTreatmentStack(), pos);
            // The rendered node is requested and the result discarded.
            oper.getRenderedNode();
        }
        this.bug.logMessage(this, "ApplyMetaTreatment calling updateImage...");
        this.updateImage(false, false, true);
        // Remembered and stored only after an apply. A cancelled dialog keeps the previous choice.
        lastMetaTreatmentUsed = selectedItem.name;
        propService.setProperty(this, "lastused.metatreatment", lastMetaTreatmentUsed);
    }

    /**
     * Like applyMetaTreatment but with no entries filtered out. Each annotation of the chosen
     * template is bound to the current image, then appended to its metadata stack.
     */
    private void applyMetaDataTemplate() throws ApplicationException {
        String[] keys = this.metaDataTemplateService.getRegisteredMetaDataTemplateNames();
        if (keys.length == 0) {
            JOptionPane.showMessageDialog(this.ourPanel, this.myBundle.getString("no.demographic.sets.defined"));
            return;
        }

        DropDownItem[] selectItems = new DropDownItem[keys.length];
        int i = 0;
        DropDownItem previousSelectedItem = null;
        for (String key : keys) {
            MetaDataTemplate metaDataTemplate = this.metaDataTemplateService.getMetaDataTemplate(key);
            selectItems[i] = new DropDownItem(key, metaDataTemplate.getLocalizedLabel());
            if (lastMetaDataTemplateUsed != null) {
                if (lastMetaDataTemplateUsed.equals(key)) {
                    previousSelectedItem = selectItems[i];
                }
            }
            i++;
        }
        if (previousSelectedItem == null) {
            previousSelectedItem = selectItems[0];
        }
        DropDownItem selectedItem
                = (DropDownItem) JOptionPane.showInputDialog(
                        this.ourPanel.metaDataButton, this.myBundle.getString("Select.demographic.data.to.append.text"),
                        this.myBundle.getString("Select.demographic.data.to.append.title"),
                        -1, null, selectItems,
                        previousSelectedItem);

        if (selectedItem == null) {
            return;
        }

        MetaDataStack mdts = this.metaDataTemplateService.getMetaDataTemplate(selectedItem.name).getMetaDataStack();
        for (i = 0; i < mdts.size(); i++) {
            MetaDataAnnotation opToCopy = (MetaDataAnnotation) mdts.getOperator(i);

            opToCopy.setMediaItem(this.currentImage);
            int pos = this.currentImage.getMetaDataStack().size();
            this.insertOperator(opToCopy, this.currentImage.getMetaDataStack(), pos);
            opToCopy.getRenderedNode();
        }
        this.bug.logMessage(this, "ApplyMetaDataTreatment calling updateImage...");
        this.updateImage(false, false, true);
        lastMetaDataTemplateUsed = selectedItem.name;
        propService.setProperty(this, "lastused.metadata", lastMetaDataTemplateUsed);
    }
    
    /**
     * Called before the shown image changes, or with forcePrompt for an explicit save. Returns at
     * once without a panel or an image.
     */
    private void testAndPromptForSave(boolean forcePrompt) throws ApplicationException {
        if (this.ourPanel == null) {
            return;
        }

        if (this.currentImage == null) {
            return;
        }

        // Any open tool, operator selection and brightness/contrast mode are ended before the
        // dirty check. This happens even when no prompt follows.
        if (this.isAnalysisToolSelected()) {
            this.clearAnalysisTool();
        }

        if (this.isOperatorSelected()) {
            this.clearOperatorSelection();
        }

        if (this.bcMode) {
            this.ourPanel.bcToggleButton.doClick();
        }

        bug.logMessage(this, "currentImage.isDirty = " + this.currentImage.isDirty());
        // forcePrompt skips the dirty check. For an updatable item it also skips the yes/no
        // question and saves directly.
        if (!forcePrompt && !this.currentImage.isDirty()) {
            return;
        }

        if (this.seriesDAO.isMediaItemUpdatable(this.currentImage)) {
            String title = null;
            String message = null;
            if (!forcePrompt) {
                message = myBundle.getString("image.unsaved.changes.text");
                if (JOptionPane.showConfirmDialog(ourPanel, "<html>" + message + "<br/>" + myBundle.getString("image.save.options.text") +"</html>", 
                               myBundle.getString("image.save.question.text"),
                               JOptionPane.YES_NO_OPTION,
                               JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    // Declining discards the edits. currentImage is null while the item is
                    // restored, then setNewImage shows it again. The thumbnail is forced dirty and
                    // its icon requested at THUMBNAIL_SIZE so it follows the restored image.
                    try {
                        ImageWrapper iw = this.currentImage;
                        this.currentImage = null;
                        // Restore to previous state...
                        this.seriesDAO.restoreMediaItem(iw, false);
                        this.setNewImage(iw);
                        Thumbnail tn = this.currentImage.getThumbnail();
                        tn.forceDirtyFlag(true);
                        tn.getThumbnailIcon(THUMBNAIL_SIZE);
                    } catch (OrmException ex) {
                        Logger.getLogger(ImageViewEditModule.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(ImageViewEditModule.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return;
                }
            }

            // Update...
            try {
                // The thumbnail is refreshed before updateMediaItem so the stored item carries it.
                // The status message and study update only follow a save that threw nothing.
                Thumbnail tn = this.currentImage.getThumbnail();
                tn.forceDirtyFlag(true);
                tn.getThumbnailIcon(THUMBNAIL_SIZE);
                this.seriesDAO.updateMediaItem(this.currentImage, forcePrompt, true);
                this.updateStatusPanelMessage(myBundle.getString("image.saved.text"));
                patientService.fireStudyUpdate();
            } catch (OrmException ex) {
                this.ormService.handleOrmException(ex);
            } catch (IOException ex) {
                this.ormService.handleOrmException(ex);
            }

        } else {
            StudyEntity currentStudy = this.patientService.getCurrentStudy();
            PatientEntity currentPatient = this.patientService.getCurrentPatient();
            if (currentPatient != null) {
                String title = null;
                String message = null;
                if (forcePrompt) {
                    message = myBundle.getString("image.save.changes.text");
                } else {
                    message = myBundle.getString("image.unsaved.changes.text");
                }

                final SelectStudyPanel ssp = new SelectStudyPanel();
                ssp.messageLabel.setText("<html>" + message + "<br/><br/>" + myBundle.getString("image.study.options.text1")
                        + "<br/>" + myBundle.getString("image.study.options.text2") + "<br/>"
                        + myBundle.getString("image.study.options.text3") + "</html>");
                List<StudyListDTO> studyList = null;
                try {
                    studyList = this.studyDAO.retrieveStudiesForPatient(currentPatient.getId());
                } catch (OrmException ex) {
                    this.ormService.handleOrmException(ex);
                }
                ssp.studyComboBox.removeAllItems();
                for (StudyListDTO study : studyList) {
                    ssp.studyComboBox.addItem(study);
                    if (currentStudy != null) {
                        if (study.getId().equals(currentStudy.getId())) {
                            ssp.studyComboBox.setSelectedItem(study);
                        }
                    }
                }
                // The current study is preselected when it is in the list, otherwise the first
                // study. With no studies, the combo box is hidden and append is disabled below.
                if (currentStudy == null) {
                    if (studyList.size() > 0) {
                        ssp.studyComboBox.setSelectedItem(studyList.get(0));
                    } else {
                        ssp.studyComboBox.setEnabled(false);
                        ssp.studyComboBox.setVisible(false);
                    }
                }

                final JButton newRadio = new JButton(myBundle.getString("image.study.options.new.button.label"));
                final JButton appendRadio = new JButton(myBundle.getString("image.study.options.append.button.label"));
                if (studyList.size() == 0) {
                    appendRadio.setEnabled(false);
                }
                final JButton cancelRadio = new JButton(myBundle.getString("image.study.options.cancel.button.label"));
                Object[] options = {newRadio, appendRadio, cancelRadio};
                // The options are JButtons rather than strings, so JOptionPane does not record a
                // choice on its own; each button's listener sets the pane value. The dialog is
                // modal, so getValue is read only after it closes.
                final JOptionPane pane = new JOptionPane(ssp,
                        JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.DEFAULT_OPTION,
                        null,
                        options,
                        options[0]);
                newRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(newRadio);
                    }
                });
                appendRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(appendRadio);
                    }
                });
                cancelRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(cancelRadio);
                    }
                });
                JDialog dialog = pane.createDialog(this.ourPanel, myBundle.getString("image.study.options.title"));
                dialog.setVisible(true);
                Object selectedValue = pane.getValue();
                if (selectedValue == cancelRadio) {
                    return;
                }
                if (selectedValue == newRadio) {
                    try {
                        // Create the study...
                        Long facilityId = this.facilityService.getDefaultFacility().getId();
                        StudyEntity studyEntity = this.studyDAO.createStudy(currentPatient.getId(), facilityId);
                        // Create the series...
                        SingleImageSeriesEntity sise = this.seriesDAO.createSingleImageSeries(studyEntity.getId());
                        this.currentImage.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
                        this.seriesDAO.encodeMediaItem(sise, this.currentImage);
                        this.seriesDAO.updateSeries(sise);
                        this.currentImage.setDirtyFlag(false);
                        this.updateStatusPanelMessage(myBundle.getString("image.study.options.status.message"));
                        this.currentDiagnosisMedia.getStudyMedia().clear();
                        String itl = "Image 1";
                        MediaSourceWrapper msw = new MediaSourceWrapper();
                        msw.setMedia(this.currentImage);
                        msw.setLocalizedLabel(itl);
                        this.currentDiagnosisMedia.getStudyMedia().add(msw);
                        this.changeFilmstripMediaList();
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    } catch (IOException ex) {
                        ormService.handleOrmException(ex);
                    }
                } else if (selectedValue == appendRadio) {
                    // An append with no study selected is raised as Error 176.
                    StudyListDTO selectedItem = (StudyListDTO) ssp.studyComboBox.getSelectedItem();
                    if (selectedItem == null) {
                        throw new ApplicationException("Error 176: selection dialog returned nothing selected.");
                    }

                    try {
                        SingleImageSeriesEntity sise = this.seriesDAO.createSingleImageSeries(selectedItem.getId());
                        this.currentImage.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
                        this.seriesDAO.encodeMediaItem(sise, this.currentImage);
                        this.seriesDAO.updateSeries(sise);
                        this.currentImage.setDirtyFlag(false);
                        List<MediaItem> studiesMedia = null;
                        try {
                            Long seriesEntityId = this.currentImage.getSeriesId();
                            StudyEntity studyEntity = null;
                            if (seriesEntityId != null) {
                                studyEntity = this.seriesDAO.retrieveStudyForSeries(seriesEntityId);
                            }
                            studiesMedia = this.seriesDAO.retrieveMediaItemsFromStudy(studyEntity.getId(), false, false);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (OrmException ex) {
                            ormService.handleOrmException(ex);
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                        String itl;
                        MediaSourceWrapper msw;
                        this.currentDiagnosisMedia.getStudyMedia().clear();
                        // The filmstrip is refilled from the double-click selection or the
                        // transferred images. If that gives at most one item, all media of the
                        // study are listed instead, labelled "Image 1" to "Image n".
                        if (this.imageSource.equalsIgnoreCase("doubleclick")) {
                            this.currentDiagnosisMedia.getStudyMedia().addAll(this.doubleClickService.getSelectedList());
                        } else {
                            this.currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
                        }
                        if (this.currentDiagnosisMedia.getStudyMedia().isEmpty() || this.currentDiagnosisMedia.getStudyMedia().size() <= 1) {
                            this.currentDiagnosisMedia.getStudyMedia().clear();
                            int index = 1;
                            for (MediaItem mi : studiesMedia) {
                                itl = "Image " + index;
                                msw = new MediaSourceWrapper();
                                msw.setMedia(mi);
                                msw.setLocalizedLabel(itl);
                                this.currentDiagnosisMedia.getStudyMedia().add(msw);
                                index++;
                            }
                        }
                        this.changeFilmstripMediaList();
                        this.updateStatusPanelMessage(myBundle.getString("image.study.options.appendt.status.message"));
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    } catch (IOException ex) {
                        ormService.handleOrmException(ex);
                    }
                } else {
                    // Shouldn't get here...
                    throw new ApplicationException("Error 177: Invalid selection.");
                }

            } else {
                String title = null;
                String message = null;
                if (forcePrompt) {
                    message = myBundle.getString("image.no.patient.no.save.warning.message");
                } else {
                    message = myBundle.getString("image.no.patient.no.save.warning.message1");
                }
                String message2 = myBundle.getString("image.no.patient.no.save.warning.message2");
                title = myBundle.getString("image.no.patient.no.save.warning.title");
                JOptionPane.showMessageDialog(ourPanel, "<html>" + message + "<br/>" + message2 + "</html>", title, JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Builds an RGB image of the given size filled with one color and marked clean.
     * createInitialMediaItem(10, 10, BLACK) gives a 10x10 black image.
     */
    private ImageWrapper createInitialMediaItem(int originalWidth, int originalHeight, Color bkColor) throws ApplicationException {

        BufferedImage bi = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setColor(bkColor);
        g2d.fillRect(0, 0, originalWidth, originalHeight);
        ImageWrapper fiw = new ImageWrapper();
        fiw.setSourceImage(bi);
        fiw.setDirtyFlag(false);
        return fiw;
    }
}
