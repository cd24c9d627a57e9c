/*
 * Builds a Swing panel for X-ray exposure settings, keeps its numeric fields consistent and
 * checked, clears it when the selected patient changes, and copies its values into a MediaItem's
 * metadata. initialize must run first, since it looks up the services, loads the text bundle and
 * registers this object as a patient listener. getExposurePanel then creates the panel once, and
 * every later method works on that single instance. Dropdown choices are turned into stored values
 * by their position, not their text, so the order of entries in loadList is a contract with the
 * index switches in setMetaDataKeys. resetExposureValues and addProjectionValues do nothing before
 * the panel exists, while setMetaDataKeys throws.
 */
package com.renreria.lisa.modules.drivers.xray;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dcm4che2.iod.value.ImageLaterality;
import org.dcm4che2.iod.value.PatientOrientation;

/**
 * Acts both as the exposure service and as a patient listener; the registration in initialize is
 * what lets patient changes reach the panel.
 */
public class XRayExposureModule extends Module implements XRayExposureService, PatientListener {

	private DebuggerService			bug;
	private GuiService				guiService;
	private FormatService			formatService;
	private PatientService			patientService;
	/**
	 * Set by initialize; every label, list entry and error message below reads from it, so
	 * getExposurePanel fails if initialize has not run.
	 */
	private ResourceBundle			myBundle				= null;
	/**
	 * The order loadList adds entries is the index order setMetaDataKeys maps to ImageLaterality
	 * values: 0 unpaired, 1 both, 2 left, 3 right.
	 */
	private List<String>			imageLateralityList		= new ArrayList<String>();
	/**
	 * Twenty-four entries whose positions 0 to 23 map, in the same order, to the
	 * PatientOrientation pairs in setMetaDataKeys.
	 */
	private List<String>			patientOrientationList	= new ArrayList<String>();
	/**
	 * Entry 0 is the "---" placeholder; positions 1 and 2 are written as R and L under
	 * both.laterality.
	 */
	private List<String>			lateralityList			= new ArrayList<String>();
	private ListService				listService;
	/**
	 * Created once by getExposurePanel. Null means the panel was never requested, which the reset
	 * and projection methods treat as nothing to do and setMetaDataKeys treats as an error.
	 */
	private ExposurePanel			ourPanel				= null;
	/**
	 * Id of the last patient seen by patientChangeEvent, used to tell a new patient from a
	 * repeated event for the same one.
	 */
	private Long					previousPatient			= null;

	@Override
	public List<String> moduleDependencies() {
		// initialize fetches each of these names from the module manager.
		return Arrays.asList("debugger", "gui", "patient", "i18n", "list", "format");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		// initialize references
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		// Each lookup is cast to its service interface, so a module registered under one of these
		// names with another type fails here with ClassCastException.
		this.bug = (DebuggerService)moduleManager.getModule("debugger");
		this.guiService = (GuiService)moduleManager.getModule("gui");
		this.patientService = (PatientService)moduleManager.getModule("patient");
		this.listService = (ListService)moduleManager.getModule("list");
		this.formatService = (FormatService)moduleManager.getModule("format");
		I18NService i18nService = (I18NService)moduleManager.getModule("i18n");

		// register all bundles for this module
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.xray.xrayText");
		// The bundle is fetched once and kept for all later text lookups in this module.
		this.myBundle = i18nService.getBundle("com.renreria.lisa.modules.drivers.xray.xrayText");

		// After this, patientChangeEvent can arrive before getExposurePanel has been called;
		// resetExposureValues then returns early because ourPanel is null.
		this.patientService.addPatientListener(this);

	}

	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public JPanel getExposurePanel() throws ApplicationException {
		// Built only on the first call. Later calls return the same panel, so listeners and combo
		// items are never added twice.
		if (this.ourPanel == null) {
			this.ourPanel = new ExposurePanel();

			// load dropdown values
			this.imageLateralityList.clear();
			loadList();

			// Body part entries come from the list service under the "bodypart" name; their keys
			// are what setMetaDataKeys writes in vet format.
			List<KeyValueListItem> bodyPartList = this.listService.generateList("bodypart", null);

			// label strings
			this.ourPanel.topLabel.setText(this.myBundle.getString("xray.top.label"));
			this.ourPanel.voltsLabel.setText(this.myBundle.getString("xray.volts.label"));
			this.ourPanel.exposureLabel.setText(this.myBundle.getString("xray.exposure.label"));
			this.ourPanel.timeLabel.setText(this.myBundle.getString("xray.time.label"));
			this.ourPanel.masExposureLabel.setText(this.myBundle.getString("xray.mas.exposure.label"));
			this.ourPanel.sidLabel.setText(this.myBundle.getString("xray.SID.Label"));
			this.ourPanel.imageLateralityLabel.setText(this.myBundle.getString("xray.image.laterality.label"));
			this.ourPanel.patientOrientationLabel.setText(this.myBundle.getString("xray.patient.orientation.label"));
			this.ourPanel.lateralityLabel.setText(this.myBundle.getString("xray.laterality.label"));
			// The laterality label and box stay hidden until "both" (index 1) is chosen in the
			// image laterality box.
			this.ourPanel.lateralityLabel.setVisible(false);
			this.ourPanel.lateralityComboBox.setVisible(false);
			this.ourPanel.projectionLabel.setText(this.myBundle.getString("xray.projection.label"));
			// Projection starts disabled; addProjectionValues enables it only for vet use.
			this.ourPanel.projectionTextField.setEnabled(false);
			this.ourPanel.bodyPartLabel.setText(this.myBundle.getString("xray.bodypart.label"));

			// Disabling the body part box here also makes resetExposureValues skip resetting its
			// selection.
			if (this.formatService.isDentalFormat()) {
				// Dental hides body part, patient orientation and projection.
				this.ourPanel.bodyPartLabel.setVisible(false);
				this.ourPanel.bodyPartComboBox.setVisible(false);
				this.ourPanel.bodyPartComboBox.setEnabled(false);
				this.ourPanel.patientOrientationLabel.setVisible(false);
				this.ourPanel.patientOrientationComboBox.setVisible(false);
				this.ourPanel.patientOrientationComboBox.setEnabled(false);
				this.ourPanel.projectionLabel.setVisible(false);
				this.ourPanel.projectionTextField.setVisible(false);
				this.ourPanel.projectionTextField.setEnabled(false);
			}

			// set listeners
			this.ourPanel.imageLateralityComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Index 1 is the "both" entry from loadList; any other choice hides the extra
					// left/right selector again.
					if (XRayExposureModule.this.ourPanel.imageLateralityComboBox.getSelectedIndex() == 1) {
						XRayExposureModule.this.ourPanel.lateralityComboBox.setVisible(true);
						XRayExposureModule.this.ourPanel.lateralityLabel.setVisible(true);
						XRayExposureModule.this.lateralityList.clear();
						XRayExposureModule.this.lateralityList.add("---");
						XRayExposureModule.this.lateralityList.add(XRayExposureModule.this.myBundle.getString("xray.laterality.right"));
						XRayExposureModule.this.lateralityList.add(XRayExposureModule.this.myBundle.getString("xray.laterality.left"));
					} else {
						XRayExposureModule.this.ourPanel.lateralityComboBox.setVisible(false);
						XRayExposureModule.this.ourPanel.lateralityLabel.setVisible(false);
					}
				}
			});
			this.ourPanel.exposureTextField.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Recomputes mAs as mA times seconds after each key release, for example 100
					// and 0.5 give "50.0". If either field is empty or not a number, parseDouble
					// throws and the mAs field is cleared.
					try {
						double exp = Double.parseDouble(XRayExposureModule.this.ourPanel.exposureTextField.getText());
						double time = Double.parseDouble(XRayExposureModule.this.ourPanel.timeTextField.getText());
						XRayExposureModule.this.ourPanel.masExposureTextField.setText("" + (exp * time));
					} catch (NumberFormatException nfe) {
						XRayExposureModule.this.ourPanel.masExposureTextField.setText("");
					}
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});
			this.ourPanel.timeTextField.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Same calculation as on the mA field, so editing either factor keeps mAs in
					// step.
					try {
						double exp = Double.parseDouble(XRayExposureModule.this.ourPanel.exposureTextField.getText());
						double time = Double.parseDouble(XRayExposureModule.this.ourPanel.timeTextField.getText());
						XRayExposureModule.this.ourPanel.masExposureTextField.setText("" + (exp * time));
					} catch (NumberFormatException nfe) {
						XRayExposureModule.this.ourPanel.masExposureTextField.setText("");
					}
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});
			this.ourPanel.masExposureTextField.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Typing an mAs value directly clears mA and time, so the panel never shows an
					// mAs that disagrees with the two factors.
					XRayExposureModule.this.ourPanel.exposureTextField.setText("");
					XRayExposureModule.this.ourPanel.timeTextField.setText("");
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});

			// load combo-box values
			for (int i = 0; i < this.imageLateralityList.size(); i++) {
				this.ourPanel.imageLateralityComboBox.addItem(this.imageLateralityList.get(i));
			}

			for (int i = 0; i < this.patientOrientationList.size(); i++) {
				this.ourPanel.patientOrientationComboBox.addItem(this.patientOrientationList.get(i));
			}

			for (int i = 0; i < this.lateralityList.size(); i++) {
				this.ourPanel.lateralityComboBox.addItem(this.lateralityList.get(i));
			}

			// The combo holds the KeyValueListItem objects themselves, which setMetaDataKeys casts
			// back to read the key.
			for (KeyValueListItem item : bodyPartList) {
				this.ourPanel.bodyPartComboBox.addItem(item);
			}

			this.ourPanel.voltsTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					// Selecting all text on focus lets a newly typed value replace the old one.
					XRayExposureModule.this.ourPanel.voltsTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
				}
			});
			this.ourPanel.projectionTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					XRayExposureModule.this.ourPanel.projectionTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
				}
			});
			this.ourPanel.exposureTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					XRayExposureModule.this.ourPanel.exposureTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Blank text is accepted. Otherwise text that parseDouble rejects, such as
					// "12a", shows an error dialog and is cleared.
					if (!XRayExposureModule.this.ourPanel.exposureTextField.getText().trim().isEmpty()) {
						try {
							// Only whether parsing succeeds matters; the boxed value is discarded.
							Double.valueOf(Double.parseDouble(XRayExposureModule.this.ourPanel.exposureTextField.getText().trim()));
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(Application.getInstance(), XRayExposureModule.this.myBundle.getString("xray.format.error.message.exposure.field"),
								XRayExposureModule.this.myBundle.getString("xray.format.error.title"), JOptionPane.ERROR_MESSAGE);
							XRayExposureModule.this.ourPanel.exposureTextField.setText("");
						}
					}
				}
			});
			this.ourPanel.timeTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					XRayExposureModule.this.ourPanel.timeTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Same check as the mA field, with the time-field message.
					if (!XRayExposureModule.this.ourPanel.timeTextField.getText().trim().isEmpty()) {
						try {
							Double.valueOf(Double.parseDouble(XRayExposureModule.this.ourPanel.timeTextField.getText().trim()));
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(Application.getInstance(), XRayExposureModule.this.myBundle.getString("xray.format.error.message.time.field"),
								XRayExposureModule.this.myBundle.getString("xray.format.error.title"), JOptionPane.ERROR_MESSAGE);
							XRayExposureModule.this.ourPanel.timeTextField.setText("");
						}
					}
				}
			});
			this.ourPanel.masExposureTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					XRayExposureModule.this.ourPanel.masExposureTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Same check for mAs, so a directly typed mAs is kept only if it parses.
					if (!XRayExposureModule.this.ourPanel.masExposureTextField.getText().trim().isEmpty()) {
						try {
							Double.valueOf(Double.parseDouble(XRayExposureModule.this.ourPanel.masExposureTextField.getText().trim()));
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(Application.getInstance(), XRayExposureModule.this.myBundle.getString("xray.format.error.message.mas.exposoure.field"),
								XRayExposureModule.this.myBundle.getString("xray.format.error.title"), JOptionPane.ERROR_MESSAGE);
							XRayExposureModule.this.ourPanel.masExposureTextField.setText("");
						}
					}
				}
			});
			this.ourPanel.sidTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					XRayExposureModule.this.ourPanel.sidTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
				}
			});

			// set panel title
			this.ourPanel.setBorder(BorderFactory.createTitledBorder(this.myBundle.getString("xray.border.title")));
		}

		return this.ourPanel;
	}

	/**
	 * Fills the three dropdown source lists from the bundle. Positions matter because later code
	 * maps indices, not text, to stored values.
	 */
	private void loadList() {

		// Image Laterality List
		this.imageLateralityList.add(this.myBundle.getString("xray.image.laterality.list.unpaired"));
		this.imageLateralityList.add(this.myBundle.getString("xray.image.laterality.list.both"));
		this.imageLateralityList.add(this.myBundle.getString("xray.image.laterality.list.left"));
		this.imageLateralityList.add(this.myBundle.getString("xray.image.laterality.list.right"));

		// Patient Orientation List
		this.patientOrientationList.clear();
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.anterior.front"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.anterior.head"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.anterior.left"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.anterior.right"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.front.anterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.front.left"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.front.posterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.front.right"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.head.anterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.head.left"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.head.posterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.head.right"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.left.anterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.left.front"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.left.head"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.left.posterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.posterior.front"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.posterior.head"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.posterior.left"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.posterior.right"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.right.anterior"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.right.front"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.right.head"));
		this.patientOrientationList.add(this.myBundle.getString("xray.patient.orientation.list.right.posterior"));

		// Laterality list
		this.lateralityList.clear();
		// "---" is a literal rather than a bundle string and stands for no side chosen.
		this.lateralityList.add("---");
		this.lateralityList.add(this.myBundle.getString("xray.laterality.right"));
		this.lateralityList.add(this.myBundle.getString("xray.laterality.left"));

	}

	@Override
	public void resetExposureValues() throws ApplicationException {
		if (this.ourPanel == null) {
			// if this is null then the panel has not been opened yet, so there
			// are no exposure values to reset.
			return;
		}
		this.ourPanel.voltsTextField.setText("");
		this.ourPanel.exposureTextField.setText("");
		this.ourPanel.timeTextField.setText("");
		this.ourPanel.masExposureTextField.setText("");
		this.ourPanel.sidTextField.setText("");
		this.ourPanel.projectionTextField.setText("");
		// Index 0 is the first entry loadList adds: unpaired for image laterality and the first
		// orientation pair.
		this.ourPanel.imageLateralityComboBox.setSelectedIndex(0);
		this.ourPanel.patientOrientationComboBox.setSelectedIndex(0);
		// Index 0 is "---", so both.laterality stays unwritten until a side is picked again.
		this.ourPanel.lateralityComboBox.setSelectedIndex(0);
		if (this.ourPanel.bodyPartComboBox.isEnabled()) {
			// Disabled in dental format.
			this.ourPanel.bodyPartComboBox.setSelectedIndex(0);
		}
	}

	@Override
	public void addProjectionValues(boolean isVet) throws ApplicationException {
		if (this.ourPanel == null) {
			// if this is null then the panel has not been opened yet, so there
			// are no projection values to reset.
			return;
		}

		// Either way the old projection text is dropped; only vet use leaves the field editable.
		if (isVet) {
			this.ourPanel.projectionTextField.setText("");
			this.ourPanel.projectionTextField.setEnabled(true);
		} else {
			this.ourPanel.projectionTextField.setText("");
			this.ourPanel.projectionTextField.setEnabled(false);
		}
	}

	@Override
	public void setMetaDataKeys(MediaItem mediaItem) throws ApplicationException {
		// Fails fast: a null item or a panel never built both raise ApplicationException before
		// any metadata is written.
		if (mediaItem == null) {
			throw new ApplicationException("Error 80: parameter is null!");
		}

		if (this.ourPanel == null) {
			throw new ApplicationException("Error 80: Can not call setMetaDataKeys, exposure panel is not visible.");
		}
		String[] orientationPair = null;
		// Volts, SID and projection are copied as typed, with no numeric check and even when
		// empty.
		mediaItem.setMetaDataValue("image.technique.kv", this.ourPanel.voltsTextField.getText());
		mediaItem.setMetaDataValue("image.technique.sid", this.ourPanel.sidTextField.getText());
		mediaItem.setMetaDataValue("image.projection", this.ourPanel.projectionTextField.getText());

		// ensure mA value is a valid number and set metadata value if valid
		if (!this.ourPanel.exposureTextField.getText().trim().isEmpty()) {
			try {
				Double.valueOf(Double.parseDouble(this.ourPanel.exposureTextField.getText().trim()));
				mediaItem.setMetaDataValue("image.technique.ma", this.ourPanel.exposureTextField.getText());
			} catch (NumberFormatException nfe) {
				this.ourPanel.exposureTextField.setText("");
				mediaItem.setMetaDataValue("image.technique.ma", "");
			}
		}

		// ensure time value is a valid number and set metadata value if valid
		if (!this.ourPanel.timeTextField.getText().trim().isEmpty()) {
			try {
				Double.valueOf(Double.parseDouble(this.ourPanel.timeTextField.getText().trim()));
				mediaItem.setMetaDataValue("image.technique.s", this.ourPanel.timeTextField.getText());
			} catch (NumberFormatException nfe) {
				this.ourPanel.timeTextField.setText("");
				mediaItem.setMetaDataValue("image.technique.s", "");
			}
		}

		// ensure mAs value is a valid number and set metadata value if valid
		if (!this.ourPanel.masExposureTextField.getText().trim().isEmpty()) {
			try {
				Double.valueOf(Double.parseDouble(this.ourPanel.masExposureTextField.getText().trim()));
				mediaItem.setMetaDataValue("image.technique.mas", this.ourPanel.masExposureTextField.getText());
			} catch (NumberFormatException nfe) {
				this.ourPanel.masExposureTextField.setText("");
				mediaItem.setMetaDataValue("image.technique.mas", "");
			}
		}

		// Derives SI values: mA / 1000 gives amps and seconds * 1000 gives milliseconds. For
		// example, 100 mA and 0.5 s store 0.1, 500.0, and amps times seconds 0.05.
		try {
			// Save mA value in amps.
			if (this.ourPanel.exposureTextField.getText().trim().length() != 0) {
				Double amps = Double.parseDouble(this.ourPanel.exposureTextField.getText()) / 1000;
				mediaItem.setMetaDataValue("image.technique.amps", "" + amps);
			}

			// Save time value in milliseconds.
			if (this.ourPanel.timeTextField.getText().trim().length() != 0) {
				Double millies = Double.parseDouble(this.ourPanel.timeTextField.getText()) * 1000;
				mediaItem.setMetaDataValue("image.technique.ms", "" + millies);
			}

			// Save amps times seconds value.
			if ((this.ourPanel.exposureTextField.getText().trim().length() != 0) && (this.ourPanel.timeTextField.getText().trim().length() != 0)) {
				Double ampSeconds = (Double.parseDouble(this.ourPanel.exposureTextField.getText()) / 1000) * Double.parseDouble(this.ourPanel.timeTextField.getText());
				mediaItem.setMetaDataValue("image.technique.ampspersec", "" + ampSeconds);
			}
		} catch (NumberFormatException nfe) {
			mediaItem.setMetaDataValue("image.technique.amps", "");
			mediaItem.setMetaDataValue("image.technique.ms", "");
			mediaItem.setMetaDataValue("image.technique.ampspersec", "");
		}

		// set image laterality
		switch (this.ourPanel.imageLateralityComboBox.getSelectedIndex()) {
		case 0: {
			mediaItem.setMetaDataValue("image.laterality", ImageLaterality.UNPAIRED);
			break;
		}
		case 1: {
			mediaItem.setMetaDataValue("image.laterality", ImageLaterality.BOTH);
			break;
		}
		case 2: {
			mediaItem.setMetaDataValue("image.laterality", ImageLaterality.LEFT);
			break;
		}
		case 3: {
			mediaItem.setMetaDataValue("image.laterality", ImageLaterality.RIGHT);
			break;
		}
		}

		// Cases 0 to 23 follow loadList's orientation order; an index outside that range writes
		// nothing.
		switch (this.ourPanel.patientOrientationComboBox.getSelectedIndex()) {
		case 0: {
			orientationPair = PatientOrientation.AF;
			// The two orientation codes are joined with a backslash, the DICOM multi-value
			// separator.
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 1: {
			orientationPair = PatientOrientation.AH;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 2: {
			orientationPair = PatientOrientation.AL;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 3: {
			orientationPair = PatientOrientation.AR;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 4: {
			orientationPair = PatientOrientation.FA;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 5: {
			orientationPair = PatientOrientation.FL;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 6: {
			orientationPair = PatientOrientation.FP;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 7: {
			orientationPair = PatientOrientation.FR;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 8: {
			orientationPair = PatientOrientation.HA;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 9: {
			orientationPair = PatientOrientation.HL;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 10: {
			orientationPair = PatientOrientation.HP;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 11: {
			orientationPair = PatientOrientation.HR;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 12: {
			orientationPair = PatientOrientation.LA;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 13: {
			orientationPair = PatientOrientation.LF;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 14: {
			orientationPair = PatientOrientation.LH;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 15: {
			orientationPair = PatientOrientation.LP;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 16: {
			orientationPair = PatientOrientation.PF;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 17: {
			orientationPair = PatientOrientation.PH;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 18: {
			orientationPair = PatientOrientation.PL;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 19: {
			orientationPair = PatientOrientation.PR;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 20: {
			orientationPair = PatientOrientation.RA;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 21: {
			orientationPair = PatientOrientation.RF;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 22: {
			orientationPair = PatientOrientation.RH;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		case 23: {
			orientationPair = PatientOrientation.RP;
			mediaItem.setMetaDataValue("patient.orientation", orientationPair[0] + "\\" + orientationPair[1]);
			break;
		}
		}

		// The side is stored only when image laterality is "both"; "---" at index 0 writes
		// nothing.
		if (this.ourPanel.imageLateralityComboBox.getSelectedIndex() == 1) {
			switch (this.ourPanel.lateralityComboBox.getSelectedIndex()) {
			case 1:
				mediaItem.setMetaDataValue("both.laterality", "R");
				break;
			case 2:
				mediaItem.setMetaDataValue("both.laterality", "L");
				break;
			}
		}

		// body Part
		if (this.formatService.isVetFormat()) {
			String key = ((KeyValueListItem)this.ourPanel.bodyPartComboBox.getSelectedItem()).getKey();
			if ((key != null) && !key.isEmpty()) {
				mediaItem.setMetaDataValue("body.part", key);
			}
		}

	}

	/**
	 * Stacks panel1 above panel2 in a new panel. REMAINDER ends each row so each panel gets its
	 * own row, and fill BOTH with weightx 1 stretches both to the wrapper's width.
	 */
	@Override
	public JPanel panelWrapperHelper(JPanel panel1, JPanel panel2) throws ApplicationException {
		JPanel wrapper = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		wrapper.setLayout(gbl);
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// set the constraints on panel1
		gbl.setConstraints(panel1, c);
		// add panel1
		wrapper.add(panel1);
		// set the constraints on panel2
		gbl.setConstraints(panel2, c);
		// add panel2
		wrapper.add(panel2);

		return wrapper;
	}

	/**
	 * Clears the panel when no patient is selected or the patient id differs from the last one
	 * seen. Repeated events for the same id keep the entered values.
	 */
	@Override
	public void patientChangeEvent(OwnerEntity ownerEntity, PatientEntity patientEntity, StudyEntity studyEntity) throws ApplicationException {
		if (patientEntity == null) {
			this.previousPatient = null;
			resetExposureValues();
		} else {
			// A null previousPatient, after startup or after a deselect, always counts as a
			// change.
			if ((this.previousPatient == null) || !this.previousPatient.equals(patientEntity.getId())) {
				this.previousPatient = patientEntity.getId();
				resetExposureValues();
			}
		}
	}

	@Override
	public void launchSpeciesBreedForm(JDialog d) throws ApplicationException {
		// not used
	}

	@Override
	public void studyCreatedEvent(StudyEntity se) throws ApplicationException {
		// not used
	}

	@Override
	public void studyUpdatedEvent(StudyEntity se) throws ApplicationException {
		// not used
	}

	@Override
	public void studyMediaLoadedEvent(StudyEntity se) throws ApplicationException {
		// not used
	}

}
