/*
 * Opens a Swing editor where the user marks which of 32 tooth positions apply to the series of a
 * media item, and writes the choice back as a comma-separated string. initialize looks up the
 * debugger, series DAO, i18n and properties modules and loads the text bundle, so it must run
 * before any display call. displaySeriesToothEditor reads the numbering system from a cluster
 * property, builds the frame and preselects buttons from the stored string via setupRadioButtons.
 * The Save button encodes the selection with the same numbering in SaveRadioButtons and persists
 * it. The fields ourFrame, se, iw, mi and useFDI carry state from opening to saving, and ourFrame
 * doubles as the guard that keeps a single editor open.
 */
package com.renreria.lisa.modules.toothnumbers;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ToothNumberModule extends Module implements ToothNumberService {
	/**
	 * Key of the cluster property that picks the numbering system; its value is read each time a
	 * new editor opens.
	 */
	private String TOOTH_NUMBERING = "tooth.numbering.system";
	private static final String US_NUMBERING = "US";
	/**
	 * Compared case-insensitively, so "fdi" or "Fdi" also select FDI numbering; any other value,
	 * or no value, falls back to plain 1 to 32 numbering.
	 */
	private static final String FDI_NUMBERING = "FDI";

	private DebuggerService bug;
	private SeriesDAO seriesDAO;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private PropertiesService propertiesService;

	/**
	 * The open editor, or null when none is open; it is cleared by save, cancel, window close and
	 * a failed load.
	 */
	private ToothNumberFrame ourFrame = null;
	/**
	 * Series entity fetched when the editor opens; the save writes the new tooth-number string
	 * into this same object.
	 */
	private SeriesEntity se;
	/**
	 * The opened media item cast to ImageWrapper; the save sets the same tooth-number string on
	 * it.
	 */
	private ImageWrapper iw;
	/**
	 * Media item of the editor that is currently open; the save hands it to updateMediaItem.
	 */
	private MediaItem mi;
	/**
	 * Refreshed on every display call that opens a new editor. Both loading and saving read it.
	 */
	private boolean useFDI = false;

	/**
	 * These four names match the modules looked up in initialize.
	 */
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "seriesdao", "i18n", "properties");
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// Each module found is cast to its service type, so a module of another type under one of
		// these names fails here with a ClassCastException.
		ModuleManager moduleManager = Application.getUtilities()
				.getModuleManager();

		bug = (DebuggerService) moduleManager.getModule("debugger");
		seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
		i18n = (I18NService) moduleManager.getModule("i18n");
		propertiesService = (PropertiesService) moduleManager
				.getModule("properties");

		// The bundle is registered as this module's default before it is fetched; myBundle then
		// supplies the title, button texts and error-dialog captions, so display cannot work
		// before this runs.
		i18n.registerDefaultRB(this,
				"com.renreria.lisa.modules.toothnumbers.ToothNumbersText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.toothnumbers.ToothNumbersText");

	}

	/**
	 * Holds no resources to release; an editor that is still open is left as it is.
	 */
	@Override
	public void destroy() throws ApplicationException {
	}

	/**
	 * The item must also be an ImageWrapper, because it is cast once the series has loaded; any
	 * other MediaItem makes the load fail and the frame gets discarded.
	 */
	@Override
	public void displaySeriesToothEditor(MediaItem mi)
			throws ApplicationException, OrmException {
		// Only one editor exists at a time. A second call while one is open returns without
		// touching it or the numbering system it was loaded with.
		if (ourFrame != null) {
			return;
		}
		// The numbering is fixed when the editor opens, so a property change while it is open only
		// affects the next editor; for example "US", null or an empty value all give plain
		// numbering.
		String numbersystem = propertiesService
				.getClusterProperty(TOOTH_NUMBERING);

		if (numbersystem != null && numbersystem.equalsIgnoreCase(FDI_NUMBERING)) {
			useFDI = true;
		} else {
			useFDI = false;
		}

		// Stored before the frame is built, because the save runs later from a button and needs
		// the same item.
		this.mi = mi;
		ourFrame = new ToothNumberFrame();

		// The chart image is resolved relative to this class's package; if it is missing, the
		// label keeps its own text and gets no icon.
		URL url = getClass().getResource("ToothChart.jpg");
		if (url != null) {
			ourFrame.ChartLabel.setIcon(new ImageIcon(url));
			ourFrame.ChartLabel.setText("");
		}
		// Each button handler calls a private method that works on ourFrame, which is non-null
		// while these buttons can be clicked.
		ourFrame.SaveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commandSaveButton();
			}
		});
		ourFrame.CancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commandCancelButton();
			}
		});
		ourFrame.SelectAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});
		ourFrame.DeselectAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deselectAll();
			}
		});
		// Only windowClosed does anything, so this listener exists to reset the guard when the
		// user closes the window.
		ourFrame.addWindowListener(new WindowListener() {
			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
				// The identity check stops a close event from a frame that was already disposed by
				// save or cancel from clearing the field after a newer editor has been opened.
				if (arg0.getWindow() == ourFrame) {
					ourFrame = null;
				}
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
			}

			@Override
			public void windowOpened(WindowEvent arg0) {
			}
		});

		// All 32 buttons start unselected because setupRadioButtons only ever turns buttons on, so
		// teeth not in the stored string must already show as off.
		ourFrame.jRadioButton1.setSelected(false);
		ourFrame.jRadioButton2.setSelected(false);
		ourFrame.jRadioButton3.setSelected(false);
		ourFrame.jRadioButton4.setSelected(false);
		ourFrame.jRadioButton5.setSelected(false);
		ourFrame.jRadioButton6.setSelected(false);
		ourFrame.jRadioButton7.setSelected(false);
		ourFrame.jRadioButton8.setSelected(false);
		ourFrame.jRadioButton9.setSelected(false);
		ourFrame.jRadioButton10.setSelected(false);
		ourFrame.jRadioButton11.setSelected(false);
		ourFrame.jRadioButton12.setSelected(false);
		ourFrame.jRadioButton13.setSelected(false);
		ourFrame.jRadioButton14.setSelected(false);
		ourFrame.jRadioButton15.setSelected(false);
		ourFrame.jRadioButton16.setSelected(false);
		ourFrame.jRadioButton17.setSelected(false);
		ourFrame.jRadioButton18.setSelected(false);
		ourFrame.jRadioButton19.setSelected(false);
		ourFrame.jRadioButton20.setSelected(false);
		ourFrame.jRadioButton21.setSelected(false);
		ourFrame.jRadioButton22.setSelected(false);
		ourFrame.jRadioButton23.setSelected(false);
		ourFrame.jRadioButton24.setSelected(false);
		ourFrame.jRadioButton25.setSelected(false);
		ourFrame.jRadioButton26.setSelected(false);
		ourFrame.jRadioButton27.setSelected(false);
		ourFrame.jRadioButton28.setSelected(false);
		ourFrame.jRadioButton29.setSelected(false);
		ourFrame.jRadioButton30.setSelected(false);
		ourFrame.jRadioButton31.setSelected(false);
		ourFrame.jRadioButton32.setSelected(false);

		// If retrieval, parsing or the cast throws, the finally block disposes the frame and
		// clears ourFrame so later calls are not blocked; the exception still reaches the caller,
		// for example a NumberFormatException for a stored "1,x".
		boolean loaded = false;
		try {
			long series_id = mi.getSeriesId();
			se = seriesDAO.retrieveSeries(series_id);
			// A null string leaves every button unselected, the same as an empty one.
			String s = se.getToothNumbers();
			if (s != null) {
				setupRadioButtons(s);
			}
			iw = (ImageWrapper) mi;
			loaded = true;
		} finally {
			if (!loaded) {
				ourFrame.dispose();
				ourFrame = null;
			}
		}

		// Make sure the language is correct
		ourFrame.setTitle(myBundle.getString("ToothNumber.title"));
		ourFrame.SaveButton
				.setText(myBundle.getString("ToothNumber.save.button"));
		ourFrame.CancelButton
				.setText(myBundle.getString("ToothNumber.cancel.button"));
		ourFrame.SelectAllButton
				.setText(myBundle.getString("ToothNumber.select.all.button"));
		ourFrame.DeselectAllButton
				.setText(myBundle.getString("ToothNumber.none.button"));

		// Closing through the window frame disposes it, which fires windowClosed and so clears
		// ourFrame.
		ourFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ourFrame.validate();
		ourFrame.repaint();
		ourFrame.setVisible(true);

	}

	/**
	 * Splits the stored string and selects the matching buttons under the current numbering. With
	 * commas it splits; a trailing comma is harmless because split drops trailing empty parts, but
	 * "1,,2" gives an empty part that makes parseInt throw. A blank string selects nothing, and a
	 * single value such as " 5 " is used as is. Numbers with no case, such as 33 in plain mode,
	 * are skipped without error, and duplicates just reselect the same button.
	 */
	private void setupRadioButtons(String s) {
		String[] tns = null;
		if (s.contains(","))
			tns = s.split(",");
		else if (s.trim().isEmpty())
			tns = new String[0];
		else
			tns = new String[] { s };
		int cnt = tns.length;
		// Plain numbering: value n selects button n, so "3,14" turns on buttons 3 and 14.
		if (!useFDI) {
			for (int i = 0; i < cnt; i++)
				switch (Integer.parseInt(tns[i].trim())) {
				case 1:
					ourFrame.jRadioButton1.setSelected(true);
					break;
				case 2:
					ourFrame.jRadioButton2.setSelected(true);
					break;
				case 3:
					ourFrame.jRadioButton3.setSelected(true);
					break;
				case 4:
					ourFrame.jRadioButton4.setSelected(true);
					break;
				case 5:
					ourFrame.jRadioButton5.setSelected(true);
					break;
				case 6:
					ourFrame.jRadioButton6.setSelected(true);
					break;
				case 7:
					ourFrame.jRadioButton7.setSelected(true);
					break;
				case 8:
					ourFrame.jRadioButton8.setSelected(true);
					break;
				case 9:
					ourFrame.jRadioButton9.setSelected(true);
					break;
				case 10:
					ourFrame.jRadioButton10.setSelected(true);
					break;
				case 11:
					ourFrame.jRadioButton11.setSelected(true);
					break;
				case 12:
					ourFrame.jRadioButton12.setSelected(true);
					break;
				case 13:
					ourFrame.jRadioButton13.setSelected(true);
					break;
				case 14:
					ourFrame.jRadioButton14.setSelected(true);
					break;
				case 15:
					ourFrame.jRadioButton15.setSelected(true);
					break;
				case 16:
					ourFrame.jRadioButton16.setSelected(true);
					break;
				case 17:
					ourFrame.jRadioButton17.setSelected(true);
					break;
				case 18:
					ourFrame.jRadioButton18.setSelected(true);
					break;
				case 19:
					ourFrame.jRadioButton19.setSelected(true);
					break;
				case 20:
					ourFrame.jRadioButton20.setSelected(true);
					break;
				case 21:
					ourFrame.jRadioButton21.setSelected(true);
					break;
				case 22:
					ourFrame.jRadioButton22.setSelected(true);
					break;
				case 23:
					ourFrame.jRadioButton23.setSelected(true);
					break;
				case 24:
					ourFrame.jRadioButton24.setSelected(true);
					break;
				case 25:
					ourFrame.jRadioButton25.setSelected(true);
					break;
				case 26:
					ourFrame.jRadioButton26.setSelected(true);
					break;
				case 27:
					ourFrame.jRadioButton27.setSelected(true);
					break;
				case 28:
					ourFrame.jRadioButton28.setSelected(true);
					break;
				case 29:
					ourFrame.jRadioButton29.setSelected(true);
					break;
				case 30:
					ourFrame.jRadioButton30.setSelected(true);
					break;
				case 31:
					ourFrame.jRadioButton31.setSelected(true);
					break;
				case 32:
					ourFrame.jRadioButton32.setSelected(true);
					break;
				}
			
		} else { // FDI Numbers
			// FDI numbering maps quadrants onto the 32 buttons: 18 down to 11 go to buttons 1 to
			// 8, 21 to 28 go to 9 to 16, 38 down to 31 go to 17 to 24, and 41 to 48 go to 25 to
			// 32. For example "11,31" turns on buttons 8 and 24.
			for (int i = 0; i < cnt; i++)
				switch (Integer.parseInt(tns[i].trim())) {
				// Top Right - Patients Right
				case 18:
					ourFrame.jRadioButton1.setSelected(true);
					break;
				case 17:
					ourFrame.jRadioButton2.setSelected(true);
					break;
				case 16:
					ourFrame.jRadioButton3.setSelected(true);
					break;
				case 15:
					ourFrame.jRadioButton4.setSelected(true);
					break;
				case 14:
					ourFrame.jRadioButton5.setSelected(true);
					break;
				case 13:
					ourFrame.jRadioButton6.setSelected(true);
					break;
				case 12:
					ourFrame.jRadioButton7.setSelected(true);
					break;
				case 11:
					ourFrame.jRadioButton8.setSelected(true);
					break;

				// Top Left - Patients Left
				case 21:
					ourFrame.jRadioButton9.setSelected(true);
					break;
				case 22:
					ourFrame.jRadioButton10.setSelected(true);
					break;
				case 23:
					ourFrame.jRadioButton11.setSelected(true);
					break;
				case 24:
					ourFrame.jRadioButton12.setSelected(true);
					break;
				case 25:
					ourFrame.jRadioButton13.setSelected(true);
					break;
				case 26:
					ourFrame.jRadioButton14.setSelected(true);
					break;
				case 27:
					ourFrame.jRadioButton15.setSelected(true);
					break;
				case 28:
					ourFrame.jRadioButton16.setSelected(true);
					break;

				// Bottom Left - Patients Left
				case 31:
					ourFrame.jRadioButton24.setSelected(true);
					break;
				case 32:
					ourFrame.jRadioButton23.setSelected(true);
					break;
				case 33:
					ourFrame.jRadioButton22.setSelected(true);
					break;
				case 34:
					ourFrame.jRadioButton21.setSelected(true);
					break;
				case 35:
					ourFrame.jRadioButton20.setSelected(true);
					break;
				case 36:
					ourFrame.jRadioButton19.setSelected(true);
					break;
				case 37:
					ourFrame.jRadioButton18.setSelected(true);
					break;
				case 38:
					ourFrame.jRadioButton17.setSelected(true);
					break;

				// Bottom Right - Patients Right
				case 41:
					ourFrame.jRadioButton25.setSelected(true);
					break;
				case 42:
					ourFrame.jRadioButton26.setSelected(true);
					break;
				case 43:
					ourFrame.jRadioButton27.setSelected(true);
					break;
				case 44:
					ourFrame.jRadioButton28.setSelected(true);
					break;
				case 45:
					ourFrame.jRadioButton29.setSelected(true);
					break;
				case 46:
					ourFrame.jRadioButton30.setSelected(true);
					break;
				case 47:
					ourFrame.jRadioButton31.setSelected(true);
					break;
				case 48:
					ourFrame.jRadioButton32.setSelected(true);
					break;
				}

		}
	}

	/**
	 * Encodes the selection with the inverse of the mapping in setupRadioButtons, so a saved
	 * string reloads the same buttons. Each selected button appends a comma and its number, and
	 * the leading comma is removed at the end. FDI output lists buttons 1 to 16, then 32 down to
	 * 25, then 24 down to 17. With every button on, that gives 18 to 11, 21 to 28, 48 to 41, 31 to
	 * 38. Plain output is ascending.
	 */
	private void SaveRadioButtons() throws ApplicationException, OrmException,
			IOException {

		String s = "";

		// Reads the useFDI captured when this editor opened, so the string is written in the same
		// system it was loaded with.
		if (useFDI) {
			// Top Right
			if (ourFrame.jRadioButton1.isSelected()) {
				s = s + ",18";
			}
			if (ourFrame.jRadioButton2.isSelected()) {
				s = s + ",17";
			}
			if (ourFrame.jRadioButton3.isSelected()) {
				s = s + ",16";
			}
			if (ourFrame.jRadioButton4.isSelected()) {
				s = s + ",15";
			}
			if (ourFrame.jRadioButton5.isSelected()) {
				s = s + ",14";
			}
			if (ourFrame.jRadioButton6.isSelected()) {
				s = s + ",13";
			}
			if (ourFrame.jRadioButton7.isSelected()) {
				s = s + ",12";
			}
			if (ourFrame.jRadioButton8.isSelected()) {
				s = s + ",11";
			}

			// Top Left
			if (ourFrame.jRadioButton9.isSelected()) {
				s = s + ",21";
			}
			if (ourFrame.jRadioButton10.isSelected()) {
				s = s + ",22";
			}
			if (ourFrame.jRadioButton11.isSelected()) {
				s = s + ",23";
			}
			if (ourFrame.jRadioButton12.isSelected()) {
				s = s + ",24";
			}
			if (ourFrame.jRadioButton13.isSelected()) {
				s = s + ",25";
			}
			if (ourFrame.jRadioButton14.isSelected()) {
				s = s + ",26";
			}
			if (ourFrame.jRadioButton15.isSelected()) {
				s = s + ",27";
			}
			if (ourFrame.jRadioButton16.isSelected()) {
				s = s + ",28";
			}

			// Bottom Right
			if (ourFrame.jRadioButton32.isSelected()) {
				s = s + ",48";
			}
			if (ourFrame.jRadioButton31.isSelected()) {
				s = s + ",47";
			}
			if (ourFrame.jRadioButton30.isSelected()) {
				s = s + ",46";
			}
			if (ourFrame.jRadioButton29.isSelected()) {
				s = s + ",45";
			}
			if (ourFrame.jRadioButton28.isSelected()) {
				s = s + ",44";
			}
			if (ourFrame.jRadioButton27.isSelected()) {
				s = s + ",43";
			}
			if (ourFrame.jRadioButton26.isSelected()) {
				s = s + ",42";
			}
			if (ourFrame.jRadioButton25.isSelected()) {
				s = s + ",41";
			}

			// Bottom Left
			if (ourFrame.jRadioButton24.isSelected()) {
				s = s + ",31";
			}
			if (ourFrame.jRadioButton23.isSelected()) {
				s = s + ",32";
			}
			if (ourFrame.jRadioButton22.isSelected()) {
				s = s + ",33";
			}
			if (ourFrame.jRadioButton21.isSelected()) {
				s = s + ",34";
			}
			if (ourFrame.jRadioButton20.isSelected()) {
				s = s + ",35";
			}
			if (ourFrame.jRadioButton19.isSelected()) {
				s = s + ",36";
			}
			if (ourFrame.jRadioButton18.isSelected()) {
				s = s + ",37";
			}
			if (ourFrame.jRadioButton17.isSelected()) {
				s = s + ",38";
			}

		} else { // US Numbers
			if (ourFrame.jRadioButton1.isSelected()) {
				s = s + ",1";
			}
			if (ourFrame.jRadioButton2.isSelected()) {
				s = s + ",2";
			}
			if (ourFrame.jRadioButton3.isSelected()) {
				s = s + ",3";
			}
			if (ourFrame.jRadioButton4.isSelected()) {
				s = s + ",4";
			}
			if (ourFrame.jRadioButton5.isSelected()) {
				s = s + ",5";
			}
			if (ourFrame.jRadioButton6.isSelected()) {
				s = s + ",6";
			}
			if (ourFrame.jRadioButton7.isSelected()) {
				s = s + ",7";
			}
			if (ourFrame.jRadioButton8.isSelected()) {
				s = s + ",8";
			}
			if (ourFrame.jRadioButton9.isSelected()) {
				s = s + ",9";
			}
			if (ourFrame.jRadioButton10.isSelected()) {
				s = s + ",10";
			}
			if (ourFrame.jRadioButton11.isSelected()) {
				s = s + ",11";
			}
			if (ourFrame.jRadioButton12.isSelected()) {
				s = s + ",12";
			}
			if (ourFrame.jRadioButton13.isSelected()) {
				s = s + ",13";
			}
			if (ourFrame.jRadioButton14.isSelected()) {
				s = s + ",14";
			}
			if (ourFrame.jRadioButton15.isSelected()) {
				s = s + ",15";
			}
			if (ourFrame.jRadioButton16.isSelected()) {
				s = s + ",16";
			}
			if (ourFrame.jRadioButton17.isSelected()) {
				s = s + ",17";
			}
			if (ourFrame.jRadioButton18.isSelected()) {
				s = s + ",18";
			}
			if (ourFrame.jRadioButton19.isSelected()) {
				s = s + ",19";
			}
			if (ourFrame.jRadioButton20.isSelected()) {
				s = s + ",20";
			}
			if (ourFrame.jRadioButton21.isSelected()) {
				s = s + ",21";
			}
			if (ourFrame.jRadioButton22.isSelected()) {
				s = s + ",22";
			}
			if (ourFrame.jRadioButton23.isSelected()) {
				s = s + ",23";
			}
			if (ourFrame.jRadioButton24.isSelected()) {
				s = s + ",24";
			}
			if (ourFrame.jRadioButton25.isSelected()) {
				s = s + ",25";
			}
			if (ourFrame.jRadioButton26.isSelected()) {
				s = s + ",26";
			}
			if (ourFrame.jRadioButton27.isSelected()) {
				s = s + ",27";
			}
			if (ourFrame.jRadioButton28.isSelected()) {
				s = s + ",28";
			}
			if (ourFrame.jRadioButton29.isSelected()) {
				s = s + ",29";
			}
			if (ourFrame.jRadioButton30.isSelected()) {
				s = s + ",30";
			}
			if (ourFrame.jRadioButton31.isSelected()) {
				s = s + ",31";
			}
			if (ourFrame.jRadioButton32.isSelected()) {
				s = s + ",32";
			}
		}
		// Only a non-empty result starts with a comma; for example ",18,48" becomes "18,48". With
		// nothing selected, s stays "" and is stored as an empty string, which reloads as no
		// selection.
		if (s.startsWith(",")) {
			s = s.substring(1);
		}
		// The entity and the wrapper get the new string before the DAO call, so they already hold
		// it in memory if updateMediaItem then throws.
		se.setToothNumbers(s);
		iw.setToothNumbers(s);
		seriesDAO.updateMediaItem(mi, true, false);

	}

	/**
	 * Save failures are logged and shown, and the editor stays open with the selection so the
	 * save can be tried again or cancelled.
	 */
	private void commandSaveButton() {
		// Only the three checked exception types are caught; a runtime exception from the save
		// escapes to the Swing event thread and leaves the frame open.
		try {
			SaveRadioButtons();
			
		} catch (ApplicationException e) {
			// The dialog uses ourFrame as its parent, and the return skips the disposal below, so
			// the frame stays open for another try.
			bug.logMessage(this, e.getMessage());
			JOptionPane.showMessageDialog(ourFrame, e.getMessage(), myBundle.getString("ToothNumber.title"), JOptionPane.ERROR_MESSAGE);
			return;
		} catch (OrmException e) {
			bug.logMessage(this, e.getMessage());
			JOptionPane.showMessageDialog(ourFrame, e.getMessage(), myBundle.getString("ToothNumber.title"), JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			bug.logMessage(this, e.getMessage());
			JOptionPane.showMessageDialog(ourFrame, e.getMessage(), myBundle.getString("ToothNumber.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The frame is disposed, and ourFrame is cleared here at once so the next display call
		// can open a new editor.
		ourFrame.dispose();
		ourFrame = null;
	}

	/**
	 * Discards the edits without writing anything; the windowClosed event that follows finds
	 * ourFrame already null and does nothing.
	 */
	private void commandCancelButton() {
		ourFrame.dispose();
		ourFrame = null;
	}

	/**
	 * Only toggles buttons. The numbering system is applied at save time, so selecting all gives
	 * all 32 teeth in either system.
	 */
	private void selectAll() {

		ourFrame.jRadioButton1.setSelected(true);
		ourFrame.jRadioButton2.setSelected(true);
		ourFrame.jRadioButton3.setSelected(true);
		ourFrame.jRadioButton4.setSelected(true);
		ourFrame.jRadioButton5.setSelected(true);
		ourFrame.jRadioButton6.setSelected(true);
		ourFrame.jRadioButton7.setSelected(true);
		ourFrame.jRadioButton8.setSelected(true);
		ourFrame.jRadioButton9.setSelected(true);
		ourFrame.jRadioButton10.setSelected(true);
		ourFrame.jRadioButton11.setSelected(true);
		ourFrame.jRadioButton12.setSelected(true);
		ourFrame.jRadioButton13.setSelected(true);
		ourFrame.jRadioButton14.setSelected(true);
		ourFrame.jRadioButton15.setSelected(true);
		ourFrame.jRadioButton16.setSelected(true);
		ourFrame.jRadioButton17.setSelected(true);
		ourFrame.jRadioButton18.setSelected(true);
		ourFrame.jRadioButton19.setSelected(true);
		ourFrame.jRadioButton20.setSelected(true);
		ourFrame.jRadioButton21.setSelected(true);
		ourFrame.jRadioButton22.setSelected(true);
		ourFrame.jRadioButton23.setSelected(true);
		ourFrame.jRadioButton24.setSelected(true);
		ourFrame.jRadioButton25.setSelected(true);
		ourFrame.jRadioButton26.setSelected(true);
		ourFrame.jRadioButton27.setSelected(true);
		ourFrame.jRadioButton28.setSelected(true);
		ourFrame.jRadioButton29.setSelected(true);
		ourFrame.jRadioButton30.setSelected(true);
		ourFrame.jRadioButton31.setSelected(true);
		ourFrame.jRadioButton32.setSelected(true);

		// Revalidates and repaints so every change shows at once.
		ourFrame.validate();
		ourFrame.repaint();
	}

	/**
	 * Saving after this stores an empty string, because no button adds a number.
	 */
	private void deselectAll() {
		ourFrame.jRadioButton1.setSelected(false);
		ourFrame.jRadioButton2.setSelected(false);
		ourFrame.jRadioButton3.setSelected(false);
		ourFrame.jRadioButton4.setSelected(false);
		ourFrame.jRadioButton5.setSelected(false);
		ourFrame.jRadioButton6.setSelected(false);
		ourFrame.jRadioButton7.setSelected(false);
		ourFrame.jRadioButton8.setSelected(false);
		ourFrame.jRadioButton9.setSelected(false);
		ourFrame.jRadioButton10.setSelected(false);
		ourFrame.jRadioButton11.setSelected(false);
		ourFrame.jRadioButton12.setSelected(false);
		ourFrame.jRadioButton13.setSelected(false);
		ourFrame.jRadioButton14.setSelected(false);
		ourFrame.jRadioButton15.setSelected(false);
		ourFrame.jRadioButton16.setSelected(false);
		ourFrame.jRadioButton17.setSelected(false);
		ourFrame.jRadioButton18.setSelected(false);
		ourFrame.jRadioButton19.setSelected(false);
		ourFrame.jRadioButton20.setSelected(false);
		ourFrame.jRadioButton21.setSelected(false);
		ourFrame.jRadioButton22.setSelected(false);
		ourFrame.jRadioButton23.setSelected(false);
		ourFrame.jRadioButton24.setSelected(false);
		ourFrame.jRadioButton25.setSelected(false);
		ourFrame.jRadioButton26.setSelected(false);
		ourFrame.jRadioButton27.setSelected(false);
		ourFrame.jRadioButton28.setSelected(false);
		ourFrame.jRadioButton29.setSelected(false);
		ourFrame.jRadioButton30.setSelected(false);
		ourFrame.jRadioButton31.setSelected(false);
		ourFrame.jRadioButton32.setSelected(false);

		ourFrame.validate();
		ourFrame.repaint();
	}
}
