/*
 * Keeps user-entered species and breed lists for the veterinary format. It serves them to the list
 * service as a list generator, stores them as indexed cluster properties, and edits them in a
 * Swing dialog opened from an edit-menu item or from launchSpeciesBreedForm. When cluster
 * properties become available, loadUserValuesFromDB fills userSpecies and userBreeds, and
 * generateList answers from those two lists. The dialog's add and delete commands change the
 * lists, rewrite the matching properties, refill the combo boxes and notify every registered
 * UserVetListener. initialize must run first because it sets every service field and the resource
 * bundle used by the other methods; userDialog and parentDialog are shared by all dialog code.
 */
package com.renreria.lisa.modules.list.uservet;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListGenerator;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Implementation of the generic dropdown component interface for the list
 * service. Populates dropdowns with user Vet entered values.
 *
 */
public class UserVetList extends Module implements ListGenerator,
        PropertiesListener, UserVetService, PatientListener {

    /**
     * Prefix of every key this module creates: keys are this prefix followed by a number, and the
     * delete-breed combo box uses it to offer only breeds added here.
     */
    private static final String ROOT_DICOM_CODE_VALUE = "NON-DCM-";
    private DebuggerService bug;
    private ListService listService;
    private FormatService formatService;
    private GuiService guiService;
    private PropertiesService propertiesService;
    private I18NService i18n;
    /**
     * Source of every menu and dialog text; it stays null until initialize runs, so the dialog
     * cannot be built before then.
     */
    private ResourceBundle myBundle = null;
    private PatientService patientService;
    /**
     * In-memory species list with type "species" and a null subtype; after a load or a full store,
     * position N matches the stored slot "uservetlist.species.N.*".
     */
    private List<KeyValueListItem> userSpecies = new ArrayList<KeyValueListItem>();
    /**
     * In-memory breed list; each item's subtype holds the key of the species it belongs to, which
     * generateList and commandDeleteSpecies filter on.
     */
    private List<KeyValueListItem> userBreeds = new ArrayList<KeyValueListItem>();
    /**
     * Owner for the next dialog, set by launchSpeciesBreedForm and reset to null by
     * commandCloseDialog, so a menu launch after a close creates an owner-less dialog.
     */
    private JDialog parentDialog = null;
    /**
     * The single species and breed dialog; it is replaced whenever displayAddDialog builds a new
     * one.
     */
    private JDialog userDialog = null;
    /**
     * Stays null until the first add or remove call, which is why every use checks for null first.
     */
    private transient ArrayList<UserVetListener> userVetListener;

    /**
     * Returns a list of modules that must be initialized before this module.
     */
    @Override
    public List<String> moduleDependencies() {
        // initialize looks up each of these names through the module manager and casts the result
        // to the matching service type.
        return Arrays.asList("debugger", "list", "format", "gui", "properties", "i18n", "patient");
    }

    /**
     * Initialize the module.
     */
    @Override
    public void initialize(Properties config) throws ApplicationException {

        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        listService = (ListService) moduleManager.getModule("list");
        formatService = (FormatService) moduleManager.getModule("format");
        guiService = (GuiService) moduleManager.getModule("gui");
        propertiesService = (PropertiesService) moduleManager.getModule("properties");
        i18n = (I18NService) moduleManager.getModule("i18n");
        patientService = (PatientService) moduleManager.getModule("patient");
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.list.uservet.UserVetListText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.list.uservet.UserVetListText");

         // The "species" and "breed" generators are registered only in the vet format, and the
         // menu item below is added only then. In other formats the dialog can still be opened
         // through launchSpeciesBreedForm.
         if (this.formatService.isVetFormat()) {
            this.listService.addListGenerator("species", this);
            this.listService.addListGenerator("breed", this);
        }

        // The properties listener is registered in every format, and clusterPropertiesAvailable
        // checks the format again before loading.
        this.propertiesService.addPropertiesListener(this);
        // Registered as a patient listener, but every patient and study callback below is empty.
        this.patientService.addPatientListener(this);

        if (this.formatService.isVetFormat()) {

            MenuItemWrapper addSpeciesMenuItem = new MenuItemWrapper();
            addSpeciesMenuItem.setMenuPath("edit");
            addSpeciesMenuItem.setText(myBundle.getString("UserList.Menu.Text.Vet"));
            addSpeciesMenuItem.setName("addspeciesbreed");
            addSpeciesMenuItem.setWeight(8);

            // An ApplicationException while the dialog is built asks the application to shut down.
            // Every handler in this class follows the same pattern.
            addSpeciesMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        displayAddDialog();
                    } catch (ApplicationException e1) {
                        Application.getInstance().requestApplicationShutdown(e1);
                    }
                }
            });
            this.guiService.getMenuManager().registerMenuHelper(addSpeciesMenuItem);
        }
    }

    /**
     * Destroy the module.
     */
    @Override
    public void destroy() throws ApplicationException {
    }

    /**
     * Generates a list of specific data based on the type parameter.
     */
    @Override
    public List<KeyValueListItem> generateList(String type, String subtype)
            throws ApplicationException {

        // A new list is returned each time, so callers can add or remove entries without changing
        // userSpecies or userBreeds. The items themselves are shared.
        List<KeyValueListItem> kvtsRetVals = new ArrayList<KeyValueListItem>();
        // type must not be null. A type other than "species" or "breed" yields an empty list.
        if (type.equals("species")) {
            kvtsRetVals.addAll(userSpecies);
        } else if (type.equals("breed")) {
            // A null subtype returns every breed. Otherwise only breeds whose subtype equals it
            // are returned: with breeds under "NON-DCM-0", "NON-DCM-0" and "NON-DCM-1", the
            // subtype "NON-DCM-0" yields the first two.
            if (subtype == null) {
                kvtsRetVals.addAll(userBreeds);
            } else {
                for (KeyValueListItem kvt : userBreeds) {
                    if (kvt.getSubType() != null && kvt.getSubType().equals(subtype)) {
                        kvtsRetVals.add(kvt);
                    }
                }
            }
        }
        return kvtsRetVals;
    }

    private void displayAddDialog() throws ApplicationException {

        // One dialog at a time. An open one is raised, unless this launch comes from another
        // owner dialog (which may be modal), in which case the open one is closed and rebuilt.
        if (this.userDialog != null && this.userDialog.isVisible()) {
            if (this.parentDialog == null || this.userDialog.getOwner() == this.parentDialog) {
                this.userDialog.toFront();
                return;
            }
            // Disposing the old dialog before rebuilding keeps userDialog as the only live dialog.
            this.userDialog.dispose();
        }

        // The frame only holds the components; its content pane is moved into userDialog further
        // down.
        final UserVetListFrame ourFrame = new UserVetListFrame();
        ourFrame.setTitle(myBundle.getString("UserList.window.title.Vet"));
        ourFrame.setAlwaysOnTop(false);

        ourFrame.cancelButton.setText(myBundle.getString("UserList.Button.text.Vet"));
        ourFrame.cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                commandCloseDialog();
            }
        });
        ourFrame.addSpeciesPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("UserList.Species.title.Vet")));
        ourFrame.addBreedPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("UserList.Breed.title.Vet")));
        ourFrame.deleteBreedPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("UserList.Delete.Breed.title.Vet")));
        ourFrame.addSpeciesButton.setText(myBundle.getString("UserList.Add.Species.Button.Vet"));
        ourFrame.addBreedButton.setText(myBundle.getString("UserList.add.breed.button.Vet"));
        ourFrame.selectSpeciesLabel.setText(myBundle.getString("UserList.Select.Species.for.new.breed.Vet"));
        ourFrame.deleteBreedButton.setText(myBundle.getString("UserList.delete.breed.button.Vet"));
        ourFrame.deleteSpeciesButton.setText(myBundle.getString("UserList.delete.species.button.Vet"));
        ourFrame.selectDeleteBreedLabel.setText(myBundle.getString("UserList.delete.breed.label.Vet"));
        ourFrame.selectDeleteSpeciesLabel.setText(myBundle.getString("UserList.delete.species.label.Vet"));

        // The lists are fetched through the list service, so they can include items from any
        // generator registered for these types, not only from this module.
        List<KeyValueListItem> speciesList = listService.generateList("species", null);
        ourFrame.deleteSpeciesComboBox.removeAllItems();
        // Each combo box starts with a placeholder whose key and value are "---". commandAddBreed
        // rejects that key.
        ourFrame.deleteSpeciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));

        for (KeyValueListItem s : speciesList) {
            ourFrame.deleteSpeciesComboBox.addItem(s);

        }
        String spKey = ((KeyValueListItem) ourFrame.deleteSpeciesComboBox.getSelectedItem()).getKey();

        List<KeyValueListItem> breedList = listService.generateList("breed", null);
        ourFrame.deleteBreedComboBox.removeAllItems();
        ourFrame.deleteBreedComboBox.addItem(new KeyValueListItem("breed", null, "---", "---"));
        for (KeyValueListItem b : breedList) {
            ourFrame.deleteBreedComboBox.addItem(b);
        }

        // Choosing a species in the delete box refills the delete-breed box with that species'
        // breeds.
        ourFrame.deleteSpeciesComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    KeyValueListItem kvis = (KeyValueListItem) ourFrame.deleteSpeciesComboBox.getSelectedItem();
                    if (kvis == null) {
                        return;
                    }
                    String spKey = kvis.getKey();
                    // A null key leaves the delete-breed box unchanged.
                    if (spKey == null) {
                        return;
                    }
                    List<KeyValueListItem> breedList = listService.generateList("breed", spKey);
                    ourFrame.deleteBreedComboBox.removeAllItems();
                    ourFrame.deleteBreedComboBox.addItem(new KeyValueListItem("breed", null, "---", "---"));
                    for (KeyValueListItem b : breedList) {
                        // Only keys containing the prefix are offered, so only breeds created by
                        // commandAddBreed can be picked for deletion here.
                        if (b.getKey().contains(ROOT_DICOM_CODE_VALUE)) {
                            ourFrame.deleteBreedComboBox.addItem(b);
                        }
                    }

                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });
        ourFrame.deleteBreedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    commandDeleteBreed(ourFrame);
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });
        ourFrame.deleteSpeciesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    commandDeleteSpecies(ourFrame);
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });
        //Building the speciesComboBox in the add breed window
        List<KeyValueListItem> speciesComboList = listService.generateList("species", null);
        ourFrame.speciesComboBox.removeAllItems();
        ourFrame.speciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));

        for (KeyValueListItem s : speciesComboList) {
            ourFrame.speciesComboBox.addItem(s);

        }

        // Both the button and the Enter key in the text field go to commandAddSpecies, so both
        // paths validate and store the same way.
        ourFrame.addSpeciesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    commandAddSpecies(ourFrame);
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });//End addSpecies button listener
        //add breed
        ourFrame.addBreedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    commandAddBreed(ourFrame);
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }
        });
        //add species text field
        ourFrame.newSpeciesTextField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Only Enter triggers an add; the typed and released callbacks do nothing.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    try {
                        commandAddSpecies(ourFrame);
                    } catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        ourFrame.addBreedTextField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    try {
                        commandAddBreed(ourFrame);
                    } catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });
        // With a parent, the new dialog is owned by it, which is what the ownership check at the
        // top of this method compares against.
        if (this.parentDialog != null) {
            this.userDialog = new JDialog(this.parentDialog);
        } else {
            this.userDialog = new JDialog();
        }
        // The window's close button does nothing by itself; windowClosing below routes it through
        // commandCloseDialog, which also clears parentDialog.
        this.userDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.userDialog.setSize(512, 320);
        this.userDialog.setAlwaysOnTop(false);
        this.userDialog.setTitle(myBundle.getString("UserList.window.title.Vet"));
        this.userDialog.setContentPane(ourFrame.getContentPane());
        //Set Icon for the window
        this.userDialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
        // The dialog is centred on the screen: with a 1920x1080 screen and the 512x320 size above,
        // it is placed at (704, 380).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.userDialog.setLocation((screenSize.width - this.userDialog.getWidth()) / 2,
                (screenSize.height - this.userDialog.getHeight()) / 2);

        // Both JDialog constructors used here create modeless dialogs, so this returns at once and
        // the rest of the method runs while the dialog is shown.
        this.userDialog.setVisible(true);
        if (this.userDialog.requestFocusInWindow()) {
            userDialog.toFront();
        } else {
            userDialog.toFront();
        }
        // Of all the window callbacks, only windowClosing acts.
        this.userDialog.addWindowListener(new WindowListener() {

            @Override
            public void windowOpened(WindowEvent we) {
            }

            @Override
            public void windowClosing(WindowEvent we) {
                commandCloseDialog();
            }

            @Override
            public void windowClosed(WindowEvent we) {
            }

            @Override
            public void windowIconified(WindowEvent we) {
            }

            @Override
            public void windowDeiconified(WindowEvent we) {
            }

            @Override
            public void windowActivated(WindowEvent we) {
            }

            @Override
            public void windowDeactivated(WindowEvent we) {
            }
        });

    }

    /**
     * Close the dialog
     */
    private void commandCloseDialog() {

        // Focus is moved off the dialog before it is hidden and disposed.
        this.userDialog.transferFocus();
        this.userDialog.setVisible(false);
        this.userDialog.dispose();
        // Clearing the owner means the next menu launch raises or builds an owner-less dialog
        // instead of comparing against a stale parent.
        this.parentDialog = null;
    }

    /**
     * Delete the selected breed
     *
     * @param ourFrame
     */
    private void commandDeleteBreed(final UserVetListFrame ourFrame) throws ApplicationException {

        // Removes the item chosen in the delete-breed box from the in-memory list, then notifies
        // listeners before anything is stored.
        KeyValueListItem selectedBreed = (KeyValueListItem) ourFrame.deleteBreedComboBox.getSelectedItem();
        this.userBreeds.remove(selectedBreed);
        fireUserVetListenerVetListDataChanged();

        // This count, taken after the removal, is what loadUserValuesFromDB will read. Slots at or
        // above it are not cleared, but a reload never reads them.
        final int breedsSize = this.userBreeds.size();

        try {
            // The count and the remaining indexed "uservetlist.breed.N.*" entries are rewritten,
            // so a reload reads back exactly the breeds left.
            this.propertiesService.setClusterProperty("uservetlist.numbreeds", "" + breedsSize);
            storeUserValues("breed", this.userBreeds);
        } catch (OrmException e) {
            Application.getUtilities().getLogManager().warning("error storing properties.", e);
            JOptionPane.showMessageDialog(ourFrame, this.myBundle.getString("UserList.Unable.to.delete.message.Vet"));
        }

        // Both delete boxes go back to their "---" placeholder after a delete.
        ourFrame.deleteBreedComboBox.setSelectedIndex(0);
        ourFrame.deleteSpeciesComboBox.setSelectedIndex(0);
        this.userDialog.setContentPane(ourFrame.getContentPane());
        this.userDialog.setVisible(true);
    }

    /**
     * Delete the selected species
     *
     * @param ourFrame
     */
    private void commandDeleteSpecies(final UserVetListFrame ourFrame) throws ApplicationException {
        // The selected item's key identifies the species whose breeds are removed along with it.
        KeyValueListItem selectedSpecies = (KeyValueListItem) ourFrame.deleteSpeciesComboBox.getSelectedItem();
        String spKey = selectedSpecies.getKey();

        // The breed items this module returned are the same objects held in userBreeds, so remove
        // finds them. Items from other generators are not in userBreeds and are left alone.
        List<KeyValueListItem> breeds = this.listService.generateList("breed", null);
        for (KeyValueListItem b : breeds) {
            // spKey is on the left, so breeds with a null subtype are compared without error.
            if (spKey.equals(b.getSubType())) {
                this.userBreeds.remove(b);
            }
        }
        this.userSpecies.remove(selectedSpecies);
        fireUserVetListenerVetListDataChanged();

        try {
            // As with breeds, the counts and the remaining indexed entries are rewritten; the
            // species' own breeds were removed above.
            this.propertiesService.setClusterProperty("uservetlist.numspecies", "" + this.userSpecies.size());
            storeUserValues("species", this.userSpecies);
            // The breed count and slots are rewritten after the species ones, because the species'
            // breeds were removed from userBreeds above.
            this.propertiesService.setClusterProperty("uservetlist.numbreeds", "" + this.userBreeds.size());
            storeUserValues("breed", this.userBreeds);
        } catch (OrmException e) {
            Application.getUtilities().getLogManager().warning("error storing properties.", e);
            JOptionPane.showMessageDialog(ourFrame, this.myBundle.getString("UserList.Unable.to.delete.message.Vet"));
        }
        // Both species boxes are refilled so the deleted species disappears from the add-breed and
        // delete choices.
        List<KeyValueListItem> speciesComboList = listService.generateList("species", null);
        ourFrame.speciesComboBox.removeAllItems();
        ourFrame.deleteSpeciesComboBox.removeAllItems();
        ourFrame.speciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));
        ourFrame.deleteSpeciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));
        for (KeyValueListItem s : speciesComboList) {
            ourFrame.speciesComboBox.addItem(s);
            ourFrame.deleteSpeciesComboBox.addItem(s);
        }
        this.userDialog.setContentPane(ourFrame.getContentPane());
        this.userDialog.setVisible(true);

    }

    /**
     * Add a species to the species list
     *
     * @param ourFrame
     */
    private void commandAddSpecies(final UserVetListFrame ourFrame) throws ApplicationException {
        // Surrounding spaces are trimmed, and a blank entry is ignored without a message.
        String value = ourFrame.newSpeciesTextField.getText().trim();
        if (value.length() == 0) {
            return;
        }

        // The index comes from the list size before the add, so the item and its properties share
        // slot i. With 3 species stored, the new key is "NON-DCM-3" unless that key is already in
        // use, in which case the next free number is taken; its fields go under
        // "uservetlist.species.3.*" and numspecies becomes "4".
        final int i = this.userSpecies.size();
        int n = i;
        // The loop skips keys left over from deletions: with species keys "NON-DCM-0" and
        // "NON-DCM-2" (after "NON-DCM-1" was deleted), i is 2, "NON-DCM-2" is in use, so the new
        // key is "NON-DCM-3", stored in slot 2.
        while (keyInUse(this.userSpecies, ROOT_DICOM_CODE_VALUE + n)) {
            n++;
        }
        String usrKey = ROOT_DICOM_CODE_VALUE + n;

        KeyValueListItem kvt = new KeyValueListItem();
        kvt.setKey(usrKey);
        kvt.setValue(value);
        kvt.setType("species");
        kvt.setSubType(null);

        // The item is added before storing so that numspecies counts it: 3 stored species become
        // "4".
        this.userSpecies.add(kvt);

        try {
            this.propertiesService.setClusterProperty("uservetlist.numspecies", "" + this.userSpecies.size());
            this.propertiesService.setClusterProperty("uservetlist.species." + i + ".key", kvt.getKey());
            this.propertiesService.setClusterProperty("uservetlist.species." + i + ".value", kvt.getValue());
            this.propertiesService.setClusterProperty("uservetlist.species." + i + ".type", kvt.getType());
            this.propertiesService.setClusterProperty("uservetlist.species." + i + ".subtype", kvt.getSubType());
        } catch (OrmException e) {
            Application.getUtilities().getLogManager().warning("error storing properties.", e);
            JOptionPane.showMessageDialog(ourFrame, this.myBundle.getString("UserList.Unable.to.save.message.Vet"));
        }
        // The field is cleared even if storing failed; the species then exists only in memory
        // until the next reload.
        ourFrame.newSpeciesTextField.setText("");

        // Both species boxes are refilled so the new species can be chosen at once for a new breed
        // or for deletion.
        List<KeyValueListItem> speciesComboList = listService.generateList("species", null);
        ourFrame.speciesComboBox.removeAllItems();
        ourFrame.deleteSpeciesComboBox.removeAllItems();
        ourFrame.speciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));
        ourFrame.deleteSpeciesComboBox.addItem(new KeyValueListItem("species", null, "---", "---"));
        for (KeyValueListItem s : speciesComboList) {
            ourFrame.speciesComboBox.addItem(s);
            ourFrame.deleteSpeciesComboBox.addItem(s);
        }

        fireUserVetListenerVetListDataChanged();

        this.userDialog.setContentPane(ourFrame.getContentPane());
        this.userDialog.setVisible(true);
    }

    /**
     * Add a breed to the database
     *
     * @param ourFrame
     */
    private void commandAddBreed(final UserVetListFrame ourFrame) throws ApplicationException {
        // The "---" placeholder means no species is chosen, and the user is told to pick one
        // before a breed can be added.
        String speciesKey = ((KeyValueListItem) ourFrame.speciesComboBox.getSelectedItem()).getKey();
        if (speciesKey.equals("---")) {
            JOptionPane.showMessageDialog(null, this.myBundle.getString("UserList.must.select.species.for.breed.Vet"));
            return;
        }
        String value = ourFrame.addBreedTextField.getText().trim();

        // As with species, a blank name after trimming is ignored silently.
        if (value.length() == 0) {
            return;
        }

        // Same scheme as species, with a separate counter. With 2 breeds stored, the new key is
        // "NON-DCM-2", or the next free number, and it is saved under "uservetlist.breed.2.*".
        final int i = this.userBreeds.size();
        int n = i;
        while (keyInUse(this.userBreeds, ROOT_DICOM_CODE_VALUE + n)) {
            n++;
        }
        String usrKey = ROOT_DICOM_CODE_VALUE + n;

        KeyValueListItem kvt = new KeyValueListItem();
        kvt.setValue(value);
        kvt.setKey(usrKey);
        kvt.setType("breed");
        // The subtype ties the breed to its species key, which generateList filters on and
        // commandDeleteSpecies uses to remove a species' breeds.
        kvt.setSubType(speciesKey);

        this.userBreeds.add(kvt);

        // Unlike commandAddSpecies, listeners are notified before the properties are written, so
        // they see the new breed even if storing fails.
        fireUserVetListenerVetListDataChanged();

        try {
            this.propertiesService.setClusterProperty("uservetlist.numbreeds", "" + this.userBreeds.size());
            this.propertiesService.setClusterProperty("uservetlist.breed." + i + ".key", kvt.getKey());
            this.propertiesService.setClusterProperty("uservetlist.breed." + i + ".value", kvt.getValue());
            this.propertiesService.setClusterProperty("uservetlist.breed." + i + ".type", kvt.getType());
            this.propertiesService.setClusterProperty("uservetlist.breed." + i + ".subtype", kvt.getSubType());
        } catch (OrmException e) {
            Application.getUtilities().getLogManager().warning("error storing properties.", e);
            JOptionPane.showMessageDialog(ourFrame, this.myBundle.getString("UserList.Unable.to.save.message.Vet"));
        }
        // The delete-breed box is not refilled here; the new breed appears there the next time a
        // species is chosen in the delete-species box.
        ourFrame.addBreedTextField.setText("");

    }

    /**
     * Tells whether an item of the list already has the given key.
     */
    private boolean keyInUse(List<KeyValueListItem> items, String key) {
        // A linear scan; key is on the left, so items with a null key are compared without error.
        for (KeyValueListItem s : items) {
            if (key.equals(s.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the indexed entries "uservetlist.<kind>.N.*" of every item, N from 0.
     */
    private void storeUserValues(String kind, List<KeyValueListItem> items) throws ApplicationException, OrmException {
        // Writes slots 0 to size-1 in list order, so the in-memory order becomes the stored order;
        // slots at or above the size keep whatever they held.
        for (int i = 0; i < items.size(); i++) {
            KeyValueListItem kvt = items.get(i);
            this.propertiesService.setClusterProperty("uservetlist." + kind + "." + i + ".key", kvt.getKey());
            this.propertiesService.setClusterProperty("uservetlist." + kind + "." + i + ".value", kvt.getValue());
            this.propertiesService.setClusterProperty("uservetlist." + kind + "." + i + ".type", kvt.getType());
            this.propertiesService.setClusterProperty("uservetlist." + kind + "." + i + ".subtype", kvt.getSubType());
        }
    }

    /**
     * Load the values from the database
     */
    private void loadUserValuesFromDB() throws ApplicationException {

        this.bug.logMessage(this, "loadUserValuesFromDB called...");
        // Both lists are cleared first, so a repeated call replaces the values instead of
        // appending duplicates.
        this.userSpecies.clear();
        this.userBreeds.clear();

        try {

            String sNumSPStr = this.propertiesService.getClusterProperty("uservetlist.numspecies");
            int numSPs = 0;
            // A missing count loads no items. A count that is not a number throws
            // NumberFormatException, which the OrmException handler below does not catch.
            if (sNumSPStr != null) {
                numSPs = Integer.parseInt(sNumSPStr);
            }

            this.bug.logMessage(this, "num species = " + numSPs);

            for (int i = 0; i < numSPs; i++) {

                String sKey = this.propertiesService.getClusterProperty("uservetlist.species." + i + ".key");
                String sValue = this.propertiesService.getClusterProperty("uservetlist.species." + i + ".value");
                String sType = this.propertiesService.getClusterProperty("uservetlist.species." + i + ".type");
                String sSubType = this.propertiesService.getClusterProperty("uservetlist.species." + i + ".subtype");

                // The constructor takes type, subtype, key and value in that order, the same order
                // as the "---" placeholders in the dialog.
                this.userSpecies.add(new KeyValueListItem(sType, sSubType, sKey, sValue));
                this.bug.logMessage(this, "kvts: " + sKey + "," + sValue + "," + sType + "," + sSubType);
            }

            String sNumBreedStr = this.propertiesService.getClusterProperty("uservetlist.numbreeds");
            int numBreeds = 0;
            if (sNumBreedStr != null) {
                numBreeds = Integer.parseInt(sNumBreedStr);
            }

            this.bug.logMessage(this, "num breeds = " + numBreeds);

            for (int i = 0; i < numBreeds; i++) {

                String sKey = this.propertiesService.getClusterProperty("uservetlist.breed." + i + ".key");
                String sValue = this.propertiesService.getClusterProperty("uservetlist.breed." + i + ".value");
                String sType = this.propertiesService.getClusterProperty("uservetlist.breed." + i + ".type");
                String sSubType = this.propertiesService.getClusterProperty("uservetlist.breed." + i + ".subtype");

                this.userBreeds.add(new KeyValueListItem(sType, sSubType, sKey, sValue));
                this.bug.logMessage(this, "kvts: " + sKey + "," + sValue + "," + sType + "," + sSubType);
            }

        } catch (OrmException e) {
            // On a storage error, the lists keep whatever items were read before the failure.
            Application.getUtilities().getLogManager().warning("Unable to load user species or breed lists: " + e.getMessage(), e);
        }
    }

    @Override
    public void clusterPropertiesAvailable() throws ApplicationException {
        // Loading happens only in the vet format, so in other formats both lists stay empty.
        if (this.formatService.isVetFormat()) {
            loadUserValuesFromDB();
        }
    }

    /**
     * Add a listener for changes to the species or breed list
     *
     * @param upl
     */
    @Override
    public synchronized void addUserVetListener(final UserVetListener upl) {
        // The listener list is created lazily. The same listener added twice is notified twice.
        if (this.userVetListener == null) {
            this.userVetListener = new ArrayList<UserVetListener>();
        }
        this.userVetListener.add(upl);
    }

    /**
     * Remove a listener for changes to the species or breed list
     *
     * @param upl
     */
    @Override
    public synchronized void removeUserVetListener(final UserVetListener upl) {

        if (this.userVetListener == null) {
            this.userVetListener = new ArrayList<UserVetListener>();
        }
        // ArrayList.remove drops only the first matching entry; a listener that was never added
        // has no effect.
        this.userVetListener.remove(upl);
    }

    /**
     * Fire the change to the species or breed list
     */
    private void fireUserVetListenerVetListDataChanged() throws ApplicationException {
        ArrayList<UserVetListener> iList;
        // The list is copied under the lock and the listeners are called outside it, so a listener
        // can add or remove listeners during notification without disturbing this loop.
        synchronized (this) {
            if (this.userVetListener == null) {
                return;
            }
            iList = (ArrayList<UserVetListener>) this.userVetListener.clone();
        }
        for (int i = 0; i < iList.size(); i++) {
            // Listeners run on the caller's thread; for the dialog commands this is the Swing
            // event thread, and an ApplicationException from a listener propagates to the command,
            // which requests shutdown.
            iList.get(i).vetListDataChanged();
        }
    }

    /**
     * Patient and study events are accepted but ignored.
     */
    @Override
    public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study) throws ApplicationException {
    }

    @Override
    public void studyUpdatedEvent(StudyEntity study) throws ApplicationException {
    }

    @Override
    public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {
    }

    @Override
    public void studyCreatedEvent(StudyEntity study) throws ApplicationException {
    }

    /**
     * Display the species and breed dialog 
     * 
     * @param pd
     * @throws ApplicationException 
     */
    @Override
    public void launchSpeciesBreedForm(final JDialog pd) throws ApplicationException {

        // The parent is stored before the dialog is built, so the new dialog is owned by pd, and
        // an open dialog with another owner is disposed and rebuilt.
        this.parentDialog = pd;
        displayAddDialog();
    }
}
