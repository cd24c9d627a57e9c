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
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JDialog;

/**
 * This module implements a Patient GUI for Owner/Veterinarian functionality.
 */

public class PatientGuiModule extends Module implements View,
													    PatientListener,
													    ProviderChangeListener,
													    UserVetListener,
													    PreferenceListener,
													    PropertiesListener,
													    UserChangeListener,
													    ApplicationGoListener,
													    WorklistListener,
													    PatientDAOListener
													  {
    private PatientService patientService;
    private PatientDAO patientDAO;
    private OrmService ormService;

    private java.util.ResourceBundle myBundle = null;

    /**
     * These two hold the owner and patient for the dialog that is currently open. The owner
     * becomes null whenever the new-owner entry or button is chosen.
     */
    private OwnerEntity currentOwnerForEditDialog = null; // should be non-null valid owner or null
    private PatientEntity currentPatientForEditDialog = null; // should be non-null valid patient or null
    /**
     * True while the owner side is being filled in as a new owner rather than an existing one.
     */
    private boolean newOwnerButtonPressed = false;
    /**
     * The "---" entry most recently added to the combo box. commandNewOwner selects this same
     * object.
     */
    private OwnerListDTO newOwnerDTO;
    /**
     * The trimmed patient id shown when the last dialog opened. A dialog that opens with a blank
     * id leaves it unchanged.
     */
    private String prevId = null;


    /***********************************************************************************************************
     * This method should generate the Edit Dialog for an Owner and/or Patient entity.
     */
    private void showOwnerPatientEditDialog(final String title, final String okayText,
    		         final OwnerEntity owner, final PatientEntity patient,
    		         final boolean allowOwnerEdit, final boolean allowPatientEdit,
                     final boolean includeOwnerDropDown, final boolean includeNewOwnerButton) throws ApplicationException, OrmException
    {
    	// Every dialog starts by resetting the shared edit state, so an owner, patient or
    	// new-owner flag left over from an earlier dialog never carries into this one. The
    	// listeners below read and replace these fields while the dialog is open.
    	currentOwnerForEditDialog = owner;
    	currentPatientForEditDialog = patient;
    	newOwnerButtonPressed = false;

    	final PatientEditPanel ourEditPanel = new PatientEditPanel();

        ourEditPanel.leftSideTopLabel.setText(myBundle.getString("Patient.Gui.Owner.Information.Vet"));
        ourEditPanel.rightSideTopLabel.setText(myBundle.getString("Patient.Gui.Patient.Information.Vet"));
        ourEditPanel.preLabel.setText(myBundle.getString("Patient.Gui.Select.Existing.Owner.Vet"));
        ourEditPanel.postLabel.setText(myBundle.getString("Patient.Gui.Or"));
        ourEditPanel.newOwnerButton.setText(myBundle.getString("Patient.Gui.Create.New.Owner.Vet"));
        ourEditPanel.okButton.setText(okayText);
        ourEditPanel.cancelButton.setText(myBundle.getString("Patient.Gui.Cancel"));
        ourEditPanel.addSpeciesButton.setText(myBundle.getString("Patient.Gui.Add.Species.Vet"));
        ourEditPanel.addBreedButton.setText(myBundle.getString("Patient.Gui.Add.Breed.Vet"));
        ourEditPanel.weightConverter.setText(myBundle.getString("Patient.Weight.Converter.Button"));
        ourEditPanel.heightConverter.setText(myBundle.getString("Patient.Height.Converter.Button"));
        
        if(!includeOwnerDropDown){
        	ourEditPanel.ownerSelectionComboBox.setVisible(false);
        	ourEditPanel.preLabel.setVisible(false);
        	ourEditPanel.postLabel.setVisible(false);        	
        }else{
	    	final List list;
			
			list =  patientDAO.retrieveAllUndeletedOwners();
			// This will retrieve all undeleted owners in the database.
			ourEditPanel.ownerSelectionComboBox.removeAllItems();
			if(includeNewOwnerButton){
				// add owner choice for creating new owners/vets
				newOwnerDTO = new OwnerListDTO("---",  new Long(0));
				ourEditPanel.ownerSelectionComboBox.addItem(newOwnerDTO);
				ourEditPanel.ownerSelectionComboBox.setSelectedItem(newOwnerDTO);
			}
			
			for(OwnerListDTO dto : (List<OwnerListDTO>)list) {
				ourEditPanel.ownerSelectionComboBox.addItem(dto);
				// A matching owner replaces the "---" preselection. The new-owner branch below is
				// then taken only when no listed owner matches the given owner.
				if (owner != null && dto.getId().equals(owner.getId())) {
					ourEditPanel.ownerSelectionComboBox.setSelectedItem(dto);
				}
			}
        }
		
        // This listener is attached only after the combo box is filled. Adding the first item and
        // calling setSelectedItem both fire action events, so attaching it earlier would run the
        // owner lookup and rebuild the owner side once per item while the list is built.
        ourEditPanel.ownerSelectionComboBox.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent arg0)
        	{   	
        		// An OrmException is passed to the ORM service's handler. Any
        		// ApplicationException, including one thrown by that handler, requests application
        		// shutdown.
        		try{
        			try {
						commandSelectNewOwnerInEditDialog(ourEditPanel, true);
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
        		}catch(ApplicationException e){
        			Application.getInstance().requestApplicationShutdown(e);
        		}
        	}
        });
       
        if(!includeNewOwnerButton){
	        ourEditPanel.newOwnerButton.setVisible(false);
	        ourEditPanel.postLabel.setVisible(false);
	        // With the button hidden, the combo box is set to REMAINDER width so it fills the rest
	        // of its row in the GridBagLayout.
	        final GridBagLayout layout = (GridBagLayout) ourEditPanel.leftSideFieldPanel.getLayout();
	        final GridBagConstraints constraints = layout.getConstraints(ourEditPanel.ownerSelectionComboBox);
	        constraints.gridwidth = GridBagConstraints.REMAINDER;
	        layout.setConstraints(ourEditPanel.ownerSelectionComboBox, constraints);
	        // Lay the panel out again after changing the combo box constraints.
	        ourEditPanel.leftSideFieldPanel.revalidate();
        }

        ourEditPanel.newOwnerButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent arg0)
        	{
        		try{
        			try{
        				commandNewOwner(ourEditPanel, true);
        			}catch(OrmException e){
						ormService.handleOrmException(e);
        			}
        		}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);        			
        		}
        	}
        });

        // This cast is only reached when both flags are set, so the combo box holds at least the
        // "---" entry and has a selected item. When "---" is selected, the owner side is built
        // empty and editable whatever allowOwnerEdit says.
        if (includeOwnerDropDown && includeNewOwnerButton && ((OwnerListDTO)ourEditPanel.ownerSelectionComboBox.getSelectedItem()).getId() == 0) {
        	newOwnerButtonPressed = true;
        	currentOwnerForEditDialog = null;
        	this.generateOwnerSideOfEditDialog(ourEditPanel, null, true);
        } else {
        	this.generateOwnerSideOfEditDialog(ourEditPanel, owner, allowOwnerEdit);
        }

        // The patient side is built after the owner side and does not depend on which owner branch
        // was taken.
        generatePatientSideOfEditDialog(ourEditPanel, patient, allowPatientEdit);

        final JDialog dialog = new JDialog();
		// The window's close button does nothing by itself. The windowClosing handler below sends
		// it through the same cancel command as the Cancel button.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setSize(1024, 768);
		dialog.setAlwaysOnTop(false);
		// The default modality type is application-modal, so the setVisible call at the end blocks
		// until the dialog is disposed. Every listener and prevId must therefore be set up before
		// that call.
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setTitle(title);

    	// setup the icon
    	URL imgURL = Application.class
		.getResource("ViewAll Icon.png");
		dialog.setIconImage(java.awt.Toolkit.getDefaultToolkit()
				.createImage(imgURL));
		dialog.setContentPane(ourEditPanel);
		final Dimension screenSize = java.awt.Toolkit
				.getDefaultToolkit().getScreenSize();
		// This centres the 1024x768 dialog on the screen. On a 1920x1080 screen it lands at (448,
		// 156). On a screen smaller than the dialog the offsets go negative.
		dialog.setLocation(
				(screenSize.width - dialog.getWidth()) / 2,
				(screenSize.height - dialog.getHeight()) / 2);

		/* Initiate the Patient Edit Command */
		ourEditPanel.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try{try {
					commandOkayButtonInEditDialog(ourEditPanel, dialog, owner, patient, allowOwnerEdit, allowPatientEdit, includeOwnerDropDown, includeNewOwnerButton);
					
				} catch(OrmException e){
					ormService.handleOrmException(e);
				}}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		/* Cancel the Patient Edit Dialog */
		ourEditPanel.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try{try {
					commandCancelButtonInEditDialog(ourEditPanel, dialog);
				} catch(OrmException e){
					ormService.handleOrmException(e);
				}}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		/**************************************************************************************************************
		 * Add some action handlers to the various buttons to selectively start the Species/Breed edit functionality.
		 */
		ourEditPanel.addSpeciesButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				try {
					// Focus is moved off the current field before the species editor is launched
					// with this dialog as its owner.
					dialog.transferFocus();
					patientService.firePatientListenerLaunchSpecies(dialog);
				} catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		ourEditPanel.addBreedButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try {
					dialog.transferFocus();
					patientService.firePatientListenerLaunchSpecies(dialog);
				} catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		ourEditPanel.heightConverter.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The field is overwritten with its value times 0.0254, so 100 becomes about 2.54.
				// Each press multiplies again. Empty or non-numeric text makes parseDouble throw
				// NumberFormatException, which this listener does not catch.
				Double d =  Double.parseDouble(ourEditPanel.patientHeightTextField.getText());
				ourEditPanel.patientHeightTextField.setText(""+d*0.0254);
			}
		});
		
		ourEditPanel.weightConverter.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Double d =  Double.parseDouble(ourEditPanel.patientWeightTextField.getText());
				// The field is overwritten with its value times 2.2, so 10 becomes 22.0. Each
				// press multiplies again. Empty or non-numeric text makes parseDouble throw
				// NumberFormatException here as well.
				ourEditPanel.patientWeightTextField.setText(""+d*2.2);
				
			}
		});

		/*******************************************************************************************************
		 * Dialog control functionality for dialog 'focus' concerns: the dialog is sent to the back when it
		 * loses focus.
		 */
		dialog.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
			}

			// Losing focus sends the dialog behind other windows, so a window opened from it, such
			// as the species editor, can appear on top.
			public void focusLost(final FocusEvent e) {
				dialog.toBack();
			}
		});

		/*******************************************************************************************************
		 * Assorted Dialog control functionality for dialog 'window' concerns.
		 */
		dialog.addWindowListener(new WindowListener() {
			public void windowActivated(final WindowEvent e) {
			}

			public void windowClosed(final WindowEvent e) {
			}

			// Closing the window is treated exactly like pressing Cancel, including the same
			// OrmException and ApplicationException handling.
			public void windowClosing(final WindowEvent e) {
				try {
					try {
						commandCancelButtonInEditDialog(ourEditPanel, dialog);
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch(ApplicationException e1){
    				Application.getInstance().requestApplicationShutdown(e1);						
				}
			}

			public void windowDeactivated(final WindowEvent e) {
			}

			public void windowDeiconified(final WindowEvent e) {
			}

			public void windowIconified(final WindowEvent e) {
			}

			public void windowOpened(final WindowEvent e) {
				// Initial focus goes to the patient first name when the patient side is editable,
				// and to the owner first name otherwise.
				if(allowPatientEdit) {
					ourEditPanel.patientFirstNameTextField.requestFocus();	
				} else {
					ourEditPanel.ownerFirstNameTextField.requestFocus();
				}
			}
		});
		
		/*************************************************************************************************************
		 * Attach a focus listener to each of the main patient/owner info fields that will trigger an automatic
		 * select-all of the content of the field. This is for ergonomic access of the text content.
		 */
		ourEditPanel.ownerFirstNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerFirstNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerMiddleNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerMiddleNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerLastNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerLastNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerDayPhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerDayPhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerEveningPhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerEveningPhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerMobilePhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerMobilePhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress1TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress1TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress2TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerCityTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerStateTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerStateTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress2TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerCityTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerZipTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerZipTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerEmailTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerEmailTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerInsuranceTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerInsuranceTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerRespOrganizationTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerRespOrganizationTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.patientIdTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.patientIdTextField.selectAll(); // select all text upon (new Patient ID)
			}

			public void focusLost(final FocusEvent e) {
			}

		});

		ourEditPanel.patientFirstNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientFirstNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientMiddleNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientMiddleNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientLastNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientLastNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientBreedRegistrationNumberTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientBreedRegistrationNumberTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientColorTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientColorTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientWeightTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientWeightTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientHeightTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientHeightTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientRFIDTagTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientRFIDTagTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientIssuerOfPatientIdTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientIssuerOfPatientIdTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});
		
		// This records the patient id shown when the dialog opens, before the user can edit it. A
		// blank id leaves prevId unchanged.
		if (ourEditPanel.patientIdTextField.getText().trim().length() != 0) {
			prevId = ourEditPanel.patientIdTextField.getText().trim();
		}

		dialog.setVisible(true);
    }
    
    /**
     * Selecting the "---" entry fires the combo box's action listener even if it is already
     * selected. That listener then rebuilds the owner side as a new owner. newOwnerDTO is set only
     * when the dialog was built with both the drop-down and the new-owner button, and the button
     * is hidden otherwise.
     */
    private void commandNewOwner(PatientEditPanel ourEditPanel, boolean allowOwnerEdit) throws ApplicationException, OrmException  {
	    currentOwnerForEditDialog = null;
	    newOwnerButtonPressed = true;
	    
    	ourEditPanel.ownerSelectionComboBox.setSelectedItem(newOwnerDTO);
    	ourEditPanel.ownerFirstNameTextField.requestFocus();
    }

    /**
     * This handles a selection in the owner combo box. Id 0 switches to new-owner mode with no
     * current owner. Any other id loads that owner, and the owner side is rebuilt in both cases.
     */
    private void commandSelectNewOwnerInEditDialog( PatientEditPanel ourEditPanel, boolean allowOwnerEdit) throws ApplicationException, OrmException {
		OwnerListDTO dto = (OwnerListDTO)ourEditPanel.ownerSelectionComboBox.getSelectedItem();
		if(dto.getId() == 0){
			newOwnerButtonPressed = true;
			currentOwnerForEditDialog = null;	
		}else{
			OwnerEntity owner = patientDAO.retrieveOwner(dto.getId());
			// The owner chosen from the list may no longer load. Throwing here leads the combo box
			// listener to request application shutdown.
			if(owner == null) {
				throw new ApplicationException("Error 219: Unable to find selected owner entity.");
			}
			currentOwnerForEditDialog = owner;
			newOwnerButtonPressed = false;
				
		}
		// This runs after the fields are updated, so the owner side is rebuilt from the owner now
		// held in currentOwnerForEditDialog, or empty when it is null.
		generateOwnerSideOfEditDialog(ourEditPanel, currentOwnerForEditDialog, allowOwnerEdit);

    }

}
