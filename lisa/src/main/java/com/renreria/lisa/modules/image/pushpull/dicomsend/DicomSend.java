/*
 * Sends DICOM images to configured remote servers and keeps the list of those servers. Images
 * arrive by two routes. The media push/pull framework calls transferringImagesToSink and then
 * postTransferToSinkProcessing. The PSSC context menu calls psscCommandEvent, which gathers series
 * into mediaList and hands the chosen server label to transferImages. Both routes send through a
 * new DicomSendImpl and retry once after retryTime milliseconds. The server list lives in
 * dicomInfo and is mirrored in indexed properties, and a Swing configuration panel edits the two
 * together.
 */
package com.renreria.lisa.modules.image.pushpull.dicomsend;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.pssc.PSSCListener;
import com.renreria.lisa.modules.pssc.PSSCService;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Handles dicom sending from the media browser AND the pssc context menu
 *
 */
public class DicomSend extends Module implements MediaSink, DicomSendService, PSSCListener {

    /**
     * Debug logger; it receives ping errors, validation errors and the lookup traces in
     * retrieveServerInfo.
     */
    private DebuggerService bug;

    private MediaPushPullService pushPullService;

    private GuiService guiService;

    private PropertiesService propertiesService;

    private ResourceBundle myBundle = null;

    private IconGeneratorService iconService;

    private PSSCService psscService;

    private SeriesDAO seriesDAO;

    private StudyDAO studyDAO;

    private PatientDAO patientDAO;

    private FormatService formatService;

    private ViewManager vm;

    private static final String DICOM_SEND_RETRY_KEY = "retry.key";

    /**
     * In-memory server list, filled by loadDicomList and written back by saveDicomList after each
     * add, update or delete. Its order matches listModel, so a JList index can be used directly as
     * an index here.
     */
    private List<DicomDestinationInfo> dicomInfo = new ArrayList<DicomDestinationInfo>();

    /**
     * A new sender is created for each transfer and set back to null once its result dialog has
     * been shown.
     */
    private DicomSendImpl dicomSender;

    /**
     * Images given by transferringImagesToSink and read later by postTransferToSinkProcessing, so
     * the framework must call those two in that order.
     */
    private List<MediaSourceWrapper> myMedia;

    /**
     * Remains null until displayDicomSendConfigDialog runs. The command methods dereference it and
     * panel, so they need the dialog to be built first.
     */
    private DefaultListModel listModel = null;

    private DicomSendConfigPanel panel = null;

    /**
     * Collects media from a PSSC event until it is sent or cancelled. It is emptied on cancel and
     * in the finally block of transferImages.
     */
    private List<MediaSourceWrapper> mediaList = new ArrayList<MediaSourceWrapper>();

    private JPopupMenu selPopup = new JPopupMenu();

    /**
     * Holds the studies of the patient being scanned in psscCommandEvent; it is replaced for each
     * patient.
     */
    private List<StudyListDTO> studies = new ArrayList();

    /**
     * Holds the series of the study being scanned; it is replaced for each study.
     */
    private List<SeriesEntity> seriesList = new ArrayList();

    // Retry time after an unsuccessful transfer attempt
    private int retryTime = 5000;

    /**
     * Returns the ids of the modules that initialize looks up through the ModuleManager.
     */
    @Override
    public List<String> moduleDependencies() {

        // Each id here matches a getModule call in initialize, except for "format", which appears
        // twice.
        String[] dep = { "debugger", "imagepushpull", "gui", "format", "properties", "i18n", "format", "pssc", "icon", "seriesdao",
                "studydao", "patientdao" };
        return Arrays.asList(dep);
    }

    @Override
    public void initialize(Properties config) throws ApplicationException {

        // Each lookup below is cast to its service interface, so a module registered under one of
        // these ids with a different type throws ClassCastException.
        ModuleManager mm = Application.getUtilities().getModuleManager();

        bug = (DebuggerService) mm.getModule("debugger");
        pushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
        guiService = (GuiService) mm.getModule("gui");
        propertiesService = (PropertiesService) mm.getModule("properties");
        seriesDAO = (SeriesDAO) mm.getModule("seriesdao");
        studyDAO = (StudyDAO) mm.getModule("studydao");
        patientDAO = (PatientDAO) mm.getModule("patientdao");
        psscService = (PSSCService) mm.getModule("pssc");
        iconService = (IconGeneratorService) mm.getModule("icon");
        formatService = (FormatService) mm.getModule("format");

        // Registers the default bundle before fetching it, so myBundle resolves the keys used by
        // labels, dialogs and messages.
        I18NService I18N = ((I18NService) mm.getModule("i18n"));
        I18N.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend");
        myBundle = I18N.getBundle("com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend");

        // Adds this module as a sink in the push/pull framework under the name "DicomSend".
        pushPullService.registerMediaSink("DicomSend", this);

        // Register our pssc service
        psscService.registerPSSCListener("dcmsend", this);

        // Loads the list before reading the retry setting. Both reads need propertiesService,
        // which is assigned above.
        loadDicomList();

        // Falls back to "5000" when the key is missing. A stored value that is not a number makes
        // parseInt throw NumberFormatException during initialization.
        retryTime = Integer.parseInt(propertiesService.getProperty(this, DICOM_SEND_RETRY_KEY, "5000"));

    }

    /** Not used at this time. */
    @Override
    public void destroy() throws ApplicationException {
    }

    /**
     * The same bundle key also serves as the PSSC label and tooltip.
     */
    @Override
    public String getLocalizedSinkLabel(MediaSink sinkModule) {
        return myBundle.getString("DICOM.Send.Sink.Label");
    }

    /**
     * Returning true lets the framework pass this sink a list of several images in one transfer.
     */
    @Override
    public boolean sinkSupportsMultipleImages(MediaSink sinkModule) {
        return true;
    }

    /**
     * Only stores the image list. The network send happens later in postTransferToSinkProcessing.
     */
    @Override
    public void transferringImagesToSink(MediaSink sinkModule, Object selectedObject, List<MediaSourceWrapper> imageList)
            throws ApplicationException {
        DicomDestinationInfo destinationInfo = (DicomDestinationInfo) selectedObject;
        myMedia = imageList;
    }

    /**
     * selectedObject is one of the DicomDestinationInfo entries from getSelectorList. The images
     * come from myMedia, which transferringImagesToSink set.
     */
    @Override
    public void postTransferToSinkProcessing(MediaSink sinkModule, Object selectedObject) throws ApplicationException {
        DicomDestinationInfo destinationInfo = (DicomDestinationInfo) selectedObject;

        boolean success = false;

        // Create the DicomSendImpl Object
        dicomSender = new DicomSendImpl();

        // Setting the wait text comes before the blocking send so the user sees a status while the
        // association runs.
        guiService.setGuiWaitText(myBundle.getString("Status.message.performing.dicomsend"));

        dicomSender.setCalledAET(destinationInfo.remoteAET);
        dicomSender.setRemoteHost(destinationInfo.address);
        // The port is stored as text and only parsed here. A port field holding, for example,
        // "abc" passes the non-empty check in commandAdd and then throws NumberFormatException
        // here.
        dicomSender.setRemotePort(Integer.parseInt(destinationInfo.port));

        // Fixed association options: no storage commitment, packed PDVs, TCP_NODELAY, and a 20000
        // ms accept timeout. The PSSC path in transferImages sets the same options except the
        // timeout.
        dicomSender.setStorageCommitment(false);
        dicomSender.setPackPDV(true);
        dicomSender.setTcpNoDelay(true);
        dicomSender.setAcceptTimeout(20000);
        dicomSender.setCalling(destinationInfo.localAET);

        // sendImages returns false on failure instead of throwing. That result drives the single
        // retry below.
        success = dicomSender.sendImages(myMedia);

        // Attempt to resend images if the first attempt didn't work
        if (!success) {
            // Blocks the calling thread for retryTime ms, 5000 by default, and then makes exactly
            // one more attempt. A second failure is reported and is not retried.
            waiting(retryTime);
            success = dicomSender.sendImages(myMedia);
        }

        // Clears the wait state before showing the modal result dialog.
        guiService.setGuiWait(false);

        // The dialog names the destination by its remote AE title, not by its label.
        if (!success)
            JOptionPane.showMessageDialog(Application.getInstance(),
                    myBundle.getString("Dicom.send.transfer.failure") + destinationInfo.remoteAET
                            + "\n" + myBundle.getString("DICOM.send.failure.message1")
                            + "\n" + myBundle.getString("DICOM.send.failure.message2"),
                    myBundle.getString("dicom.send.failed"), JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(Application.getInstance(), myBundle.getString("Dicom.Image(s).transferred.to")
                    + destinationInfo.remoteAET + " " + myBundle.getString("server.successfully"),
                    myBundle.getString("Dicom.Send.successful"), JOptionPane.INFORMATION_MESSAGE);
        dicomSender = null;

    }

    /**
     * Returns a list of DICOM Destination Info objects.
     *
     * @return List of DicomDestinationInfo objects.
     */
    @Override
    public List getSelectorList() throws ApplicationException {
        // Returns the live list, not a copy, so changes made by the config panel show up in the
        // sink's selector and in the PSSC server choice.
        return dicomInfo;
    }

    /**
     * Shows the configuration dialog.
     */
    public Component displayDicomSendConfigDialog() throws ApplicationException {
        // Each call builds a new panel and list model and replaces the fields, so the command
        // methods always work on the most recently built dialog.
        panel = new DicomSendConfigPanel();

        panel.topPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("DICOM.Server.List.Panel.Border.Title")));
        panel.bottomPanel
        .setBorder(BorderFactory.createTitledBorder(myBundle.getString("Dicom.Server.Information.Botton.Panel.Border.Title")));
        panel.retryPanel
        .setBorder(BorderFactory.createTitledBorder(myBundle.getString("Dicom.Server.Information.Retry.Panel.Border.Title")));

        // The model is filled from dicomInfo in the same order. That keeps model index i pointing
        // at dicomInfo entry i, which commandSelect relies on.
        listModel = new DefaultListModel();

        // Insert items in current list into list model
        panel.sendList.setModel(listModel);

        // Each entry appears in the JList under its toString, which is its label.
        for (DicomDestinationInfo destination : dicomInfo) {
            listModel.addElement(destination);
        }

        // Selecting a row copies that destination into the edit fields through commandSelect.
        panel.sendList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                JList theList = (JList) e.getSource();
                int index = theList.getSelectedIndex();
                // getSelectedIndex returns -1 when the selection is cleared, for example after the
                // selected row is deleted, and this guard skips commandSelect in that case.
                if (index == -1) {
                    return;
                }
                try {
                    commandSelect(index);
                } catch (ApplicationException ex) {
                    // An ApplicationException from any panel action is passed on as an application
                    // shutdown request rather than shown to the user.
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        panel.deleteSelectedButton.setText(myBundle.getString("Delete.Selected.Button.Label"));
        panel.deleteSelectedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    commandDeleteSelected();
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        panel.pingButton.setText(myBundle.getString("ping.button.label"));

        panel.pingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    commandPingSelected();

                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        panel.validateButton.setText(myBundle.getString("Dicom.Validate.button.label"));
        panel.validateButton.setToolTipText(myBundle.getString("Dicom.Validate.button.label"));

        // Validation uses the saved values of the selected entry, not any unsaved edits in the
        // text fields.
        panel.validateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DicomDestinationInfo obj = (DicomDestinationInfo) panel.sendList.getSelectedValue();
                if (obj == null) {
                    return;
                }
                doValidation(obj.remoteAET, obj.address, obj.port);
            }
        });

        panel.autoSendEnableLabel.setText(myBundle.getString("Dicom.Server.Settings.Auto.Send.Label"));
        panel.labelLabel.setText(myBundle.getString("Dicom.Server.Settings.Name.Label"));
        panel.addressLabel.setText(myBundle.getString("Dicom.Server.Settings.Address.Label"));
        panel.portLabel.setText(myBundle.getString("Dicom.Server.Settings.Port.Label"));
        panel.remoteAETLabel.setText(myBundle.getString("Dicom.Server.Settings.Remote.AE.Label"));
        panel.localAETLabel.setText(myBundle.getString("Dicom.Server.Settings.Local.AE.Label"));

        // Prefills the local AE field with one of two fixed titles chosen by the dental-format
        // setting. Selecting a list entry overwrites it.
        if (formatService.isDentalFormat())
            panel.localAETTextField.setText("IMAGEWORKS");
        else
            panel.localAETTextField.setText("VIEWALLVET");

        panel.labelLabel.setToolTipText(myBundle.getString("Dicom.Server.Settings.Name.Tooltip"));
        panel.addressLabel.setToolTipText(myBundle.getString("Dicom.Server.Settings.Address.Tooltip"));
        panel.portLabel.setToolTipText(myBundle.getString("Dicom.Server.Settings.Port.Tooltip"));

        panel.addButton.setText(myBundle.getString("Dicom.Send.Add.Button.Label"));
        panel.addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    commandAdd();
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        panel.updateButton.setText(myBundle.getString("Dicom.Send.Update.Button.Label"));
        panel.updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    commandUpdate();
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });

        panel.retryLabel.setText(myBundle.getString("Dicom.Retry.Label"));
        // Shows the current retry delay in milliseconds.
        panel.retryTextField.setText("" + retryTime);

        // A JTextField fires its ActionListener when Enter is pressed, so the retry value is saved
        // on Enter and not on focus loss.
        panel.retryTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    saveRetryValue();
                } catch (ApplicationException ex) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Retry.Error.Msg"));

                } catch (NumberFormatException ex) {
                    // A non-numeric entry throws NumberFormatException before retryTime is
                    // assigned, so the previous delay stays in effect.
                    JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Retry.Error.Msg"));
                }
            }
        });

        return panel;
    }

    /**
     * Deletes selected entry
     */
    public void commandDeleteSelected() throws ApplicationException {
        // Does nothing when no row is selected.
        DicomDestinationInfo destinationInfo = (DicomDestinationInfo) panel.sendList.getSelectedValue();
        if (destinationInfo == null) {
            return;
        }

        // Both calls remove the same instance. DicomDestinationInfo does not override equals, so
        // the match is by identity and the two lists stay aligned.
        listModel.removeElement(destinationInfo);
        dicomInfo.remove(destinationInfo);
        panel.repaint();

        // Rewrites the properties with the shorter list; see saveDicomList for how the count key
        // bounds what readers see.
        saveDicomList();
    }

    /**
     * Sends a signal over the network to the server specified in destination
     * address
     *
     */
    public void commandPingSelected() throws ApplicationException {

        // Pings the saved address of the selected entry only.
        DicomDestinationInfo destinationInfo = (DicomDestinationInfo) panel.sendList.getSelectedValue();
        if (destinationInfo == null) {
            return;
        }

        try {
            // The wait state is set before the blocking name lookup and reachability test, and
            // cleared on success and on UnknownHostException.
            guiService.setGuiWait(true);

            // Resolves a host name or a literal address. A name that cannot be resolved throws
            // UnknownHostException, which is handled below as unreachable.
            InetAddress destinationAddress = InetAddress.getByName(destinationInfo.address);

            // Waits up to 3000 ms. InetAddress.isReachable uses ICMP echo when it has the
            // privilege and otherwise tries a TCP connection to the echo port, so a reachable host
            // can still report false.
            boolean status = destinationAddress.isReachable(3000);

            guiService.setGuiWait(false);

            if (!status) {
                JOptionPane.showMessageDialog(panel, myBundle.getString("ping.result.false.message"),
                        myBundle.getString("ping.result.false.title"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(panel, myBundle.getString("ping.result.true.message"),
                        myBundle.getString("ping.result.true.title"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (UnknownHostException u) {
            // UnknownHostException is a subclass of IOException, so this catch must stay above the
            // IOException catch to be reached.
            bug.logMessage(this, u.getMessage());
            guiService.setGuiWait(false);
            JOptionPane.showMessageDialog(panel, myBundle.getString("ping.result.false.message"),
                    myBundle.getString("ping.result.false.title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException i) {
            // Other I/O errors are only logged, with no dialog shown.
            bug.logMessage(this, i.getMessage());
        }
    }

    /**
     * Empties every edit field, including the local AE title, and unchecks auto-send.
     */
    private void clearFields() {
        panel.autoSendEnableCheckBox.setSelected(false);
        panel.labelTextField.setText("");
        panel.addressTextField.setText("");
        panel.portTextField.setText("");
        panel.remoteAETTextField.setText("");
        panel.localAETTextField.setText("");

    }

    /**
     * Builds a new destination from the edit fields. It does not check for duplicate labels, so
     * two entries may share one.
     */
    public void commandAdd() throws ApplicationException {

        boolean autoSend = panel.autoSendEnableCheckBox.isSelected();
        String label = panel.labelTextField.getText().trim();
        String address = panel.addressTextField.getText().trim();
        String port = panel.portTextField.getText().trim();
        String remoteAET = panel.remoteAETTextField.getText().trim();
        String localAET = panel.localAETTextField.getText().trim();

        // All five text fields must be non-empty after trimming, and auto-send may be either
        // state. For example, a port of "   " trims to "" and is rejected.
        if (label.length() == 0 || address.length() == 0 || port.length() == 0 || remoteAET.length() == 0
                || localAET.length() == 0) {
            JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Send.Incomplete.Data.Message"));
            return;
        }
        DicomDestinationInfo destinationInfo = new DicomDestinationInfo();
        destinationInfo.autoSend = autoSend;
        destinationInfo.label = label;
        destinationInfo.address = address;
        destinationInfo.port = port;
        destinationInfo.remoteAET = remoteAET;
        destinationInfo.localAET = localAET;

        // The destination is appended to dicomInfo and to the model at the same position, which
        // keeps the two indices in step for commandSelect.
        dicomInfo.add(destinationInfo);
        listModel.addElement(destinationInfo);

        panel.repaint();

        // Saves right away, so the new entry is persisted and becomes visible to
        // retrieveServerInfo and retrieveAutoSendList, which read properties rather than
        // dicomInfo.
        saveDicomList();

    }

    /**
     * Reads displayed data and updates selected value
     *
     */
    public void commandUpdate() throws ApplicationException {

        // Does nothing when no row is selected. Otherwise the edit fields overwrite that entry.
        DicomDestinationInfo destinationInfo = (DicomDestinationInfo) panel.sendList.getSelectedValue();
        if (destinationInfo == null) {
            return;
        }

        boolean autoSend = panel.autoSendEnableCheckBox.isSelected();
        String label = panel.labelTextField.getText().trim();
        String address = panel.addressTextField.getText().trim();
        String port = panel.portTextField.getText().trim();
        String remoteAET = panel.remoteAETTextField.getText().trim();
        String localAET = panel.localAETTextField.getText().trim();

        if (label.length() == 0 || address.length() == 0 || port.length() == 0 || remoteAET.length() == 0
                || localAET.length() == 0) {
            JOptionPane.showMessageDialog(panel, myBundle.getString("Dicom.Send.Incomplete.Data.Message"));
            return;
        }

        // Changes the shared instance in place. The same object is in dicomInfo and listModel, so
        // no list call is needed, and repaint shows a changed label through toString.
        destinationInfo.autoSend = autoSend;
        destinationInfo.label = label;
        destinationInfo.address = address;
        destinationInfo.port = port;
        destinationInfo.remoteAET = remoteAET;
        destinationInfo.localAET = localAET;

        // Without a repaint the JList would keep showing the old label until something else
        // redraws it.
        panel.repaint();

        saveDicomList();
    }

    /**
     * Populates selected panel entry when doing an update.
     */
    public void commandSelect(int index) throws ApplicationException {

        // Relies on listModel and dicomInfo having the same order. An index from the JList
        // therefore names the same destination here.
        DicomDestinationInfo dest = dicomInfo.get(index);
        panel.autoSendEnableCheckBox.setSelected(dest.autoSend);
        panel.labelTextField.setText(dest.label);
        panel.addressTextField.setText(dest.address);
        panel.portTextField.setText(dest.port);
        panel.remoteAETTextField.setText(dest.remoteAET);
        panel.localAETTextField.setText(dest.localAET);

        panel.repaint();

    }

    /**
     * Stores the list as flat keys: "dicomsend.count" plus a set of keys suffixed by index. For
     * two entries the count is "2" and the keys run label0, address0 … localaet1. If the list
     * shrinks, keys at or above the new count stay in the store, but each reader stops at count.
     */
    private void saveDicomList() throws ApplicationException {

        // The count is written first, and every later reader loops exactly this many times.
        propertiesService.setProperty(this, "dicomsend.count", "" + dicomInfo.size());

        DicomDestinationInfo tmp;
        for (int i = 0; i < dicomInfo.size(); i++) {
            tmp = dicomInfo.get(i);

            // Auto-send is stored as "yes" or "no". Readers treat anything other than a
            // case-insensitive "yes", including a missing key, as false.
            if (tmp.autoSend == true) {
                propertiesService.setProperty(this, "dicomsend.default" + i, "yes");
            } else {
                propertiesService.setProperty(this, "dicomsend.default" + i, "no");
            }

            propertiesService.setProperty(this, "dicomsend.label" + i, tmp.label);
            propertiesService.setProperty(this, "dicomsend.address" + i, tmp.address);
            propertiesService.setProperty(this, "dicomsend.port" + i, tmp.port);
            propertiesService.setProperty(this, "dicomsend.remoteaet" + i, tmp.remoteAET);
            propertiesService.setProperty(this, "dicomsend.localaet" + i, tmp.localAET);
        }
    }

    /**
     * Rebuilds dicomInfo from the keys written by saveDicomList.
     */
    private void loadDicomList() throws ApplicationException {

        // Clearing first means a second load replaces entries instead of appending duplicates.
        dicomInfo.clear();

        DicomDestinationInfo tmp = null;

        // With no count key, for example before anything has been saved, the list stays empty.
        String countText = propertiesService.getProperty(this, "dicomsend.count");
        if (countText == null) {
            return;
        }

        // A count that is not a number throws NumberFormatException. A missing per-index key
        // leaves that field null instead of skipping the entry.
        int count = Integer.parseInt(countText);

        for (int i = 0; i < count; i++) {
            tmp = new DicomDestinationInfo();
            tmp.label = propertiesService.getProperty(this, "dicomsend.label" + i);
            tmp.address = propertiesService.getProperty(this, "dicomsend.address" + i);
            tmp.port = propertiesService.getProperty(this, "dicomsend.port" + i);
            tmp.remoteAET = propertiesService.getProperty(this, "dicomsend.remoteaet" + i);
            tmp.localAET = propertiesService.getProperty(this, "dicomsend.localaet" + i);

            String isDefault = propertiesService.getProperty(this, "dicomsend.default" + i);
            // Only a case-insensitive "yes" enables auto-send, so for example "YES" counts and
            // "true" does not.
            if (isDefault != null && isDefault.equalsIgnoreCase("yes")) {
                tmp.autoSend = true;
            }

            dicomInfo.add(tmp);
        }
    }

    /**
     * @see com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendService#retrieveAutoSendList()
     */
    public List<String> retrieveAutoSendList() throws ApplicationException {
        // Returns the labels of the destinations whose default flag is "yes", read from properties
        // rather than from dicomInfo.
        List<String> autoList = new ArrayList<String>();

        // When no count key exists, an empty list is returned, never null.
        String countText = propertiesService.getProperty(this, "dicomsend.count");
        DicomDestinationInfo tmp = null;

        if (countText == null) {
            return autoList;
        }

        // For example, with count 3 and default flags no, yes, yes, the result holds label1 and
        // label2 in index order.
        int count = Integer.parseInt(countText);

        for (int i = 0; i < count; i++) {
            tmp = new DicomDestinationInfo();

            String isDefault = propertiesService.getProperty(this, "dicomsend.default" + i);

            // tmp is set but never read, so only autoList affects the result.
            if (isDefault == null) {
                tmp = null;
            } else if (isDefault.equalsIgnoreCase("yes")) {

                // Adds the stored label, which is null if that label key is missing.
                autoList.add(propertiesService.getProperty(this, "dicomsend.label" + i));
                bug.logMessage(this, "Dicom Send Label" + propertiesService.getProperty(this, "dicomsend.label" + i));
                tmp = null;
            }

        }

        return autoList;
    }

    /**
     * @see com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendService#retrieveServerInfo(String
     *      label)
     */
    public DicomDestinationInfo retrieveServerInfo(String label) throws ApplicationException {

        // Returns null when nothing has been saved. Otherwise it always returns an object, even
        // when no label matches.
        String countText = propertiesService.getProperty(this, "dicomsend.count");
        if (countText == null) {
            return null;
        }

        int count = Integer.parseInt(countText);
        // One object is reused for every index. Its label is overwritten on each pass, so after
        // the loop it holds the last stored label, not necessarily the one that matched.
        DicomDestinationInfo info = new DicomDestinationInfo();

        // The loop never breaks. With duplicate labels, the highest matching index supplies the
        // address, port and AE titles, and autoSend stays true once any match set it.
        for (int i = 0; i < count; i++) {
            info.label = propertiesService.getProperty(this, "dicomsend.label" + i);

            bug.logMessage(this, "retrieveServerInfo: Argument label" + label);
            bug.logMessage(this, "retrieveServerInfo: Info.Label" + info.label);

            // The match is exact and case-sensitive. transferImages passes a label taken from
            // toString of a list entry, so the two agree when properties and dicomInfo are in
            // step.
            if (info.label != null && info.label.equals(label)) {
                info.address = propertiesService.getProperty(this, "dicomsend.address" + i);
                info.port = propertiesService.getProperty(this, "dicomsend.port" + i);
                info.remoteAET = propertiesService.getProperty(this, "dicomsend.remoteaet" + i);
                info.localAET = propertiesService.getProperty(this, "dicomsend.localaet" + i);

                String isDefaultTwo = propertiesService.getProperty(this, "dicomsend.default" + i);
                if (isDefaultTwo != null && isDefaultTwo.equalsIgnoreCase("yes")) {
                    info.autoSend = true;
                }
            }
        }

        // With no match, address, port and both AE titles remain null, and callers then fail when
        // they use them.
        bug.logMessage(this, "retrieveServerInfo: return info value" + info);
        return info;
    }

    /**
     * A non-static inner class, so each instance belongs to a DicomSend instance. Its fields are
     * public and are edited directly by the config commands.
     */
    public class DicomDestinationInfo {
        public boolean autoSend = false;

        public String label;

        public String address;

        /**
         * The port is kept as text, as it was typed and as it is stored, and parseInt runs only
         * when sending.
         */
        public String port;

        public String remoteAET;

        public String localAET;

        /**
         * Leaves every string field null. The loaders fill them field by field.
         */
        public DicomDestinationInfo() {
            autoSend = false;
        }

        public DicomDestinationInfo(boolean autoSend, String label, String address, String port, String remoteAET, String localAET) {
            this.autoSend = autoSend;
            this.label = label;
            this.address = address;
            this.port = port;
            this.remoteAET = remoteAET;
            this.localAET = localAET;
        }

        /** Returns the label to display in the list of destinations. */
        @Override
        public String toString() {
            // The JList and the PSSC choice dialog both show this label, and the chosen text is
            // then looked up by label again.
            return label;
        }

    }

    /**
     * One bundle string serves as the sink label, the PSSC label and the tooltip, whatever id is
     * passed.
     */
    @Override
    public String psscGetInternationalizedLabel(String id) throws ApplicationException {
        return myBundle.getString("DICOM.Send.Sink.Label");
    }

    @Override
    public String psscGetToolTip(String id) throws ApplicationException {
        return myBundle.getString("DICOM.Send.Sink.Label");
    }

    /**
     * The icon is looked up by file name in the icon generator service.
     */
    @Override
    public Icon psscGetIcon(String id) throws ApplicationException {
        return iconService.getIcon("dicom_send.png");
    }

    /**
     * Every PSSC capability flag below returns true, so the menu offers this command for single
     * and multiple patients, studies and series.
     */
    @Override
    public boolean psscSupportsMultiplePatients() {
        return true;
    }

    @Override
    public boolean psscSupportsOnlyOnePatient() {
        return true;
    }

    @Override
    public boolean psscSupportsMultipleSTudies() {
        return true;
    }

    @Override
    public boolean psscSupportsOnlyOneStudy() {
        return true;
    }

    @Override
    public boolean psscSupportMultipleSeries() {
        return true;
    }

    @Override
    public boolean psscSupportsOnlyOneSeries() {
        return true;
    }

    /**
     * Sends every series of every study of the given patients. It fills mediaList, asks which
     * server to use, and passes the chosen label to transferImages.
     */
    @Override
    public void psscCommandEvent(List<Long> list) throws ApplicationException, OrmException, IOException {

        String selection = null;

        // Gets the live destination list; an empty list stops the command before any database
        // work.
        List l = getSelectorList();

        if (l.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("dicom.send.server.no.servers"));
            return;
        }

        // The wait state covers the database reads. It is cleared before the modal dialog so the
        // user can choose.
        guiService.setGuiWait(true);

        // A patient id that returns null from retrievePatient is skipped, and its studies are not
        // collected.
        for (Long patientId : list) {

            PatientEntity pt = patientDAO.retrievePatient(patientId);
            if (pt != null) {
                // Replaces the shared studies field for each patient, so it only ever holds the
                // current patient's studies.
                studies = studyDAO.retrieveStudiesForPatient(pt.getId());

                for (StudyListDTO study : studies) {

                    // The false flag is passed to both series lookups here, the same as in the
                    // other two event methods.
                    seriesList = seriesDAO.retrieveAllSeriesFromStudy(study.getId(), false);
                    for (SeriesEntity series : seriesList) {

                        MediaSourceWrapper msw = new MediaSourceWrapper();
                        msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(series.getId(), false));

                        mediaList.add(msw);
                    }
                }
            }
        }

        // If the patients have no series, the command ends quietly without asking for a server.
        if (mediaList.isEmpty()) {
            guiService.setGuiWait(false);
            return;
        }

        // The choices are the destination labels in list order, and the first one is preselected.
        String[] labels = new String[l.size()];

        int i = 0;
        for (Object o : l) {
            labels[i] = o.toString();
            i++;
        }

        guiService.setGuiWait(false);

        // showInputDialog returns the selected label, or null when the dialog is cancelled or
        // closed.
        selection = (String) JOptionPane.showInputDialog(guiService.getWindowViewManager().getWindowedViewJFrame(vm),
                myBundle.getString("dicom.send.server.message"), myBundle.getString("DICOM.Server.List.Panel.Border.Title"),
                JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);

        // On cancel, the collected media is discarded, so the next event starts from an empty
        // mediaList.
        if (selection == null || selection.length() == 0) {
            mediaList.clear();
            return;
        }

        // transferImages clears mediaList in its finally block whether or not the send succeeds.
        transferImages(selection, mediaList);

    }

    /**
     * Same flow as the patient version, but list holds study ids and arg0 is not used.
     */
    @Override
    public void psscCommandEvent(Long arg0, List<Long> list) throws ApplicationException, OrmException, IOException {

        String selection = null;
        List l = getSelectorList();

        if (l.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("dicom.send.server.no.servers"));
            return;
        }

        guiService.setGuiWait(true);

        for (Long studyId : list) {

            // The study is dereferenced without a null check, so an unknown study id throws
            // NullPointerException here.
            StudyEntity study = studyDAO.retriveStudy(studyId);
            seriesList = seriesDAO.retrieveAllSeriesFromStudy(study.getId(), false);
            for (SeriesEntity series : seriesList) {

                MediaSourceWrapper msw = new MediaSourceWrapper();
                msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(series.getId(), false));
                mediaList.add(msw);
            }
        }

        if (mediaList.isEmpty()) {
            guiService.setGuiWait(false);
            return;
        }

        String[] labels = new String[l.size()];

        int i = 0;
        for (Object o : l) {
            labels[i] = o.toString();
            i++;
        }

        guiService.setGuiWait(false);

        selection = (String) JOptionPane.showInputDialog(guiService.getWindowViewManager().getWindowedViewJFrame(vm),
                myBundle.getString("dicom.send.server.message"), myBundle.getString("DICOM.Server.List.Panel.Border.Title"),
                JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);

        // On cancel, the collected media is discarded so nothing carries over into the next event.
        if (selection == null || selection.length() == 0) {
            mediaList.clear();
            return;
        }

        transferImages(selection, mediaList);

    }

    /**
     * Same flow again, but list holds series ids directly and neither arg0 nor arg1 is used.
     */
    @Override
    public void psscCommandEvent(Long arg0, Long arg1, List<Long> list) throws ApplicationException, OrmException, IOException {

        String selection = null;
        List l = getSelectorList();

        if (l.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("dicom.send.server.no.servers"));
            return;
        }

        guiService.setGuiWait(true);

        // One media wrapper is made per series id, with no study or patient lookup.
        for (Long seriesId : list) {

            MediaSourceWrapper msw = new MediaSourceWrapper();
            // The retrieveSeriesAsMediaItem result is stored without a check; only an empty list
            // of ids leads to the empty-media return below.
            msw.setMedia(seriesDAO.retrieveSeriesAsMediaItem(seriesId, false));
            mediaList.add(msw);
        }

        if (mediaList.isEmpty()) {
            guiService.setGuiWait(false);
            return;
        }

        String[] labels = new String[l.size()];

        int i = 0;
        for (Object o : l) {
            labels[i] = o.toString();
            i++;
        }

        guiService.setGuiWait(false);

        selection = (String) JOptionPane.showInputDialog(guiService.getWindowViewManager().getWindowedViewJFrame(vm),
                myBundle.getString("dicom.send.server.message"), myBundle.getString("DICOM.Server.List.Panel.Border.Title"),
                JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);

        // On cancel, the collected media is discarded so nothing carries over into the next event.
        if (selection == null || selection.length() == 0) {
            mediaList.clear();
            return;
        }

        transferImages(selection, mediaList);

    }

    /**
     * Transfers images from the pssc context menu
     */
    private void transferImages(String selection, List<MediaSourceWrapper> list) throws ApplicationException {
        // Looks up the destination by label from properties, then follows the same send-and-retry
        // sequence as postTransferToSinkProcessing.
        boolean success = false;

        // Retrieve server information
        DicomDestinationInfo destinationInfo = retrieveServerInfo(selection);

        // Create the DicomSendImpl Object
        dicomSender = new DicomSendImpl();

        // The wait text comes before the blocking send so the user sees a status while it runs.
        guiService.setGuiWaitText(myBundle.getString("Status.message.performing.dicomsend"));

        // The try block makes sure the finally step runs even when sending throws. That clears the
        // wait state and empties mediaList.
        try {
            dicomSender.setCalledAET(destinationInfo.remoteAET);
            dicomSender.setRemoteHost(destinationInfo.address);
            // A null destinationInfo, when nothing is saved, or a null port, when no label
            // matched, throws here, and the finally block still runs.
            dicomSender.setRemotePort(Integer.parseInt(destinationInfo.port));

            dicomSender.setStorageCommitment(false);
            dicomSender.setPackPDV(true);
            dicomSender.setTcpNoDelay(true);

            dicomSender.setCalling(destinationInfo.localAET);

            // Sends the list passed in, which the PSSC events pass as the shared mediaList.
            success = dicomSender.sendImages(list);

            // Attempt to resend images if the first attempt didn't work
            if (!success) {
                // Waits retryTime ms on the calling thread and then makes exactly one more
                // attempt.
                waiting(retryTime);
                success = dicomSender.sendImages(list);
            }

            guiService.setGuiWait(false);

            if (!success)
                JOptionPane.showMessageDialog(Application.getInstance(),
                        myBundle.getString("Dicom.send.transfer.failure") + destinationInfo.remoteAET
                                + "\n" + myBundle.getString("DICOM.send.failure.message1")
                                + "\n" + myBundle.getString("DICOM.send.failure.message2"),
                        myBundle.getString("dicom.send.failed"), JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(Application.getInstance(), myBundle.getString("Dicom.Image(s).transferred.to")
                        + destinationInfo.remoteAET + " " + myBundle.getString("server.successfully"),
                        myBundle.getString("Dicom.Send.successful"), JOptionPane.INFORMATION_MESSAGE);
            // The sender is dropped after the dialog. When sending throws, this line is skipped
            // and the field keeps that sender until the next transfer replaces it.
            dicomSender = null;
        } finally {
            // The wait state is cleared a second time here so an exception cannot leave it set.
            guiService.setGuiWait(false);

            // Emptying mediaList here keeps one PSSC event's series from being sent again with the
            // next event.
            mediaList.clear();
        }

    }

    /**
     * Parses before assigning, so invalid text throws NumberFormatException and leaves both the
     * field and the stored property unchanged.
     */
    private void saveRetryValue() throws ApplicationException {
        // Any integer is accepted, including zero or a negative number, which makes waiting return
        // after a single clock read.
        retryTime = Integer.parseInt(panel.retryTextField.getText());
        propertiesService.setProperty(this, DICOM_SEND_RETRY_KEY, "" + retryTime);
    }

    /** Forces the thread to wait  */
    public static void waiting(int n) {

        // Blocks by spinning on the clock instead of sleeping. It keeps a CPU busy and, when
        // called from a Swing listener, holds up the event thread for the whole delay.
        long t0, t1;
        t0 = System.currentTimeMillis();

        // The do-while reads the clock at least once. For n = 500 it loops until at least 500 ms
        // have passed since t0.
        do {

            t1 = System.currentTimeMillis();

        } while (t1 - t0 < (n));

    }

    /**
     * Validate server information
     *
     */
    public void doValidation(String remoteAET, String address, String port) {

        // Any null argument ends validation silently, with no dialog.
        if (remoteAET == null || address == null || port == null) {
            return;
        }

        // Builds the single argument "AET@address:port" that the echo script takes, for example
        // "REMOTE@server:104".
        String term = remoteAET + "@" + address + ":" + port;

        // A .bat file runs through the Windows command interpreter, which treats these characters
        // specially. A term containing one is reported as a failed validation and the script is
        // not started.
        if (hasCommandMetacharacters(term)) {
            JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Validation.Results.False"), "",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The wait state covers the script run, the pause and the file scan, and is cleared at the
        // end.
        guiService.setGuiWait(true);

        // A relative path, so the output file "results" is created in the working directory and
        // overwritten on each validation.
        File tempFile = new File("results");

        try {

            // The logged command line is only for tracing. The process actually started is the one
            // built on the next line.
            bug.logMessage(this, "CommandLine: " + ((("dcm4che/bin/dcmmwl.bat " + term) + " > ") + tempFile.toString()));

            // Passing the term as its own ProcessBuilder argument keeps it as one argument, and
            // the script path is relative to the working directory.
            ProcessBuilder builder = new ProcessBuilder("dcm4che/bin/dcmecho.bat", term);
            // Sends the script's standard output to the file. Standard error is not redirected, so
            // messages printed there are not scanned below.
            builder.redirectOutput(tempFile);
            // waitFor blocks until the script exits. If the start fails, the exception is logged
            // and the file scan below still runs.
            builder.start().waitFor();

        } catch (IOException e) {
            bug.logMessage(this, "Validation Error - IOException " + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            bug.logMessage(this, "Validation Error - InterruptedException " + e.getLocalizedMessage());
        }

        // The started process is waited for, and the result file is read a further 500 ms after
        // it has exited.
        waiting(500);

        // try-with-resources closes the reader on every path. If the script never created the
        // file, FileNotFoundException is logged and no result dialog appears.
        try (BufferedReader in = new BufferedReader(new FileReader(tempFile))) {
            String data = "";

            // Each line is checked on its own, so output with several matching lines shows one
            // dialog per match.
            while ((data = in.readLine()) != null) {

                // A line containing "ERROR" produces a failure dialog; this check comes before the
                // "Connected" check on the same line.
                if (data.contains("ERROR")) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Validation.Results.False"), "",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                // A line containing "Connected" produces a success dialog.
                if (data.contains("Connected")) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Validation.Results.True"), "",
                            JOptionPane.INFORMATION_MESSAGE);
                }

            }
            // Empty output is also treated as failure, for example when the script wrote only to
            // standard error.
            if (tempFile.length() == 0)
                JOptionPane.showMessageDialog(null, myBundle.getString("Dicom.Validation.Results.False"), "",
                        JOptionPane.INFORMATION_MESSAGE);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // its own log text to be used.
            bug.logMessage(this, "Validation Error - FileNotFoundException" + e.getLocalizedMessage());
        } catch (IOException e) {
            bug.logMessage(this, "Validation Error - IOException " + e.getLocalizedMessage());
        }
        guiService.setGuiWait(false);
    }

    /**
     * Returns true as soon as any character is a control character below space or one of & | < > ^
     * % ! and the double quote. For example, "AE&X@host:104" is rejected at '&', and "AE@host:104"
     * passes.
     */
    private static boolean hasCommandMetacharacters(String value) {
        for (char c : value.toCharArray()) {
            if (c < ' ' || "&|<>^%!\"".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

}
