package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.OwnerListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

/**
 * GUI module for the patient view. It draws the patient summary and carries out the owner, patient
 * and study button commands against the current selection held by PatientService.
 */
public class PatientGuiModule extends Module implements
        View,
        PatientListener,
        ProviderChangeListener,
        UserVetListener,
        PreferenceListener,
        PropertiesListener,
        UserChangeListener,
        ApplicationGoListener,
        WorklistListener, PatientDAOListener {

    private PatientService patientService;
    private FormatService formatService;
    private PatientDAO patientDAO;
    private StudyDAO studyDAO;
    private ListService listService;
    private ResourceBundle myBundle = null;
    private UserService userService;

    private PatientGuiPanel ourViewPanel = null;
    private PatientInfoPanel ourPatientInfoPanel = null;

    private OwnerEntity currentOwnerForEditDialog = null;

    private PatientDentalInfoPanel ourPatientDentalInfoPanel = null;

    /**
     * Builds the right-hand patient summary as styled text. Fields appear or are skipped depending
     * on the vet or dental format. Reads the patient's studies, so it can throw OrmException.
     */
    private void generatePatientSideOfPatientDisplay(PatientEntity patient) throws ApplicationException, OrmException {

        JTextPane patientPane = ourPatientInfoPanel.rightSideFieldTextPane;
        String newline = "\n";
        String newlineX2 = "\n\n";
        String none = myBundle.getString("Patient.Gui.None");
        StyledDocument doc = patientPane.getStyledDocument();

        //add styles to document
        TextUtilities.addStylesToDocument(doc);

        // Text is only appended here and nothing clears the document first, so any clearing has to
        // happen before this method is called. A null patient gets just the selection prompt.
        if (patient == null) {
            String promptString = newline + newline + newline
                    + myBundle.getString("Patient.Gui.Please.Select.a.Patient1")
                    + newline + myBundle.getString("Patient.Gui.Please.Select.a.Patient2");
            TextUtilities.appendString(patientPane, doc, promptString, "message");

        } else {

            TextUtilities.appendString(patientPane, doc, newline, "regular");
            String patFullName = TextUtilities.concatinateNamesFML(
                    patient.getPatientFirstName(),
                    patient.getPatientMiddleName(),
                    patient.getPatientLastName());

            // The logical style is set before the title is appended so the title paragraph carries
            // the "title" style and not just the inserted run.
            patientPane.setLogicalStyle(doc.getStyle("title"));
            TextUtilities.appendString(patientPane, doc, patFullName + newlineX2, "title");

            if (patient.isDeleted()) {
                TextUtilities.appendString(patientPane, doc,
                        myBundle.getString("Patient.Gui.Marked.As.Deleted")
                        + newlineX2, "message");
            }

            if (patient.isFlagged()) {
                TextUtilities.appendString(patientPane, doc,
                        myBundle.getString("Patient.Gui.Marked.as.Flagged")
                        + newlineX2, "message");
            }

            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.ID"), "bold");
            TextUtilities.appendString(patientPane, doc, patient.getPatientId() + newlineX2, "regular");
            DateFormat df;

            List studies = studyDAO.retrieveStudiesForPatient(patient.getId());

            if (studies.size() > 0) {
                // Index 0 is shown as the last study and index 1 as the second to last, so the
                // labels are only right if retrieveStudiesForPatient returns the newest study
                // first.
                StudyEntity lastStudy = studyDAO.retriveStudy(((StudyListDTO) studies.get(0)).getId());

                // Full date with short time, in the default locale, taken from the study's update
                // timestamp in milliseconds, not its creation time.
                df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
                String lastStudyDate = df.format(new Date(lastStudy.getUpdateTimestamp()));

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Number.of.Studies"), "bold");
                TextUtilities.appendString(patientPane, doc, studies.size() + newline, "regular");
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Last.Study"), "bold");
                TextUtilities.appendString(patientPane, doc, lastStudyDate + newline, "regular");

                if (studies.size() > 1) {
                    StudyEntity secondToLastStudy = studyDAO.retriveStudy(((StudyListDTO) studies.get(1)).getId());
                    String secondToLastStudyDate = df.format(new Date(secondToLastStudy.getUpdateTimestamp()));
                    TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.2nd.to.Last.Study"), "bold");
                    TextUtilities.appendString(patientPane, doc, secondToLastStudyDate + newline, "regular");
                }

                TextUtilities.appendString(patientPane, doc, newline, "regular");

            } else {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.No.Studies") + newlineX2, "italic");
            }

            // The two format checks are independent. If neither holds, the provider name is
            // written with no label before it.
            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Provider"), "bold");
            }
            if (formatService.isDentalFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Dentist"), "bold");
            }

            // Requires the patient to have a provider; a null provider throws here.
            String providerName = TextUtilities.concatinateNamesLFM(
                    patient.getProvider().getProviderFirstName(),
                    patient.getProvider().getProviderMiddleName(),
                    patient.getProvider().getProviderLastName());
            TextUtilities.appendString(patientPane, doc, providerName + newlineX2, "regular");
            String key;
            //species only for vet
            if (formatService.isVetFormat()) {
                // findKey turns the stored id into a display key. A null or empty result is shown
                // as the "none" text for species and as "Other" for breed and registry.
                key = listService.findKey("species", patient.getPatientSpeciesId());
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Species.Vet"), "bold");
                TextUtilities.appendString(patientPane, doc, TextUtilities.convertEmptyNullString(key, none) + newline, "regular");


                //breed only for vet
                String key2 = listService.findKey("breed", patient.getPatientBreedId());

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Vet"), "bold");
                key2 = TextUtilities.convertEmptyNullString(key2, myBundle.getString("Patient.Gui.Other"));
                TextUtilities.appendString(patientPane, doc, key2 + newline, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Reg.Number.Vet"), "bold");
                key2 = TextUtilities.convertNullToEmptyString(patient.getPatientBreedRegistrationNumber());
                TextUtilities.appendString(patientPane, doc, key2 + newline, "regular");


                //breedRegistry  only for vet
                String key3 = listService.findKey("breedregistry", patient.getPatientBreedRegistryValue());

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Registry.Vet"), "bold");
                key3 = TextUtilities.convertEmptyNullString(key3, myBundle.getString("Patient.Gui.Other"));
                TextUtilities.appendString(patientPane, doc, key3 + newlineX2, "regular");
            }

            //gender for all formats
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Gender"), "bold");
            String gender = TextUtilities.convertNullToEmptyString(patient.getPatientGender());
            TextUtilities.appendString(patientPane, doc, gender + newline, "regular");

            //neutered only for vet
            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Neutered.Vet"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientGenderNeutered());
                TextUtilities.appendString(patientPane, doc, gender + newlineX2, "regular");
            }

            //DOB
            String dateString = "---";
            if (patient.getPatientDOB() != null) {
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                dateString = df.format(new Date(patient.getPatientDOB()));
            }
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.DOB"), "bold");
            TextUtilities.appendString(patientPane, doc, dateString + newlineX2, "regular");

            //and vet specific

            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Color.Vet"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientColor());
                TextUtilities.appendString(patientPane, doc, gender + newline, "regular");
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Weight"), "bold");
                if (patient.getPatientWeight() != null) {
                    // The unit is a fixed suffix; the stored value is printed as is, with no
                    // conversion.
                    TextUtilities.appendString(patientPane, doc, patient.getPatientWeight().toString() + " (kg)" + newline, "regular");
                } else {
                    TextUtilities.appendString(patientPane, doc, "--- (kg)" + newline, "regular");
                }
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Height"), "bold");
                if (patient.getPatientHeight() != null) {
                    TextUtilities.appendString(patientPane, doc, patient.getPatientHeight().toString() + " (m)" + newlineX2, "regular");
                } else {
                    TextUtilities.appendString(patientPane, doc, "--- (m)" + newlineX2, "regular");
                }

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.RFID.Tag.Vet"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientRFIDTag());
                TextUtilities.appendString(patientPane, doc, gender + newlineX2, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Issuer.of.ID.Vet"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientIssuerOfPatientId());
                TextUtilities.appendString(patientPane, doc, gender + newline, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Patient.ID.Type.Vet"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientTypeOfPatientId());
                TextUtilities.appendString(patientPane, doc, gender + newlineX2, "regular");

            }

            //relationship
            if (formatService.isDentalFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Relationship"), "bold");
                gender = TextUtilities.convertNullToEmptyString(patient.getPatientRelationship());
                TextUtilities.appendString(patientPane, doc, gender + newlineX2, "regular");
            }

            //referring phys
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Referring.Physician"), "bold");
            gender = TextUtilities.convertNullToEmptyString(patient.getPatientReferringPhysicianName());
            TextUtilities.appendString(patientPane, doc, gender + newlineX2, "regular");


            //patient comments for all formats
            TextUtilities.appendString(patientPane, doc,
                    myBundle.getString("Patient.Gui.Comments") + newline, "bold");
            TextUtilities.appendString(patientPane, doc,
                    TextUtilities.convertNullToEmptyString(patient.getPatientComments()) + newline, "regular");

            // Moves the caret back to the start so the pane shows the top of the summary after all
            // the appends.
            patientPane.setCaretPosition(0);
        }
    }

    private void commandAddOwnerButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No patient to add an owner to.");
        } else {

            // Both branches store the current owner, null included, as the owner handed to the
            // edit dialog.
            if (currentOwner == null) {
                currentOwnerForEditDialog = null;
            } else {
                currentOwnerForEditDialog = currentOwner;
            }

            // If the format is neither vet nor dental, no dialog opens and the stored owner is
            // still updated.
            if (formatService.isVetFormat()) {
                showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Add.Additional.Owner.message.Vet"),
                        myBundle.getString("Patient.Gui.Add.Additional.Owner.Button.text.Vet"),
                        currentOwnerForEditDialog, currentPatient, true, false, true, true);
            } else if (formatService.isDentalFormat()) {
                showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Add.Additional.Family.message.Human"),
                        myBundle.getString("Patient.Gui.Add.Additional.Family.Button.text.Human"),
                        currentOwnerForEditDialog, currentPatient, false, false, true, true);
            }

        }
    }

    private void commandEditOwnerButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        // Only the patient is checked; a null current owner is passed on to the dialog.
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No owner to edit.");
        }
        if (formatService.isVetFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Owner.message.Vet"),
                    myBundle.getString("Patient.Gui.Update.Owner.button.text.Vet"),
                    currentOwner, currentPatient, true, false, false, false);
        } else if (formatService.isDentalFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Family.message.Human"),
                    myBundle.getString("Patient.Gui.Update.Family.button.text.Human"),
                    currentOwner, currentPatient, true, false, false, false);
        }
    }

    /**
     * This method will remove the association between a owner and patient, if
     * the owner then has no patients left, the user will be asked if they
     * would like to delete the owner record.
     *
     * @throws ApplicationException
     * @throws OrmException
     */
    private void commandRemoveOwnerButton() throws ApplicationException, OrmException {

        // Any answer other than OK, including closing the dialog, leaves the association
        // unchanged.
        if (JOptionPane.showConfirmDialog(ourPatientInfoPanel.leftSidePanel,
                myBundle.getString("Patient.Gui.Remove.association.message.Vet"),
                myBundle.getString("Patient.Gui.Remove.Association.title.Vet"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        PatientEntity currentPatient = patientService.getCurrentPatient();
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        // Requires a current owner, because getId() is called on it. The confirmation above is
        // shown before this is checked.
        patientDAO.updatePatientRemoveOwner(currentPatient, currentOwner.getId());

        //keep selection
        List ownerlist = patientDAO.retrievePatientOwnerList(currentPatient.getId());
        // After removal, the first remaining owner becomes the selection. If none remain, the
        // owner id stays null while the same patient stays selected.
        Long id = null;
        if (ownerlist.size() > 0) {
            OwnerListDTO owner = (OwnerListDTO) ownerlist.get(0);
            id = owner.getId();
        }
        patientService.setCurrentOwnerPatientStudy(id, currentPatient.getId(), null);

        //check if this owner has any more patients
        if (currentOwner.getPatients().isEmpty()) {
            int ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.leftSidePanel,
                    myBundle.getString("Patient.Gui.Delete.message.Vet"),
                    myBundle.getString("Patient.Gui.Delete.title.Vet"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (ans == JOptionPane.OK_OPTION) {
                patientDAO.deleteOwner(currentOwner.getId());
            }

        }
    }

    private void commandEditPatientButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No patient to edit!");
        }
        if (formatService.isVetFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Patient.message")
                    + myBundle.getString("Patient.Gui.Edit.Message"),
                    myBundle.getString("Patient.Gui.Update.Patient.Button.text"),
                    currentOwner, currentPatient, false, true, false, false);
        } else if (formatService.isDentalFormat()) {
            showOwnerPatientEditDialogForDental(myBundle.getString("Patient.Gui.Edit.Current.Patient.message")
                    + myBundle.getString("Patient.Gui.Edit.Message"),
                    myBundle.getString("Patient.Gui.Update.Patient.Button.text"),
                    currentOwner, currentPatient);
        }

    }

    /**
     * Acts as a toggle. A patient already marked deleted is undeleted and kept selected; any other
     * patient is deleted and the selection is cleared. Requires a current patient, because
     * isDeleted() is called on it before any null check.
     */
    private void commandDeletePatientButton() throws ApplicationException, OrmException {

        // If the format is neither vet nor dental, no confirmation is shown and the delete or
        // undelete below runs at once.
        int ans = JOptionPane.NO_OPTION;
        PatientEntity currentPatient = patientService.getCurrentPatient();

        if (formatService.isVetFormat()) {
            if (currentPatient.isDeleted()) {
                ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            } else {
                ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            }

            if (ans != JOptionPane.OK_OPTION) {
                return;
            }
        } else if (formatService.isDentalFormat()) {
            if (currentPatient.isDeleted()) {
                ans = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            } else {
                ans = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            }

            if (ans != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // isDeleted() is read again here because it decides between undelete and delete after the
        // confirmation.
        if (currentPatient.isDeleted()) {
            currentPatient.setDeleted(false);

            patientDAO.updatePatient(currentPatient);

            // An undeleted patient stays selected with no owner or study chosen.
            patientService.setCurrentOwnerPatientStudy(null, currentPatient.getId(), null);

            userService.recordChange("Patient was deleted: " + currentPatient.getPatientFirstName() + " " + currentPatient.getPatientLastName(), "EDIT_INFO");
        } else {

            if (currentPatient != null) {
                patientDAO.deletePatient(currentPatient.getId());
            }
            //clear the currently selected drop down items
            patientService.setCurrentOwnerPatientStudy(null, null, null);

        }

        // Runs after both undelete and delete so the search list shows the new deleted state.
        refreshSearchResults();

    }

    /**
     * user has selected another owner from the owner combo box
     */
    private void commandSelectNewOwner() throws ApplicationException, OrmException {
        OwnerListDTO owner;
        Long patientId;
        Long ownerId;

        // Requires a non-null selection and a current patient; either being null throws before the
        // selection changes.
        owner = (OwnerListDTO) ourPatientInfoPanel.ownerSelectionComboBox.getSelectedItem();
        ownerId = owner.getId();
        patientId = patientService.getCurrentPatient().getId();

        patientService.setCurrentOwnerPatientStudy(ownerId, patientId, null);
    }

    private void commandSelectNewPatient() throws ApplicationException, OrmException {
        PatientListDTO p;
        Long ownerId;
        Long patientId;

        //user has selected another patient from the patient combo box
        p = (PatientListDTO) ourPatientInfoPanel.patientSelectionComboBox.getSelectedItem();
        patientId = p.getId();
        // Requires a current owner; a patient picked with no owner selected throws here.
        ownerId = patientService.getCurrentOwner().getId();

        patientService.setCurrentOwnerPatientStudy(ownerId, patientId, null);

    }

    private void commandTransferStudy() throws ApplicationException, OrmException {

        StudyEntity currentStudy = patientService.getCurrentStudy();

        // With no study selected there is nothing to transfer and the command does nothing.
        if (currentStudy == null) {
            return;
        }

        //confirm request
        List list = patientDAO.retrieveAllPatients();
        // patientList[0] is passed as the default choice, so an empty patient list throws before
        // the dialog opens. The zero-length array only tells toArray which element type to
        // produce.
        PatientListDTO patientList[] = (PatientListDTO[]) list.toArray(new PatientListDTO[0]);

        PatientListDTO selPatient = (PatientListDTO) JOptionPane.showInputDialog(
                ourViewPanel,
                myBundle.getString("Patient.Gui.Transfer.to.patient.message"),
                myBundle.getString("Patient.Gui.Transfer.to.patient.title"),
                JOptionPane.WARNING_MESSAGE,
                null,
                patientList,
                patientList[0]);

        // Null means the user cancelled the dialog, so no change is made.
        if (selPatient == null) {
            return;
        }

        //change study
        studyDAO.updateStudyChangePatient(currentStudy.getId(), selPatient.getId());

        // Only the study id is given, so the owner and patient selection come from the study's new
        // patient, if the service resolves them.
        patientService.setCurrentOwnerPatientStudy(null, null, currentStudy.getId());

        //refresh search results list
        refreshSearchResults();

    }

    private void commandTransferPatient() throws ApplicationException, OrmException {


        PatientEntity patient = patientService.getCurrentPatient();

        if (patient == null) {
            return;
        }

        //confirm request
        List list = patientDAO.retrieveAllUndeletedOwners();
        // Only undeleted owners are offered. As with the study transfer, an empty list fails at
        // ownerList[0], and the dialog text keys are the patient-transfer ones.
        OwnerListDTO ownerList[] = (OwnerListDTO[]) list.toArray(new OwnerListDTO[0]);

        OwnerListDTO selOwner = (OwnerListDTO) JOptionPane.showInputDialog(
                ourViewPanel,
                myBundle.getString("Patient.Gui.Transfer.to.patient.message"),
                myBundle.getString("Patient.Gui.Transfer.to.patient.title"),
                JOptionPane.WARNING_MESSAGE,
                null,
                ownerList,
                ownerList[0]);

        // Null means the user cancelled the dialog, so the patient keeps its owners.
        if (selOwner == null) {
            return;
        }

        //change owner by creating a new owner-patient association and deleting the 
        //old record

        List owners = patient.getOwners();
        // Clearing the patient's own owner list and setting it back drops every existing owner
        // association before the chosen owner is added below. Adding first and clearing afterwards
        // would also drop the new owner.
        owners.clear();//delete all currently in collection
        patient.setOwners(owners);

        patientDAO.updatePatientAddOwner(patient, selOwner.getId());

        // The transferred patient stays selected, with no owner or study chosen.
        patientService.setCurrentOwnerPatientStudy(null, patient.getId(), null);

        //refresh search results list
        refreshSearchResults();
    }
}
