package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.pssc.PSSCService;
import com.renreria.lisa.modules.user.UserChangeListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

public class PatientGuiModule extends Module implements View, PatientListener,
        ProviderChangeListener, UserVetListener, PreferenceListener,
        PropertiesListener, UserChangeListener, ApplicationGoListener,
        WorklistListener, PatientDAOListener {

        // MODULES
        private DebuggerService bug;

        private PatientService patientService;

        private MediaSource patientServiceStudyMediaSource;

        private GuiService guiService;

        private FormatService formatService;

        private StudyDAO studyDAO;

        private OrmService ormService;

        private PSSCService psscService;

        private ResourceBundle myBundle = null;

        private DoubleClickService doubleClickService;

        private PatientGuiPanel ourViewPanel = null;

        private Filmstrip ourFilmStrip = null;

        /**
         * Study the search commands act on when exactly one study is selected. Reset to null by a
         * single click on a node that is not a patient, study or series.
         */
        private Long currentStudyForSearchResults = null;

        /**
         * Last patient from the search results that was successfully made current.
         */
        private PatientListDTO lastClickedPatientFromSearch = null;

        /**
         * The single context popup for study nodes, or null when none is open.
         */
        private JPopupMenu popup = null;

        private PatientInfoPanel ourPatientInfoPanel = null;

        private PatientDentalInfoPanel ourPatientDentalInfoPanel = null;

        /* sends the selected patients, studies or series to the PSSC listener of the given type. */
        private void handleSearchCommandButton(String psscType,
                                               JXTreeTable resultsTable) throws ApplicationException, OrmException,
                IOException {
                // A null table makes this a no-op.
                if (resultsTable == null)
                        return;
                int rows[] = resultsTable.getSelectedRows();
                for (int r = 0; r < rows.length; r++) {
                        bug.logMessage(this, "*sel row = " + rows[r]);
                }
                int countPatients = 0;
                int countStudies = 0;
                MyNode node = null;
                for (int r = 0; r < rows.length; r++) {
                        TreePath path = resultsTable.getPathForRow(rows[r]);
                        node = (MyNode) path.getLastPathComponent();
                        if (node.patient)
                                countPatients++;
                        if (node.study)
                                countStudies++;
                }
                bug.logMessage(this, "patients = " + countPatients
                        + ", studies = " + countStudies + "\n");
                // Patients take precedence. If any patient is selected, only patient ids are sent
                // and any selected studies are ignored.
                if (countPatients >= 1) {
                        // patient selected
                        List<Long> idList = new ArrayList<>();
                        for (int r = 0; r < rows.length; r++) {
                                TreePath path = resultsTable
                                        .getPathForRow(rows[r]);
                                node = (MyNode) path.getLastPathComponent();
                                if (node.patient) {
                                        idList
                                                .add((((PatientListDTO) node
                                                        .getUserObject()))
                                                        .getId());
                                }
                        }
                        psscService.getPSSCListener(psscType)
                                .psscCommandEvent(idList);
                } else if (countStudies > 1) {
                        // multiple studies selected; only the first consecutive
                        // run of studies is taken
                        List<Long> studyList = new ArrayList<>();
                        boolean foundStudy = false;
                        int expectedRow = -1;
                        // The run starts at the first study and ends at the first non-study entry
                        // after it. Positions are counted in the selected-rows array, not in table
                        // rows. For example, a selection of study A, study B, series S, study C
                        // sends A and B and drops C.
                        for (int r = 0; r < rows.length; r++) {
                                TreePath path = resultsTable
                                        .getPathForRow(rows[r]);
                                node = (MyNode) path.getLastPathComponent();
                                if (node.study) {
                                        if (foundStudy == false) {
                                                foundStudy = true;
                                                expectedRow = r + 1;
                                                studyList
                                                        .add((((StudyListDTO) node
                                                                .getUserObject()))
                                                                .getId());
                                        } else {
                                                if (r == expectedRow) {
                                                        expectedRow = r + 1;
                                                        studyList
                                                                .add((((StudyListDTO) node
                                                                        .getUserObject()))
                                                                        .getId());
                                                } else {
                                                        break;
                                                }
                                        }
                                } else {
                                        if (foundStudy == true) {
                                                break;
                                        }
                                }
                        }
                        // get patient id for first study...
                        Long firstStudyId = (Long) studyList.get(0);
                        StudyEntity study = studyDAO
                                .retriveStudy(firstStudyId);
                        if (study != null) {
                                Long patientId = study.getPatient().getId();
                                psscService.getPSSCListener(psscType)
                                        .psscCommandEvent(patientId, studyList);
                        }
                } else if (countStudies == 1) {
                        // single study selected
                        if (currentStudyForSearchResults != null) {
                                StudyEntity study = studyDAO
                                        .retriveStudy(currentStudyForSearchResults);
                                if (study != null) {
                                        Long patientId = study.getPatient()
                                                .getId();
                                        // With no filmstrip selection the whole study is sent.
                                        // Otherwise one series id is sent per selected media, so
                                        // the same series id can appear more than once.
                                        if (ourFilmStrip.getSelectionCount() == 0) {
                                                List<Long> studyList = new ArrayList<>();
                                                studyList
                                                        .add(currentStudyForSearchResults);
                                                psscService
                                                        .getPSSCListener(
                                                                psscType)
                                                        .psscCommandEvent(
                                                                patientId,
                                                                studyList);
                                        } else {
                                                List<MediaSourceWrapper> selectionList = ourFilmStrip
                                                        .getSelectionList();
                                                List<Long> imageList = new ArrayList<>();
                                                for (MediaSourceWrapper wrapper : selectionList) {
                                                        imageList.add(wrapper
                                                                .getMedia()
                                                                .getSeriesId());
                                                }
                                                psscService
                                                        .getPSSCListener(
                                                                psscType)
                                                        .psscCommandEvent(
                                                                patientId,
                                                                currentStudyForSearchResults,
                                                                imageList);
                                        }
                                }
                        }
                } else {
                        // no item or invalid item selected
                        JOptionPane.showMessageDialog(ourViewPanel,
                                myBundle.getString("Patient.Gui.Try.Again"));

                }
        }

        /* handle clicking on the table with search results. */
        private void handleTreeNodeClicked(MouseEvent me,
                                           JXTreeTable resultsTable) throws ApplicationException {
                bug.logMessage(this, "mouse clicked, count=" + me.getClickCount());
                // getSelectedRow gives the first selected row, which is what this handler acts on.
                // -1 means nothing is selected.
                int row = resultsTable.getSelectedRow();
                if (row == -1) return; /* No search results(?) */
                bug.logMessage(this, "Selected row = " + row);
                TreePath path = resultsTable.getPathForRow(row);
                MyNode node = (MyNode) path.getLastPathComponent();
                bug.logMessage(this, "node clicked = " + node.getValueAt(0));
                bug.logMessage(this, "path depth = " + path.getPathCount());

                if (me.getClickCount() == 1) {
                        // single click
                        if (node.isStudy()) {
                                Long studyId = ((StudyListDTO) node.getUserObject()).getId();
                                try {
                                        patientService.setCurrentOwnerPatientStudy(null, null,
                                                studyId);
                                } catch (OrmException oe1) {
                                        // Every ORM failure path in this method clears the GUI
                                        // wait state before handing the exception to the ORM
                                        // service.
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe1);
                                }
                        } else if (node.isSeries()) {
                                try {
                                        patientService.setCurrentSeries(node.getSeriesID(), null);
                                } catch (OrmException oe2) {
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe2);
                                }
                        } else if (node.isPatient()) {
                                // single click on patient node
                                PatientListDTO patWrap = ((PatientListDTO) node.getUserObject());
                                // A patient node without a user object is ignored.
                                if (patWrap == null)
                                        return;
                                // Patients are compared by id. Reloading is skipped when the
                                // clicked patient is already current, so repeated clicks do not
                                // refetch.
                                if (patientService.getCurrentPatient() == null
                                        || patientService.getCurrentPatient().getId() != patWrap.getId()) {
                                        // only set current patient if it is not already the current one
                                        resultsTable.expandRow(row); //expand tree node
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, patWrap.getId(), null);
                                                // The clear button follows the outcome of the load,
                                                // since loading can still leave no current patient.
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton.setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton.setEnabled(true);
                                                }
                                                // Recorded only after a successful load. An ORM
                                                // failure leaves the previous value in place.
                                                lastClickedPatientFromSearch = patWrap;
                                        } catch (OrmException oe6) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe6);
                                        }
                                }
                        } else {
                                // single click on any other node
                                currentStudyForSearchResults = null;
                                ourFilmStrip.getMediaList().clear();
                                ourFilmStrip.updateFilmStrip();
                        }
                } else if (me.getClickCount() == 2) {
                        // double click
                        if (node.isPatient()) {
                                // double click on patient node
                                PatientListDTO patWrap = ((PatientListDTO) node.getUserObject());
                                if (patWrap == null)
                                        return;

                                if (patientService.getCurrentPatient() == null
                                        || patientService.getCurrentPatient().getId() != patWrap.getId()) {
                                        // only set current patient if it is not already the current one
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, patWrap.getId(), null);
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton.setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton.setEnabled(true);
                                                }
                                                lastClickedPatientFromSearch = patWrap;
                                        } catch (OrmException oe4) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe4);
                                        }
                                }
                        } else if (node.isStudy()) {
                                // double click on study
                                StudyListDTO studyWrap = (StudyListDTO) node
                                        .getUserObject();
                                // A study node without a user object is skipped. Only the
                                // right-click check below still applies.
                                if (studyWrap != null) {
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, null,
                                                        studyWrap.getId());
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton
                                                                .setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton
                                                                .setEnabled(true);
                                                }
                                                // A double click on a study also switches the main
                                                // view to the "layout" view. A single click only
                                                // makes the study current.
                                                guiService.getMainViewManager().showView("layout");
                                        } catch (OrmException oe5) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe5);
                                        }
                                }
                        } else if (node.isSeries()) {
                                // double click on single series - handled as a double click
                                // on its first media once the series is loaded
                                try {
                                        // The callback runs once the series has loaded and treats
                                        // the first filmstrip media as double-clicked. run()
                                        // cannot throw checked exceptions, so an
                                        // ApplicationException requests application shutdown
                                        // instead.
                                        patientService.setCurrentSeries(node.getSeriesID(), new Runnable() {
                                                public void run() {
                                                        try {
                                                                doubleClickService.handleMediaDoubleClicked(
                                                                        patientServiceStudyMediaSource,
                                                                        (MediaSourceWrapper) ourFilmStrip.getMediaList().get(0),
                                                                        ourFilmStrip.getMediaList());
                                                        } catch (ApplicationException ae) {
                                                                Application.getInstance().requestApplicationShutdown(ae);
                                                        }
                                                }
                                        });
                                } catch (OrmException oe) {
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe);
                                }
                        }
                }
                // Checked after the click-count branches, so a right click on a study first runs
                // the single-click handling above and makes that study current before the popup
                // opens.
                if (me.getButton() == MouseEvent.BUTTON3 && node.isStudy()) {
                        final StudyListDTO tmp = (StudyListDTO) node.getUserObject();
                        // Only one popup is kept. Any previous one is hidden and dropped before
                        // the new one is built.
                        if (popup != null) {
                                popup.setVisible(false);
                                popup = null;
                        }
                        popup = new JPopupMenu();
                        JMenuItem menuItem = new JMenuItem();
                        menuItem
                                .setText(myBundle.getString("Patient.edit.study"));
                        menuItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent ae) {
                                        // The popup is closed before the modal input dialog opens.
                                        popup.setVisible(false);
                                        popup = null;

                                        String name = JOptionPane
                                                .showInputDialog(myBundle
                                                        .getString("Patient.edit.study.message"), tmp.getName());
                                        updateStudy(tmp.getId(), name);
                                }
                        });
                        try {
                                // Menu items are added only after the study has been read. If the
                                // ORM lookup throws, the popup is still shown, but without these
                                // items.
                                StudyEntity study = studyDAO.retriveStudy(tmp
                                        .getId());
                                popup.add(menuItem);
                                JMenuItem accNumber = new JMenuItem();
                                accNumber
                                        .setText(myBundle
                                                .getString("Patient.accession.number")
                                                + study.getAccessionNumber());
                                popup.add(accNumber);
                        } catch (OrmException e) {
                                //do nothing...
                        }
                        // With a null invoker the position is taken as screen coordinates. The
                        // 10-pixel offset up and left places the menu under the pointer.
                        popup.show(null, me.getXOnScreen() - 10, me
                                .getYOnScreen() - 10);
                }
        }

        private void updateStudy(Long studyId, String name) {
                try {
                        StudyEntity study = studyDAO.retriveStudy(studyId);
                        study.setName(name);
                        studyDAO.updateStudy(study);
                        // Refreshes the results table so the renamed study shows there.
                        refreshSearchResults();
                } catch (ApplicationException ae) {

                } catch (OrmException e) {

                }
        }

        private void verifyStudy(Long id) throws ApplicationException {
        }

        private void verifySeries(Long id) throws ApplicationException {

        }

        /**
         * This method will set the panel that is attached to the info display in
         * the view to the "proper" info panel based on the format in used.
         *
         * @throws ApplicationException
         * @throws OrmException
         */
        private void displayPatientInfoDisplay() throws ApplicationException,
                OrmException {
                // Cleared first so the area holds at most one panel. If the format is neither vet
                // nor dental, it stays empty.
                ourViewPanel.infoDisplayPanelInner.removeAll();
                // Vet format is checked before dental, so vet wins if both report true.
                if (formatService.isVetFormat()) {
                        generatePatientInfoPanel();
                        ourViewPanel.infoDisplayPanelInner.add(ourPatientInfoPanel);
                } else if (formatService.isDentalFormat()) {
                        generatePatientInfoPanelForDental();
                        ourViewPanel.infoDisplayPanelInner.add(ourPatientDentalInfoPanel);
                }
        }
}
