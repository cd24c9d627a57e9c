package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Patient GUI module. It builds the patient preference page (font size, auto-increment, default
 * search and, in vet format, default species and breed) and keeps those settings in
 * PropertiesService.
 */
public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener,
	PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener {

	/**
	 * Read from properties and written back unchanged; the dialog does not edit it.
	 */
	private int largeDatabase;

	private DebuggerService bug;
	private FormatService formatService;

	private ResourceBundle myBundle = null;

	private PreferenceService preferenceService = null;
	private GuiParameterService parameterService = null;

	private PatientEditPanel updatePanel = null;

	private IconGeneratorService iconService;

	private GuiParameterSlider fontSizeSlider;
	private GuiParameterDropDown breedDropDown;
	private GuiParameterDropDown speciesDropDown;
	private GuiParameterBoolean autoincrementCheckbox;
	private GuiParameterString autoIncrementString;
	private GuiParameterDropDown defaultSearchDropDown;
	/**
	 * Must match one of the keys added to defaultSearchDropDown: recent, all or month.
	 */
	private String defaultSearchString = "recent";

	// Properties
	private int fontSize;
	private boolean autoIncrementing = false;
	private int autoIncNumber;
	private String defaultSpeciesSelected;
	private String defaultBreedSelected;
	private String speciesKey = null;

	private ListService listService;

	private PropertiesService propertiesService;

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {

		PreferenceSet preferenceSet = preferenceService.createPreferenceSet();

		// Configure
		preferenceSet.setName(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setIconLabel(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setTitle(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setSubSet(false);
		preferenceSet.setPath("");
		preferenceSet.setWeight(10);
		preferenceSet.setToolTipText(myBundle.getString("Patient.Gui.setting.tooltip"));
		preferenceSet.setIcon(iconService.getIcon("admin_64.png"));

		// Configure
		fontSizeSlider = (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
				myBundle.getString("Patient.Settings.Font.Size.Title"), "Set the Font Size", 0, false);
		fontSizeSlider.setLabelType(3);
		fontSizeSlider.setMinValue(1);
		fontSizeSlider.setMaxValue(10);
		fontSizeSlider.setIncrementCount(9);
		fontSizeSlider.setTickCount(10);
		fontSizeSlider.setLabelCount(10);
		fontSizeSlider.setInitialValue(fontSize);
		fontSizeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			// This listener keeps its own copy of the slider value, starting from fontSize when
			// the dialog opens; commitPreferenceDialog reads the slider itself, not this copy.
			int value = fontSize;

			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				if (!adjusting) { // Only interested in when slider stops moving
					preferenceService.getInvoker().invoke(new Command() {
						int old;

						public void execute() throws ApplicationException {
							old = value;
							value = (((GuiParameterSlider) data).getValue()).intValue();
							prefChanged = true;
						}

						public boolean canUndo() {
							return true;
						}

						// Swaps old and value instead of just restoring old, so that the same swap
						// can also serve as redo.
						public void undo() throws ApplicationException {
							int old1 = old;
							old = value;
							value = old1;
							((GuiParameterSlider) data).setValue(value, false, false);
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							// Redo reuses undo because the swap is its own inverse: with old=2 and
							// value=5, undo leaves value=2 and old=5, and the next redo restores
							// value=5 and old=2.
							undo();
						}

						public String getName() {
							return myBundle.getString("Patient.Gui.settting.set.fontSize");
						}
					});
				}
			}

		});

		autoincrementCheckbox = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("Patient.Settings.Auto.Increment.Title"), myBundle
						.getString("Patient.Settings.Auto.Increment.Tooltip"), 0, false);
		autoincrementCheckbox.setInitialValue(autoIncrementing);
		autoincrementCheckbox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			boolean value;

			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				if (!adjusting) {
					preferenceService.getInvoker().invoke(new Command() {
						boolean old;

						public void execute() throws ApplicationException {
							old = value;
							value = ((GuiParameterBoolean) data).getValue();
							// autoIncrementString is created after this listener is attached; the
							// field is read only when the command runs, by which time it is set.
							autoIncrementString.setEnabled(value);
							prefChanged = true;
						}

						public boolean canUndo() {
							return true;
						}

						public void undo() throws ApplicationException {
							boolean old1 = old;
							old = value;
							value = old1;
							((GuiParameterBoolean) data).setValue(value, false, false);
							autoIncrementString.setEnabled(value);
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							undo();
						}

						public String getName() {
							return myBundle.getString("Patient.Settings.Auto.Increment.Tooltip");
						}
					});
				}
			}

		});
		preferenceSet.add(autoincrementCheckbox);

		autoIncrementString = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
				myBundle.getString("Patient.Settings.Auto.Increment.Number.Title"), myBundle
						.getString("Patient.Settings.Auto.Increment.Number.Tooltip"), 0, false);
		autoIncrementString.setInitialValue("" + autoIncNumber);
		autoIncrementString.setEnabled(autoIncrementing);
		preferenceSet.add(autoIncrementString);

		defaultSearchDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
				myBundle.getString("Patient.default.search"), myBundle.getString("Patient.default.search"), 0, false);

		defaultSearchDropDown.add("recent", myBundle.getString("Patient.Gui.Quick.Search.Button.Recent"));
		defaultSearchDropDown.add("all", myBundle.getString("Patient.Gui.Quick.Search.Button.ALL"));
		defaultSearchDropDown.add("month", myBundle.getString("Patient.Gui.Quick.Search.Button.month"));

		defaultSearchDropDown.setInitialValue(defaultSearchString);
		defaultSearchDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				// Not routed through the invoker, so this change has no undo entry and does not
				// set prefChanged. It is written only when setProperties runs.
				defaultSearchString = defaultSearchDropDown.getValue();
			}

		});
		preferenceSet.add(defaultSearchDropDown);

		// Default species and breed settings exist only in vet format.
		if (formatService.isVetFormat()) {

			speciesDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Patient.Gui.default.Species.Title.Vet"), myBundle
							.getString("Patient.Gui.default.Species.Tooltip.Vet"), 1, false);
			List<KeyValueListItem> speciesList = listService.generateList("species", null);
			Collections.sort(speciesList);

			// The blank-key entry stands for no default species and comes before the sorted list.
			speciesDropDown.add("", "---");
			for (KeyValueListItem spiecesItem : speciesList) {
				speciesDropDown.add(spiecesItem.getKey(), spiecesItem.getValue());
			}

			if (defaultSpeciesSelected != null) {
				speciesDropDown.setInitialValue(defaultSpeciesSelected);
			}

			speciesDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {

				public void dataChanged(final GuiParameterData data, final boolean adjusting)
						throws ApplicationException {
					if (!adjusting) {
						preferenceService.getInvoker().invoke(new Command() {
							String old, oldKey;

							public void execute() throws ApplicationException {
								old = defaultSpeciesSelected;
								defaultSpeciesSelected = ((GuiParameterDropDown) data).getValue();
								prefChanged = true;

								List<KeyValueListItem> species = listService.generateList("species", null);
								Collections.sort(species);
								// A blank-key item is appended so that the "---" entry, whose key
								// is "", also finds a match. If the selection matches no item,
								// speciesKey keeps its previous value.
								species.add(new KeyValueListItem("species", "", "", ""));

								for (KeyValueListItem spiecesItem : species) {
									if (spiecesItem.getKey().equalsIgnoreCase(defaultSpeciesSelected)) {
										speciesKey = spiecesItem.getKey();
									}
								}

								// breedDropDown is assigned further down, but this runs only when
								// the species changes, after the field is set.
								breedDropDown.removeAll();

								List<KeyValueListItem> breedList = listService.generateList("breed", speciesKey);
								Collections.sort(breedList);

								breedDropDown.add("---", "---");
								for (KeyValueListItem breedItem : breedList) {
									breedDropDown.add(breedItem.getKey(), breedItem.getValue());
								}

								breedDropDown.setInitialValue("---");

								breedDropDown.UpdateList();

							}

							// Species changes rebuild the breed list and cannot be undone.
							public boolean canUndo() {
								return false;
							}

							public void undo() throws ApplicationException {

							}

							public boolean canRedo() {
								return false;
							}

							public void redo() throws ApplicationException {
							}

							public String getName() {
								return myBundle.getString("Patient.Gui.default.Species.Title.Vet");
							}
						});
					}
				}

			});

			preferenceSet.add(speciesDropDown);

			breedDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Patient.Gui.default.Breed.Title.Vet"), myBundle
							.getString("Patient.Gui.default.Breed.Tooltip.Vet"), 2, false);
			// speciesKey is set only by the species listener, so on the first opening it is still
			// null here.
			List<KeyValueListItem> breedList = listService.generateList("breed", speciesKey);
			Collections.sort(breedList);
			breedDropDown.add("", "---");
			for (KeyValueListItem breedItem : breedList) {
				breedDropDown.add(breedItem.getKey(), breedItem.getValue());
			}

			if (defaultBreedSelected != null) {
				breedDropDown.setInitialValue(defaultBreedSelected);
			}

			breedDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {

				public void dataChanged(final GuiParameterData data, final boolean adjusting)
						throws ApplicationException {
					if (!adjusting) {
						preferenceService.getInvoker().invoke(new Command() {
							String old;

							public void execute() throws ApplicationException {
								old = defaultSpeciesSelected;
								defaultBreedSelected = ((GuiParameterDropDown) data).getValue();
								prefChanged = true;
							}

							public boolean canUndo() {
								return false;
							}

							public void undo() throws ApplicationException {

							}

							public boolean canRedo() {
								return false;
							}

							public void redo() throws ApplicationException {
							}

							public String getName() {
								return myBundle.getString("Patient.Gui.default.Breed.Title.Vet");
							}
						});
					}
				}

			});
			preferenceSet.add(breedDropDown);
		}

		List<PreferenceSet> list = Arrays.asList(preferenceSet);
		return list;
	}

	/**
	 * Set by the preference commands and cleared when the dialog is committed.
	 */
	private boolean prefChanged = false;

	@Override
	public void commitPreferenceDialog() throws ApplicationException {

		// Font size and auto-increment are read from the widgets only when some command set
		// prefChanged. Species and breed were already stored by their commands.
		if (prefChanged) {
			prefChanged = false;
			fontSize = fontSizeSlider.getValue().intValue();
			autoIncrementing = autoincrementCheckbox.getValue();
			setProperties();
			// Deferred to the event thread so the message appears after the commit has returned.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(Application.getJFrame(), myBundle
							.getString("Patient.Gui.setting.alert.message"));
				}
			});
		}

		// The number is parsed after setProperties has run, so the value written there is the one
		// held before this commit.
		try {
			autoIncNumber = Integer.parseInt(autoIncrementString.getValue());
		}
		catch (NumberFormatException e) {
			// A non-numeric entry falls back to 101, while getProperties uses 100 when the
			// property is absent.
			autoIncNumber = 101;
		}

		// Dropped after commit or close; a new slider is built each time the dialog opens.
		fontSizeSlider = null;
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
		fontSizeSlider = null;
	}

	/**
	 * Reloads every setting whenever the cluster properties become available.
	 */
	public void clusterPropertiesAvailable() throws ApplicationException {
		getProperties();

	}

	private void setProperties() throws ApplicationException {
		propertiesService.setProperty(this, "patient.fontSize", Integer.toString(fontSize));
		propertiesService.setProperty(this, "patient.auto.increment", autoIncrementing ? "true" : "false");
		propertiesService.setProperty(this, "patient.auto.increment.number", Integer.toString(autoIncNumber));

		// Species and breed are written only when set, so a null here leaves any stored value
		// untouched.
		if (defaultSpeciesSelected != null) {
			propertiesService.setProperty(this, "new.patient.default.species", defaultSpeciesSelected);
		}

		if (defaultBreedSelected != null) {
			propertiesService.setProperty(this, "new.patient.default.breed", defaultBreedSelected);
		}

		propertiesService.setProperty(this, "patient.large.database.size", Integer.toString(largeDatabase));
		propertiesService.setProperty(this, "default.search", defaultSearchString);
	}

	/**
	 * Absent properties get defaults: font size 2, auto-increment number 100, large database size
	 * 2000. A stored value that is not a number throws NumberFormatException out of this method.
	 */
	private void getProperties() throws ApplicationException {
		String value = propertiesService.getProperty(this, "patient.fontSize");
		if (value != null) {
			fontSize = Integer.parseInt(value);
		}
		else {
			fontSize = 2;
		}

		String value2 = propertiesService.getProperty(this, "patient.auto.increment");
		String value3 = propertiesService.getProperty(this, "patient.auto.increment.number");

		// An absent value, or one other than true or false, leaves autoIncrementing unchanged.
		if (value2 != null) {
			if (value2.equalsIgnoreCase("true")) {
				autoIncrementing = true;
			}
			else if (value2.equalsIgnoreCase("false")) {
				autoIncrementing = false;
			}
		}

		if (value3 != null) {
			autoIncNumber = Integer.parseInt(value3);
		}
		else {
			autoIncNumber = 100;
		}

		defaultSpeciesSelected = propertiesService.getProperty(this, "new.patient.default.species");
		defaultBreedSelected = propertiesService.getProperty(this, "new.patient.default.breed");

		String value4 = propertiesService.getProperty(this, "patient.large.database.size");
		if (value4 != null) {
			largeDatabase = Integer.parseInt(value4);
		}
		else {
			largeDatabase = 2000;
		}
		
		defaultSearchString = propertiesService.getProperty(this, "default.search", "recent");
	}

	public void launchSpeciesBreedForm(JDialog parentDialog) throws ApplicationException {
	}

	private boolean updateSpeciesComboBoxFlag = false;

	private void updateSpeciesComboBox() {
		if (updatePanel == null) {
			return;
		}
		// The flag is true only while both combo boxes are being rebuilt.
		updateSpeciesComboBoxFlag = true;
		updatePanel.patientSpeciesComboBox.removeAllItems();
		List<KeyValueListItem> speciesList = null;
		try {
			speciesList = listService.generateList("species", null);
			bug.logMessage(this, "SpeciesList size:" + speciesList.size());
		}
		catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(e);
		}

		Collections.sort(speciesList);
		// The "none" entry is added first, ahead of the sorted species.
		updatePanel.patientSpeciesComboBox.addItem(new KeyValueListItem("species", null, "", myBundle
				.getString("Patient.Gui.None")));

		for (KeyValueListItem species : speciesList) {
			updatePanel.patientSpeciesComboBox.addItem(species);
		}

		updatePanel.patientBreedComboBox.removeAllItems();

		// set breed list according to the selected species
		String speciesString = ((KeyValueListItem) updatePanel.patientSpeciesComboBox.getSelectedItem()).getKey();
		// An empty key means no species, so the breed list is requested with null.
		if (speciesString != null && speciesString.length() == 0) {
			speciesString = null;
		}

		List<KeyValueListItem> breedList;
		try {
			breedList = listService.generateList("breed", speciesString);
			Collections.sort(breedList);

			updatePanel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle
					.getString("Patient.Gui.Other")));
			for (KeyValueListItem breed : breedList) {
				updatePanel.patientBreedComboBox.addItem(breed);
			}

		}
		catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(e);
		}

		updateSpeciesComboBoxFlag = false;

	}

}
