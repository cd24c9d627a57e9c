package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.OwnerListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.TextUtilities;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener,
                                                        UserVetListener, PreferenceListener,
                                                        PropertiesListener, UserChangeListener, ApplicationGoListener,
                                                        WorklistListener, PatientDAOListener
{
  private ResourceBundle myBundle = null;

  private DebuggerService bug = null;
  private PatientService patientService;
  private FormatService formatService;
  private PatientDAO patientDAO;
  private OrmService ormService;
  /**
   * Set true by the edit-patient button just before its command runs.
   */
  private boolean editFlag = false;


  private PatientInfoPanel ourPatientInfoPanel = null;

  /**
   * Builds a new PatientInfoPanel from the service's current owner, patient and study. It is
   * rebuilt on every call rather than updated, so each call yields a panel with fresh listeners.
   * Buttons that need a patient or a study start disabled when that item is null.
   */
  private void generatePatientInfoPanel()
    throws ApplicationException, OrmException
  {
    OwnerEntity currentOwner = patientService.getCurrentOwner();
    PatientEntity currentPatient = patientService.getCurrentPatient();
    StudyEntity currentStudy = patientService.getCurrentStudy();

    bug.logMessage(this, "generate patient info: owner = " + currentOwner + ", patient = " + currentPatient);

    // The fresh panel replaces any earlier one held in ourPatientInfoPanel.
    ourPatientInfoPanel = new PatientInfoPanel();
    ourPatientInfoPanel.rightSideTopLabel.setText(myBundle.getString("Patient.Gui.Patient.Information.title.Vet"));
    ourPatientInfoPanel.leftSideTopLabel.setText(myBundle.getString("Patient.Gui.Owner.Information.title.Vet"));

    if (currentPatient == null)
    {
      ourPatientInfoPanel.editPatientButton.setEnabled(false);
      ourPatientInfoPanel.deletePatientButton.setEnabled(false);
      ourPatientInfoPanel.addOwnerButton.setEnabled(false);
      ourPatientInfoPanel.editOwnerButton.setEnabled(false);
      ourPatientInfoPanel.mergeStudyButton.setEnabled(false);
    }

    if (currentStudy == null)
    {
      ourPatientInfoPanel.transferStudyButton.setEnabled(false);
      ourPatientInfoPanel.deleteStudyButton.setEnabled(false);
    }

    // Owners are listed only for a current patient, and patients only for a current owner.
    // Otherwise the list stays null and the box falls back to "---".
    List ownerList = null;
    if (currentPatient != null)
    {
      ownerList = patientDAO.retrievePatientOwnerList(currentPatient.getId());
    }

    ourPatientInfoPanel.ownerSelectionComboBox.removeAllItems();
    if (ownerList != null)
    {
      for (Iterator it = ownerList.iterator(); it.hasNext();)
      {
        OwnerListDTO entity = (OwnerListDTO) it.next();
        ourPatientInfoPanel.ownerSelectionComboBox.addItem(entity);
        if (currentOwner != null)
        {
          // Matches by id, not by object identity, because the DTOs in the list are separate
          // objects from the current entity. Each DTO id must be non-null here.
          if (entity.getId().equals(currentOwner.getId()))
          {
            ourPatientInfoPanel.ownerSelectionComboBox.setSelectedItem(entity);
          }
        }
      }
    }

    // The placeholder replaces any owners added above when there is no current owner. This keeps
    // the box from showing an owner that is not current. The box then holds a String, not an
    // OwnerListDTO, and is disabled.
    if ((ownerList == null) || (ownerList.size() == 0) || (currentOwner == null))
    {
      ourPatientInfoPanel.ownerSelectionComboBox.removeAllItems();
      // "---" is shown as the only, disabled entry when there is nothing to choose.
      ourPatientInfoPanel.ownerSelectionComboBox.addItem("---");
      ourPatientInfoPanel.ownerSelectionComboBox.setEnabled(false);
    }

    // An owner can only be removed while the patient has more than one
    if ((ownerList != null) && (ownerList.size() > 1) && (currentOwner != null))
    {
      // Only the tooltip is set on this path; the button keeps the enabled state the panel gave
      // it.
      ourPatientInfoPanel.removeOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Remove.Owner.Enabled.Tooltip.Vet"));
    }
    else
    {
      ourPatientInfoPanel.removeOwnerButton.setEnabled(false);
      ourPatientInfoPanel.removeOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Remove.Owner.Tooltip.Vet"));
    }

    ourPatientInfoPanel.addOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Add.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.ownerSelectionComboBox.setToolTipText(myBundle.getString("Patient.Gui.Select.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.editOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.editPatientButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Patient.Tooltip"));
    ourPatientInfoPanel.deletePatientButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Patient.Tooltip"));
    ourPatientInfoPanel.patientSelectionComboBox.setToolTipText(myBundle.getString("Patient.Gui.Select.Patient.Tooltip"));
    ourPatientInfoPanel.transferStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Transfer.Study.Tooltip"));
    ourPatientInfoPanel.deleteStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Study.Tooltip"));
    ourPatientInfoPanel.mergeStudyButton.setToolTipText(myBundle.getString("Patient.merge.study.tooltip"));

    ourPatientInfoPanel.addOwnerButton.setText(myBundle.getString("Patient.Gui.Add.Owner.Button.Vet"));
    ourPatientInfoPanel.editOwnerButton.setText(myBundle.getString("Patient.Gui.Edit.Owner.Button.Vet"));
    ourPatientInfoPanel.removeOwnerButton.setText(myBundle.getString("Patient.Gui.Remove.Owner.Button.Vet"));
    ourPatientInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Delete.Patient.Button"));
    ourPatientInfoPanel.editPatientButton.setText(myBundle.getString("Patient.Gui.Edit.Patient.Button"));
    ourPatientInfoPanel.transferStudyButton.setText(myBundle.getString("Patient.Gui.Transfer.Study.Button"));
    ourPatientInfoPanel.deleteStudyButton.setText(myBundle.getString("Patient.Gui.Delete.Study.Button"));
    ourPatientInfoPanel.mergeStudyButton.setText(myBundle.getString("Patient.merge.study.text"));

    if (currentPatient != null)
    {
      if (currentPatient.isDeleted())
      {
        // A deleted patient reuses the delete button as an undelete button. The same
        // commandDeletePatientButton listener below handles both cases.
        ourPatientInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Undelete.Patient.Button"));
      }
    }

    List patientList = null;
    if (currentOwner != null)
    {
      patientList = patientDAO.retrieveOwnerPatientList(currentOwner.getId());
    }

    ourPatientInfoPanel.patientSelectionComboBox.removeAllItems();
    if (patientList != null)
    {
      for (Iterator it = patientList.iterator(); it.hasNext();)
      {
        PatientListDTO entity = (PatientListDTO) it.next();

        ourPatientInfoPanel.patientSelectionComboBox.addItem(entity);

        if (currentPatient != null)
        {
          if (entity.getId().equals(currentPatient.getId()))
          {
            ourPatientInfoPanel.patientSelectionComboBox.setSelectedItem(entity);
          }
        }
      }
    }

    // Same rule as for owners: with no current patient the box shows only the disabled "---"
    // entry, even if the owner has patients.
    if ((patientList == null) || (patientList.size() == 0) || (currentPatient == null))
    {
      ourPatientInfoPanel.patientSelectionComboBox.removeAllItems();
      ourPatientInfoPanel.patientSelectionComboBox.addItem("---");
      ourPatientInfoPanel.patientSelectionComboBox.setEnabled(false);
    }

    generateOwnerSideOfPatientDisplay(currentOwner);
    generatePatientSideOfPatientDisplay(currentPatient);

    // Listeners are attached only after both combo boxes are filled and their selection is set.
    // Filling them earlier would fire commandSelectNewOwner and commandSelectNewPatient while the
    // panel is still being built.
    ourPatientInfoPanel.addOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // OrmExceptions go to the ORM service. Any ApplicationException from inside, including one
        // raised while handling the OrmException, requests an application shutdown. Every button
        // listener below follows this same pattern.
        try
        {
          try
          {
            commandAddOwnerButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.editOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandTransferPatient();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.removeOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandRemoveOwnerButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.editPatientButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            // Set before the command runs, so it is already true inside commandEditPatientButton
            // and stays true even if the command throws.
            editFlag = true;
            commandEditPatientButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.deletePatientButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandDeletePatientButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.ownerSelectionComboBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandSelectNewOwner();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.patientSelectionComboBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandSelectNewPatient();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.transferStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandTransferStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.deleteStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandDeleteStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.mergeStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandMergeStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });
  }

  /**
   * Writes the owner summary into the left text pane, with each part styled by name. A null owner
   * gets only a notice message and nothing else.
   */
  private void generateOwnerSideOfPatientDisplay(OwnerEntity entity)
    throws ApplicationException
  {
    JTextPane display = ourPatientInfoPanel.leftSideFieldTextPane;
    String regularPrefix = "\n";
    String regularSuffix = "\n\n";
    StyledDocument doc = display.getStyledDocument();

    // Defines the named styles ("regular", "bold", "title", "message") in this document before any
    // appendString call uses them.
    TextUtilities.addStylesToDocument(doc);

    if (entity == null)
    {
      // Three leading line breaks push the notice down from the top of the pane.
      String message = regularPrefix + regularPrefix + regularPrefix +
                       myBundle.getString("Patient.Gui.No.Current.Owner.message.Vet");
      TextUtilities.appendString(display, doc, message, "message");
      return;
    }

    TextUtilities.appendString(display, doc, regularPrefix, "regular");

    String name = TextUtilities.concatinateNamesFML(entity.getOwnerFirstName(),
                                                    entity.getOwnerMiddleName(),
                                                    entity.getOwnerLastName());

    TextUtilities.appendString(display, doc, name + regularSuffix, "title");
    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Num.of.Patients"), "bold");
    // Count only the owner's patients that are not marked deleted
    int numPatients = 0;
    // For example, an owner with three patients, one of them deleted, shows 2.
    for (Iterator i = entity.getPatients().iterator(); i.hasNext();)
    {
      PatientEntity patient = (PatientEntity) i.next();
      if (!patient.isDeleted())
      {
        numPatients++;
      }
    }
    TextUtilities.appendString(display, doc, "" + numPatients + regularSuffix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Address") + regularPrefix, "bold");
    String address = TextUtilities.concatinateAddress(entity.getOwnerAddress1(),
                                                       entity.getOwnerAddress2(),
                                                       entity.getOwnerCity(),
                                                       entity.getOwnerStateProvince(),
                                                       entity.getOwnerZipPostalCode());
    TextUtilities.appendString(display, doc, address + regularSuffix, "regular");


    String none = myBundle.getString("Patient.Gui.None");
    String dayPhone = entity.getOwnerDayPhone();
    String eveningPhone = entity.getOwnerEveningPhone();
    String mobilePhone = entity.getOwnerMobilePhone();


    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.Daytime"), "bold");
    // Only null falls back to the "None" text; an empty phone string is shown as an empty value.
    TextUtilities.appendString(display, doc, ((dayPhone != null) ? dayPhone : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.evening"), "bold");
    TextUtilities.appendString(display, doc, ((eveningPhone != null) ? eveningPhone : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.Mobile"), "bold");
    TextUtilities.appendString(display, doc, ((mobilePhone != null) ? mobilePhone : none) + regularSuffix, "regular");

    String ownerEmail = entity.getOwnerEmail();
    String ownerInsurance = entity.getOwnerInsurance();
    String ownerRespOrg = entity.getOwnerResponsibleOrganization();

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.email"), "bold");
    TextUtilities.appendString(display, doc, ((ownerEmail != null) ? ownerEmail : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Insurance"), "bold");
    TextUtilities.appendString(display, doc, ((ownerInsurance != null) ? ownerInsurance : none) + regularPrefix, "regular");

    // Outside the vet format the insurance line ends with a single line break, so "Comments"
    // follows without a blank line.
    if (formatService.isVetFormat())
    {
      TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Responsible.Org.Vet"), "bold");
      TextUtilities.appendString(display, doc, ((ownerRespOrg != null) ? ownerRespOrg : none) + regularSuffix, "regular");
    }


    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Comments") + regularPrefix, "bold");
    String ownerComments = entity.getOwnerComments();
    TextUtilities.appendString(display, doc, ((ownerComments != null) ? ownerComments : none) + regularSuffix, "regular");

    // After all the appends the caret sits at the end; moving it to 0 shows the pane from the top.
    display.setCaretPosition(0);
  }

}
