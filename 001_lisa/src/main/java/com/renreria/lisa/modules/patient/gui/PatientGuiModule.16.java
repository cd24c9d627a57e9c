package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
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
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.JTextFieldLimit;
import com.renreria.lisa.utils.TextUtilities;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.JDialog;

public class PatientGuiModule extends Module implements

    View, PatientListener, ProviderChangeListener,
    UserVetListener, PreferenceListener,
    PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener,
    PatientDAOListener
{

    /**
     * This service receives every OrmException raised by the dialog's button and close handlers.
     */
    private OrmService ormService;

    private ResourceBundle myBundle = null;

    /**
     * Holds the trimmed patient ID shown when an edit dialog last opened with a non-blank ID.
     */
    private String prevId = null;

    /**
     * The owner entity of the most recently opened edit dialog. It may be null.
     */
    private OwnerEntity currentOwnerForEditDialog = null;

    /**
     * The patient entity of the most recently opened edit dialog.
     */
    private PatientEntity currentPatientForEditDialog = null;

    /**
     * Cleared at the start of every edit dialog.
     */
    private boolean newOwnerButtonPressed = false;


    /**
     * This builds and shows the modal dental owner/patient edit dialog and returns only after it
     * closes. The OK button, the Cancel button and the window close control are all routed to the
     * command methods. Either entity may be null as far as the owner side is concerned, because
     * every owner field then starts empty.
     */
    private void showOwnerPatientEditDialogForDental (String editDialogTitle,
            String okButtonText, final OwnerEntity ownerEntity,
            final PatientEntity breedEntityAssociatedWithOwnerEntity)
        throws ApplicationException, OrmException
{

        // These entities are stored in fields before the dialog is built so that the button
        // handlers and other members can reach the records being edited. They are overwritten each
        // time a dialog opens.
        currentOwnerForEditDialog = ownerEntity;

        currentPatientForEditDialog = breedEntityAssociatedWithOwnerEntity;

        // This is reset on every open, so a press in an earlier dialog does not carry over.
        newOwnerButtonPressed = false;

        final PatientDentalEditPanel ourEditPanel = new PatientDentalEditPanel();

        ourEditPanel.leftSideTopLabel.setText(myBundle
                .getString("Patient.Gui.Family.Information.Human"));

        // The label text is set but the label is hidden, so it does not show in this dialog.
        ourEditPanel.leftSideTopLabel.setVisible(false);

        ourEditPanel.rightSideTopLabel.setText(myBundle
                .getString("Patient.Gui.Patient.Information.Vet"));

        // Hidden like the left-side label, even though its text is set.
        ourEditPanel.rightSideTopLabel.setVisible(false);

        ourEditPanel.okButton.setText(okButtonText);

        ourEditPanel.cancelButton.setText(myBundle
                .getString("Patient.Gui.Cancel"));

        // The listed characters are appended to the localized tooltip verbatim, not taken from the
        // bundle.
        ourEditPanel.patientIdTextField.setToolTipText(myBundle
                .getString("Patient.Gui.patient.ID.tooltip")
                + "~`!@#$%^&*()_+-=<>?[]/{}|;':\"");

        // Both sides of the dialog are generated as editable.
        generateOwnerSideOfEditDialog(ourEditPanel, ownerEntity, true);

        generatePatientSideOfEditDialog(ourEditPanel,
                breedEntityAssociatedWithOwnerEntity, true);

        final JDialog dialog = new JDialog();

        // Closing the window does nothing by itself. windowClosing runs the same cancel command as
        // the Cancel button, so the window stays open until that command closes it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // This fixed size is also the basis for the centering calculation below.
        dialog.setSize(1024, 558);

        dialog.setAlwaysOnTop(false);

        // DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) at the end blocks this
        // method until the dialog is hidden or disposed. Anything that must be ready before the
        // user acts, such as prevId, has to be set before that call.
        dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);

        dialog.setTitle(editDialogTitle);

        // The icon is looked up relative to the Application class, so the image must live in that
        // class's package on the classpath.
        dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(
                Application.class.getResource("EVASoft32.png")));

        dialog.setContentPane(ourEditPanel);

        // This centers the dialog on the primary screen. On a 1920x1080 screen, x = (1920 - 1024)
        // / 2 = 448 and y = (1080 - 558) / 2 = 261. On a screen smaller than 1024x558 the result
        // is negative, and the top-left corner sits off screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int x = (screenSize.width - dialog.getWidth()) / 2;

        int y = (screenSize.height - dialog.getHeight()) / 2;

        dialog.setLocation(x, y);

        //Add button listeners to dialog

        ourEditPanel.okButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {

                // The inner catch passes ORM failures to ormService. The outer catch handles any
                // ApplicationException, whether it comes from the command or from
                // handleOrmException, by asking the application to shut down.
                try
                {

                    try
                    {

                        commandOkayButtonInEditDialog(ourEditPanel, dialog,
                                ownerEntity, breedEntityAssociatedWithOwnerEntity);

                    }
                    catch (OrmException ex)
                    {

                        // An ORM failure during OK is handled here, and no further step in this
                        // handler closes the dialog.
                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Reached for any ApplicationException escaping the OK command, including one
                    // raised while handling an OrmException.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

        });

        ourEditPanel.cancelButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {

                try
                {

                    try
                    {

                        commandCancelButtonInEditDialog(ourEditPanel, dialog);

                    }
                    catch (OrmException ex)
                    {

                        // An ORM failure during cancel is handled the same way as for OK.
                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Same error policy as the OK button.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

        });

        
        dialog.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

            }

            // Whenever the dialog loses focus, it is pushed behind other windows. It is not
            // always-on-top, so another window can cover it.
            public void focusLost(FocusEvent arg0)
            {

                dialog.toBack();

            }
        });

        
        dialog.addWindowListener(new WindowListener()
        {

            public void windowActivated(WindowEvent arg0)
            {

            }

            public void windowClosed(WindowEvent arg0)
            {

            }

            public void windowClosing(WindowEvent arg0)
            {

                try
                {

                    try
                    {

                        // The window close control behaves exactly like the Cancel button.
                        commandCancelButtonInEditDialog(ourEditPanel, dialog);

                    }
                    catch (OrmException ex)
                    {

                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Same error policy as the buttons.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

            public void windowDeactivated(WindowEvent arg0)
            {

            }

            public void windowDeiconified(WindowEvent arg0)
            {

            }

            public void windowIconified(WindowEvent arg0)
            {

            }

            // When the dialog first opens, focus goes to the patient first name. Its focus
            // listener then selects any existing text there.
            public void windowOpened(WindowEvent arg0)
            {

                ourEditPanel.patientFirstNameTextField.requestFocus();

            }
        });
        

        //Start Selectall listeners
        ourEditPanel.ownerDayPhoneTextField.addFocusListener(new FocusListener()
        {

            // Focusing this field selects all its text, so typing replaces the value instead of
            // appending to it. The listeners that follow do the same for the other owner and
            // patient fields.
            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerDayPhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerEveningPhoneTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerEveningPhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerMobilePhoneTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerMobilePhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerAddress1TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress1TextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress2TextField.selectAll();
            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerCityTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerStateTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerStateTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress2TextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerCityTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerZipTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerZipTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerEmailTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerEmailTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerInsuranceTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.ownerInsuranceTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientIdTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientIdTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientFirstNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientFirstNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientMiddleNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientMiddleNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientLastNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientLastNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientColorTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientColorTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientWeightTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientWeightTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientHeightTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientHeightTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        //End Selectall listeners

        if (ourEditPanel.patientIdTextField.getText().trim().length() != 0)
        {

            // This records the patient ID as loaded, trimmed, so it can be compared with the
            // edited value later. It must run after generatePatientSideOfEditDialog has filled the
            // field and before the blocking setVisible call. A blank ID is not recorded, and
            // prevId then keeps whatever value it already held.
            prevId = ourEditPanel.patientIdTextField.getText().trim();

        }
        //Present dialog to user

        dialog.setVisible(true);

    }
   

    /**
     * This fills the owner half of the edit panel. For each field it installs a length-limited
     * document, sets the label from the bundle, loads the owner's value, and applies the editable
     * flag. A null owner leaves every field empty.
     */
    private void generateOwnerSideOfEditDialog(PatientDentalEditPanel panel,
            OwnerEntity ownerEntity, boolean editable)
        throws ApplicationException
{

        // setDocument replaces the field's document and drops any text it held. It therefore has
        // to come before setText, or the loaded value would be lost. Address, city, state, zip,
        // country and email use 1024, phones use 16 and insurance uses 255.
        panel.ownerAddress1TextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerAddress1Label.setText(myBundle
                .getString("Patient.Gui.Address1"));

        if (ownerEntity != null)
        {

            panel.ownerAddress1TextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerAddress1()));

        }
        else
        {

            // With no owner entity, the field is explicitly set to empty text.
            panel.ownerAddress1TextField.setText("");

        }

        // The same editable flag applies to every owner field.
        panel.ownerAddress1TextField.setEditable(editable);

        panel.ownerAddress2TextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerAddress2Label.setText(myBundle
                .getString("Patient.Gui.Address2"));

        if (ownerEntity != null)
        {

            panel.ownerAddress2TextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerAddress2()));

        }
        else
        {

            panel.ownerAddress2TextField.setText("");

        }

        panel.ownerAddress2TextField.setEditable(editable);

        panel.ownerCityTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerCityLabel.setText(myBundle.getString("Patient.Gui.City"));

        if (ownerEntity != null)
        {

            panel.ownerCityTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerCity()));

        }
        else
        {

            panel.ownerCityTextField.setText("");

        }

        panel.ownerCityTextField.setEditable(editable);

        panel.ownerStateTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerStateLabel.setText(myBundle.getString("Patient.Gui.State"));

        if (ownerEntity != null)
        {

            panel.ownerStateTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerStateProvince()));

        }
        else
        {

            panel.ownerStateTextField.setText("");

        }

        panel.ownerStateTextField.setEditable(editable);

        panel.ownerZipTextField
                .setDocument(new JTextFieldLimit(
                        1024));

        panel.ownerZipLabel.setText(myBundle.getString("Patient.Gui.Zip"));

        if (ownerEntity != null)
        {

            panel.ownerZipTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerZipPostalCode()));

        }
        else
        {

            panel.ownerZipTextField.setText("");

        }

        panel.ownerZipTextField.setEditable(editable);

        panel.ownerCountryTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerCountryLabel.setText(myBundle
                .getString("Patient.Gui.Country"));

        if (ownerEntity != null)
        {

            panel.ownerCountryTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerCountry()));

        }
        else
        {

            panel.ownerCountryTextField.setText("");

        }

        panel.ownerCountryTextField.setEditable(editable);

        // Phone fields get a much shorter limit than the address fields.
        panel.ownerDayPhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerDayPhoneLabel.setText(myBundle
                .getString("Patient.Gui.Day.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerDayPhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerDayPhone()));

        }
        else
        {

            panel.ownerDayPhoneTextField.setText("");

        }

        panel.ownerDayPhoneTextField.setEditable(editable);

        panel.ownerEveningPhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerEveningPhoneLabel.setText(myBundle
                .getString("Patient.Gui.Evening.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerEveningPhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerEveningPhone()));

        }
        else
        {

            panel.ownerEveningPhoneTextField.setText("");

        }

        panel.ownerEveningPhoneTextField.setEditable(editable);

        panel.ownerMobilePhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerMobilePhoneLabel.setText(myBundle
                .getString("Patient.Gui.Mobile.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerMobilePhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerMobilePhone()));

        }
        else
        {

            panel.ownerMobilePhoneTextField.setText("");

        }

        panel.ownerMobilePhoneTextField.setEditable(editable);

        panel.ownerEmailTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));

        if (ownerEntity != null)
        {

            panel.ownerEmailTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerEmail()));

        }
        else
        {

            panel.ownerEmailTextField.setText("");

        }

        panel.ownerEmailTextField.setEditable(editable);

        // Insurance is limited to 255 characters, unlike the 1024 used for the address fields.
        panel.ownerInsuranceTextField
                .setDocument(new JTextFieldLimit(255));

        panel.ownerInsuranceLabel.setText(myBundle
                .getString("Patient.Gui.Insurance"));

        if (ownerEntity != null)
        {

            panel.ownerInsuranceTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerInsurance()));

        }
        else
        {

            panel.ownerInsuranceTextField.setText("");

        }

        panel.ownerInsuranceTextField.setEditable(editable);

    }

}
