package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.dicom.worklist.WorklistService;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.toedter.calendar.JDateChooser;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/**
 * Main GUI for patient details
 *
 */
public class PatientGuiModule extends Module implements View, PatientListener,
        ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener,  UserChangeListener,ApplicationGoListener, WorklistListener, PatientDAOListener {

    private DebuggerService bug;
    private PatientService patientService;
    private GuiService guiService;
    private FormatService formatService;
    private OrmService ormService;
    private PatientDAO patientDAO;
    private FacilityDAO facilityDAO;
    private SeriesDAO seriesDAO;
    private ResourceBundle myBundle = null;
    private String dateFormat = "MM/dd/yyyy";
    private PatientGuiPanel ourViewPanel = null;
    /**
     * Reset to null at the start of every search.
     */
    private Long currentStudyForSearchResults = null;
    /**
     * Each search replaces this list rather than appending to it. It can be null after a worklist
     * search that returned nothing.
     */
    private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();
    /**
     * Holds matching series ids only after a series-comment or tooth-number search, and is emptied
     * by every other search.
     */
    private List<Long> seriesResults = new ArrayList<Long>();
    private WorklistService dicomWorklist;
    /**
     * Set back to 1 by every search that reaches the results display.
     */
    private int lastTab = 1;

    /**
     * Information display mode enum
     *
     */
    private enum InfoMode {
        /**
         * Chooses what setInfoDisplayMode shows. Every search that completes switches to
         * SEARCH_RESULTS.
         */
        SEARCH_RESULTS, PATIENT_INFO, NONE
    }

    /* 
     * Search Methods Start
     */
    /**
     * Fill Patients for Stat Patients Quick Search
     *
     * @throws ApplicationException
     */
    private void commandStatPatientsQuickSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        // Runs before the input is checked, so the selection is gone even when the search returns
        // early.
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        searchResults = patientDAO.retrieveAllStatPatients();
        int count = 0;
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        for (PatientListDTO dto : searchResults) {
            count++;
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }
    
    /**
     * Fill Patients for Worklist Patient Quick Search
     *
     * @throws ApplicationException
     */
    private void commandWorklistPatientQuickSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        searchResults = dicomWorklist.getDicomWorklist();
        // The worklist may return null. The wait cursor is then cleared and the display mode is
        // left unchanged, but searchResults stays null. Any later reader of searchResults must
        // therefore cope with null.
        if (searchResults == null) {
        	guiService.setGuiWait(false);
        	return;
        }
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Name Search
     *
     * @throws ApplicationException
     */
    private void commandPatientNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.nameSearchTextField.getText().trim();
        // The current study and series were already cleared above, so an empty field still drops
        // the selection even though no search runs.
        if (searchString.length() == 0) {
            return;
        }
        // Splits on single spaces only. Runs of spaces produce empty tokens, which the loop below
        // drops. Tabs are not treated as separators.
        String[] sArray = searchString.split(" ");
        List<String> sList = new ArrayList<String>();
        // Remove all empty strings from array.
        for (String test : sArray) {
            if (test.length() > 0) {
                sList.add(test);
            }
        }
        // The two-word form is used only when the box is ticked and exactly two words remain. Any
        // other count, including one word, goes to the varargs lookup with the words in typed
        // order.
        if (ourViewPanel.exactNameCheckBox.isSelected() && sList.size() == 2) {
            String name = sList.get(0);
            String name2 = sList.get(1);
            // The string is never empty here, because empty tokens were filtered out above. A
            // trailing comma marks "Last, First" order. "Smith, John" and "John Smith" both end up
            // calling retrieveAllPatientsByName("John", "Smith").
            if (name.charAt(name.length() - 1) == ',') {
                name = name.substring(0, name.length() - 1);
                searchResults = patientDAO.retrieveAllPatientsByName(name2, name);
            } else {
                searchResults = patientDAO.retrieveAllPatientsByName(name, name2);
            }
        } else {
            searchResults = patientDAO.retrieveAllPatientsByName(sList.toArray(new String[0]));
        }

        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Owner Name Search
     *
     * @throws ApplicationException
     */
    private void commandOwnerNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.ownerSearchTextField.getText().trim();
        if (searchString.length() == 0) {
            return;
        }
        String[] sArray = searchString.split(" ");
        List<String> sList = new ArrayList<String>();
        // Remove all empty strings from array.
        for (String test : sArray) {
            if (test.length() > 0) {
                sList.add(test);
            }
        }
        if (sList.size() == 2) {
            String name = sList.get(0);
            String name2 = sList.get(1);
            // Checking if the first word ends with a comma
            if (name.charAt(name.length() - 1) == ',') {
                name = name.substring(0, name.length() - 1);
                searchResults = patientDAO.retrieveAllPatientsByOwnerName(name2, name);
            } else {
                searchResults = patientDAO.retrieveAllPatientsByOwnerName(name, name2);
            }
        } else {
            searchResults = patientDAO.retrieveAllPatientsByOwnerName(sList.toArray(new String[0]));
        }

        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Patient Id Name Search
     *
     * @throws ApplicationException
     */
    private void commandPatientIdSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        // This text is not trimmed, unlike the other text searches. Leading or trailing spaces
        // reach the DAO as typed, and a field holding only spaces counts as non-empty.
        String searchString = ourViewPanel.idSearchTextField.getText();
        if (searchString.length() == 0) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsById(searchString);
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Date range Search
     *
     * @throws ApplicationException
     */
    private void commandDateRangeSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        Date start = ourViewPanel.startJCalendar.getDate();
        Date end = ourViewPanel.endJCalendar.getDate();
        // Both dates are required. If either is empty, only the message is shown, and the
        // selection has already been cleared above.
        if (start == null || end == null) {
            JOptionPane.showMessageDialog(ourViewPanel.dateSearchGoButton, myBundle.getString("Patient.Gui.Search.date.range.message"));
            return;
        }
        //add 24 hours to end date to include end date results
        end = new Date(end.getTime() + 24 * 60 * 60 * 1000);
        bug.logMessage(this, "start = " + start.toString());
        bug.logMessage(this, "end = " + end.toString());
        // The end bound passed here is one full day (24 * 60 * 60 * 1000 = 86,400,000 ms) past the
        // picked end date. Picking 03/05/2024 for both fields therefore searches from 03/05 00:00
        // up to 03/06 00:00, which covers the whole chosen day. The product fits in an int, so it
        // does not overflow.
        searchResults = patientDAO.retrieveAllPatientsByDateRange(start.getTime(), end.getTime());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Provider Name Search
     *
     * @throws ApplicationException
     */
    private void commandProviderNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        ProviderListDTO referringProvider = (ProviderListDTO) ourViewPanel.providerSearchComboBox.getSelectedItem();
        // The selected item is null when the combo is empty, for example when no providers were
        // loaded, and then no search runs.
        if (referringProvider == null) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsByProvider(referringProvider.getId());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Breed Search
     *
     * @throws ApplicationException
     */
    private void commandBreedSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        KeyValueListItem breed = (KeyValueListItem) ourViewPanel.breedSearchComboBox.getSelectedItem();
        // Null when the breed list is empty or nothing is selected. In dental format this panel is
        // hidden.
        if (breed == null) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsByBreed(breed.getKey());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Fill Patients for Series Comment Search
     *
     * @throws ApplicationException
     */
    private void commandSeriesCommentSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.seriesCommentSearchTextField.getText().trim();
        if (searchString.length() == 0) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsBySeriesComment(searchString);
        // Only the comment and tooth-number searches fill seriesResults. Every other search
        // empties it, so a non-empty list always belongs to the latest of these two searches.
        seriesResults = seriesDAO.retrieveSeriesBySeriesComment(searchString);
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }
    
    /**
     * Fill Patients for Tooth Number Search
     *
     * @throws ApplicationException
     */
    private void commandToothNumberSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.toothNumberSearchTextField.getText().trim();
        // Empty input shows a message here, while the name, owner and comment searches simply
        // return with no feedback.
        if (searchString == null || searchString.isEmpty()) {
            JOptionPane.showMessageDialog(ourViewPanel.toothNumberSearchGoButton, myBundle.getString("Patient.Gui.Search.ToothNumber.message"));
            return;
        }
        
        searchResults = patientDAO.retrieveAllPatientsByToothNumber(searchString);
        // Replaces seriesResults with the series that match this tooth number, paired with the
        // patient list above.
        seriesResults = seriesDAO.getSeriesEntitiesforToothNumber(searchString);
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = 1;
    }

    /**
     * Generates and formats the various search panels according to the
     * formatService's format
     *
     * @throws ApplicationException
     */
    private void generateSearchPanels() throws ApplicationException, OrmException {
        // Each call adds another listener to every button and text field. A second call would run
        // each search twice per click and would rebuild the date choosers, dropping any dates
        // already picked.
        ourViewPanel.topLabel.setText(myBundle.getString("Patient.Gui.Search.options"));
        ourViewPanel.quickSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.quick")));
        ourViewPanel.nameSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.name")));
        ourViewPanel.idSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.ID")));
        ourViewPanel.dateSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.date")));

        ourViewPanel.seriesCommentSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.comment")));

        ourViewPanel.toothNumberSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.Toothnumber")));
        
        // Vet format shows provider, breed and owner searches with vet wording. Dental format
        // relabels provider as dentist and hides breed and owner. In any other format these three
        // panels keep the look they were built with.
        if (formatService.isVetFormat()) {
            ourViewPanel.providerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.provider")));
            ourViewPanel.breedSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.breed.Vet")));
            ourViewPanel.breedSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.breed.tooltip.Vet"));
            ourViewPanel.ownerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.owner.Vet")));
            ourViewPanel.ownerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.owner.tooltip.Vet"));
            ourViewPanel.providerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.provider.tooltip"));
        } else if (formatService.isDentalFormat()) {
            ourViewPanel.providerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.dentist")));
            ourViewPanel.breedSearchPanel.setVisible(false);
            // The owner panel gets its family label and tooltip even though the next lines hide
            // it, so showing it again later needs no relabelling.
            ourViewPanel.ownerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.family.Human")));
            ourViewPanel.ownerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.family.tooltip.Human"));
            ourViewPanel.ownerSearchPanel.setVisible(false);
            ourViewPanel.providerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.dentist.tooltip"));
        }

        ourViewPanel.quickSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.quick.tooltip"));
        ourViewPanel.nameSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.name.tooltip"));
        ourViewPanel.idSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.ID.tooltip"));
        ourViewPanel.dateSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.date.tooltip"));
        ourViewPanel.seriesCommentSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.comments.tooltip"));
        ourViewPanel.toothNumberSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.Toothnumber.tooltip"));
        
        ourViewPanel.startDateLabel.setText(myBundle.getString("Patient.Gui.Search.Start.Date"));
        ourViewPanel.endDateLabel.setText(myBundle.getString("Patient.Gui.Search.End.Date"));

        generateQuickSearchGui();

        // Replace start and end date text field with date chooser
        GridBagLayout gbl_dateSearchPanel = (GridBagLayout) ourViewPanel.dateSearchPanel.getLayout();
        Component component;
        GridBagConstraints constraints;
        // Walks the components from last to first because each match is removed and re-added at
        // the same index c. The constraints are read before remove() because GridBagLayout drops a
        // component's constraints once it is removed, and the chooser must take the text field's
        // exact grid cell.
        for (int c = ourViewPanel.dateSearchPanel.getComponentCount() - 1; c >= 0; c--) {
            component = ourViewPanel.dateSearchPanel.getComponent(c);
            constraints = gbl_dateSearchPanel.getConstraints(component);

            if (component.equals(ourViewPanel.endDateTextField)) {
                ourViewPanel.endJCalendar = new JDateChooser();
                // Both choosers use the module's dateFormat, "MM/dd/yyyy", for example 03/05/2024.
                ourViewPanel.endJCalendar.setDateFormatString(dateFormat);
                ourViewPanel.dateSearchPanel.remove(c);
                ourViewPanel.dateSearchPanel.add(ourViewPanel.endJCalendar, constraints, c);
            } else if (component.equals(ourViewPanel.startDateTextField)) {
                ourViewPanel.startJCalendar = new JDateChooser();
                ourViewPanel.startJCalendar.setDateFormatString(dateFormat);
                ourViewPanel.dateSearchPanel.remove(c);
                ourViewPanel.dateSearchPanel.add(ourViewPanel.startJCalendar, constraints, c);
            }
        }

        // The combos are filled before the listeners are attached, so the provider and breed
        // searches start with items to pick.
        retrieveAllProvidersFillComboBox();
        retrieveAllBreedListFillComboBox();
        ourViewPanel.exactNameCheckBox.setText(myBundle.getString("Patient.Gui.exact.Name.Label"));
        ourViewPanel.exactNameCheckBox.setSelected(false);
        // Activate the buttons

        ourViewPanel.nameSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        // An OrmException goes to ormService. Any ApplicationException, whether
                        // thrown by the search or by handleOrmException itself, reaches the outer
                        // catch and requests shutdown. The same two-level pattern is repeated for
                        // every listener below.
                        try {
                            try {
                                commandPatientNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        // Pressing Enter in the name field runs the same search as the button. The owner, ID,
        // series-comment and tooth-number fields do the same. The date, provider and breed
        // searches only have their buttons.
        ourViewPanel.nameSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.ownerSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandOwnerNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        ourViewPanel.ownerSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandOwnerNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.idSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientIdSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        ourViewPanel.idSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientIdSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.dateSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandDateRangeSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.providerSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandProviderNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.breedSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandBreedSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.seriesCommentSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandSeriesCommentSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.seriesCommentSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandSeriesCommentSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
        ourViewPanel.toothNumberSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandToothNumberSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
        ourViewPanel.toothNumberSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandToothNumberSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
    }

    /** Fill list of providers for search if any
     *
     */

    public void retrieveAllProvidersFillComboBox () {
       try {
           try {
               // This method is public and can run before the panel exists. In that case it does
               // nothing and leaves the combo unfilled.
               if (ourViewPanel != null) {
                    List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);
                    // Clearing first lets repeated calls refresh the list instead of appending
                    // duplicate providers.
                    ourViewPanel.providerSearchComboBox.removeAllItems();                                
                    for (ProviderListDTO provider : providers) {
                        ourViewPanel.providerSearchComboBox.addItem(provider);
                    }
               }
           } catch (OrmException ex) {
                ormService.handleOrmException (ex);
           }
       } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
       }
    }
}
