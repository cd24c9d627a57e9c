/*
 * Runs a report editor window: a styled text pane that the user fills by typing, by inserting
 * facility, patient, owner and provider details read from the patient and facility services, and
 * by clicking filmstrip thumbnails of the current patient's or study's images. initialize must run
 * first: it looks up the services, loads the resource bundle, creates the push-pull helper and
 * subscribes to patient changes. generateOurViewFrame then builds a single frame with its menus
 * and filmstrip. Patient change events refill the helper's media list from the study and series
 * DAOs and refresh the filmstrip. Reports are saved as serialized documents with a .vav extension
 * and reopened from them, or painted as a letter-size PDF, while the changesForSaving flag drives
 * the save prompt on close.
 */
package com.renreria.lisa.modules.wordprocessor;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.pdf.PDFService;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * The main module class for the Word Processor
 */
public class WordProcessorModule extends Module implements ThumbnailClickedListener, PatientListener, WordProcessorService {

	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private PatientService patientService;
	private FacilityService facilityService;
	private FilmstripService filmstripService;
	private FormatService formatService;
	/**
	 * Receives the log messages for most of the errors caught in this class.
	 */
	private DebuggerService bug;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private OrmService ormService;
	private PDFService pdfService;

	/**
	 * Used as both the preferred and the minimum size of the filmstrip panel; in
	 * BorderLayout.SOUTH the panel is stretched to full width, so only the 130-pixel height takes
	 * effect.
	 */
	private final static int FILM_STRIP_HEIGHT = 130;

	/**
	 * The single open editor window, or null when none is open; generateOurViewFrame returns early
	 * while it is set, and closing the window sets it back to null.
	 */
	private WordProcessorFrame myFrame = null;
	/**
	 * Patient and study the filmstrip was last loaded for; patientChangeEvent compares incoming
	 * objects against these by identity.
	 */
	private PatientEntity currentActivePatient = null;
	private StudyEntity currentActiveStudy = null;

	/**
	 * Document shown in the pane; it is replaced on New and Open, written out on Save and is the
	 * target of the facility, patient and provider inserts.
	 */
	StyledDocument doc;

	/**
	 * Starting folder for the save and open choosers until the user approves a file, after which
	 * initialDirectory remembers the chooser's folder.
	 */
	private String workingDir = Application.getUtilities().getCurrentWorkingDirectoryAsString() + "/reports";
	private File initialDirectory = null;

	public boolean readerInstalled = false;

	private File acrobatReader = new File("C:/Program Files/Adobe");
	// set when the document has unsaved changes
	boolean changesForSaving = false;
	/**
	 * Screen resolution in dots per inch; at 96 it gives pixelToPoint = 72/96 = 0.75, the factor
	 * used by convertToPoints and convertToPixels.
	 */
	int inch = Toolkit.getDefaultToolkit().getScreenResolution();
	float pixelToPoint = 72f/inch;
	/** The class responsible for managing the study push pull panels */
	private StudyPushPull studyPushPullHelper=null;
	/**
	 * Created by generateFilmstrip when the frame is built; generateOurViewFrame reloads images
	 * only once this is non-null.
	 */
	public Filmstrip ourFilmStrip=null;
	/**Collection of all the images for the current patient*/
	private List<MediaSourceWrapper> allPatientImages;
	/**Flag to note if the studies need to be reloaded in the filmstrip */
	private boolean studyNeedsToBeReloaded = false;

	/**
	 * Keys of the modules this one needs loaded; initialize fetches every key here except
	 * windowview from the module manager.
	 */
	@SuppressWarnings("unchecked")
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger","windowview", "orm", "i18n", "patient","facility", "filmstrip", "format", "studydao", "seriesdao","pdf");
	}

	/**
	 * Method to initialize the module
	 * @param config module configuration values
	 * @throw com.renreria.lisa.core.ApplicationException
	 */
	public void initialize(Properties config) throws ApplicationException {

		// Each lookup is cast to its service interface, so a module registered under one of these
		// keys must implement that interface or a ClassCastException follows.
		ModuleManager manager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)manager.getModule("debugger");
		i18n = (I18NService)manager.getModule("i18n");
		patientService = (PatientService)manager.getModule("patient");
		facilityService = (FacilityService)manager.getModule("facility");		
		filmstripService = (FilmstripService)manager.getModule("filmstrip");
		formatService = (FormatService) manager.getModule("format");
		studyDAO = (StudyDAO) manager.getModule("studydao");
		seriesDAO = (SeriesDAO) manager.getModule("seriesdao");
		ormService = (OrmService) manager.getModule("orm");
		pdfService = (PDFService)manager.getModule("pdf");

		// The default bundle is registered before it is fetched; every menu, button and message
		// string below comes from myBundle.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.wordprocessor.WordProcessorText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.wordprocessor.WordProcessorText");

		studyPushPullHelper =  new StudyPushPull();
		studyPushPullHelper.setLocalizedSourceLabel(myBundle.getString("WP.menu.text"));
		
		// Once subscribed, patientChangeEvent can arrive before any frame exists, which is why it
		// returns early while myFrame is null.
		patientService.addPatientListener(this);
	}
	
	public void destroy() throws ApplicationException{		
	}
	
	public void generateOurViewFrame() throws ApplicationException{
		// Only one editor window exists at a time; a second open request while a frame is up does
		// nothing.
		if(myFrame != null){
			return;
		}
		// The patient is read from the service at open time, while the study stays whatever
		// patientChangeEvent last stored.
		currentActivePatient = patientService.getCurrentPatient();
		myFrame = new WordProcessorFrame();
		// Sizes the pane to a 550 by 800 point page in screen pixels; at 96 dpi that is 550/0.75 =
		// 733 by 800/0.75 = 1066 pixels, the same bounds paintToPDF sets.
		myFrame.pane.setBounds(0, 0, (int)convertToPixels(550), (int)convertToPixels(800));
		doc = new DefaultStyledDocument();
		myFrame.pane.setStyledDocument(doc);
		myFrame.pane.addKeyListener(new KeyAdapter(){
			// Any typed key marks the document dirty, so closing asks whether to save.
			public void keyTyped(KeyEvent e) {
				changesForSaving = true;
			}
		});
		myFrame.addWindowListener(new WindowListener(){

			public void windowActivated(WindowEvent arg0) {				
			}

			// Clearing the reference once the window is closed lets the next OpenWordProcessor
			// build a fresh frame.
			public void windowClosed(WindowEvent arg0) {
				myFrame = null;				
			}

			// Routes the window's close box through the same save prompt as the Close menu item.
			public void windowClosing(WindowEvent arg0) {
				doCloseCommand();
			}

			public void windowDeactivated(WindowEvent arg0) {
			}

			public void windowDeiconified(WindowEvent arg0) {
			}

			public void windowIconified(WindowEvent arg0) {
			}

			public void windowOpened(WindowEvent arg0) {
			}				
		});
		myFrame.setTitle(myBundle.getString("WP.Title"));

		myFrame.openMenuItem.setText(myBundle.getString("WP.open.menu"));
		myFrame.savePDFMenuItem.setText(myBundle.getString("WP.save.pdf.menu"));
		myFrame.closeMenuItem.setText(myBundle.getString("WP.close.menu"));

		myFrame.saveMenuItem.setText(myBundle.getString("WP.save.menu"));
		myFrame.newMenuItem.setText(myBundle.getString("WP.new.menu"));
		myFrame.patientButton.setText(myBundle.getString("WP.patient.button"));
		myFrame.providerButton.setText(myBundle.getString("WP.provider.button"));
		myFrame.facilityButton.setText(myBundle.getString("WP.facility.button"));

		/** ADDING LISTENERS */
		myFrame.newMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doNewCommand();
			}
		});
		myFrame.openMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doOpenCommand();
			}
		});
		myFrame.closeMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doCloseCommand();
			}
		});
		myFrame.savePDFMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doSaveCommand(true);
			}
		});
		myFrame.saveMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doSaveCommand(false);
			}
		});
		myFrame.facilityButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					// The info buttons need a current patient; without one they show an error and
					// insert nothing, and service or ORM failures are only logged.
					if(currentActivePatient == null) {
						JOptionPane.showMessageDialog(myFrame,myBundle.getString("WP.No.Patient.Message"),myBundle.getString("WP.No.Patient.Title"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					doFacilityInfo();
				} catch (ApplicationException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				} catch (OrmException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				}
			}
		});
		myFrame.patientButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					if(currentActivePatient == null) {
						JOptionPane.showMessageDialog(myFrame,myBundle.getString("WP.No.Patient.Message"),myBundle.getString("WP.No.Patient.Title"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					doPatientInfo();
				} catch (ApplicationException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				} catch (OrmException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				}
			}
		});
		myFrame.providerButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					if(currentActivePatient == null) {
						JOptionPane.showMessageDialog(myFrame,myBundle.getString("WP.No.Patient.Message"),myBundle.getString("WP.No.Patient.Title"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					doProviderInfo();
				} catch (ApplicationException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				} catch (OrmException e1) {
					bug.logMessage(this, e1.getLocalizedMessage());
				}
			}
		});

		// Font menu
		JMenu fontMenu = new JMenu(myBundle.getString("WP.font.Menu"));
		JMenuItem item;
		// StyledEditorKit actions act on the focused text component, so each size, family, style
		// and colour item changes the selected text in the pane, or the attributes of text typed
		// next when nothing is selected.
		fontMenu.add(item = new JMenuItem("12"));
		item.addActionListener(new StyledEditorKit.FontSizeAction("font-size-12", 12));	    

		fontMenu.add(item = new JMenuItem("24"));
		item.addActionListener(new StyledEditorKit.FontSizeAction("font-size-24", 24));	    

		fontMenu.add(item = new JMenuItem("36"));
		item.addActionListener(new StyledEditorKit.FontSizeAction("font-size-36", 36));	    

		fontMenu.addSeparator(); 

		fontMenu.add(item = new JMenuItem(myBundle.getString("WP.Font.Serif")));
		// Each family item is drawn in its own font, so the menu previews it.
		item.setFont(new Font("Serif", Font.PLAIN, 12));
		item.addActionListener(new StyledEditorKit.FontFamilyAction("font-family-Serif", "Serif"));	    

		fontMenu.add(item = new JMenuItem(myBundle.getString("WP.Font.SansSerif")));
		item.setFont(new Font("SansSerif", Font.PLAIN, 12));
		item.addActionListener(new StyledEditorKit.FontFamilyAction("font-family-SansSerif", "SansSerif"));	    

		fontMenu.add(item = new JMenuItem(myBundle.getString("WP.Font.Monospaced")));
		item.setFont(new Font("Monospaced", Font.PLAIN, 12));
		item.addActionListener(new StyledEditorKit.FontFamilyAction("font-family-Monospaced", "Monospaced"));	    

		fontMenu.addSeparator(); 	    

		fontMenu.add(item = new JMenuItem(myBundle.getString("WP.Font.Bold")));
		item.setFont(new Font("Serif", Font.BOLD, 12));
		item.addActionListener(new StyledEditorKit.BoldAction());	    

		fontMenu.add(item = new JMenuItem(myBundle.getString("WP.Font.Italic")));
		item.setFont(new Font("Serif", Font.ITALIC, 12));
		item.addActionListener(new StyledEditorKit.ItalicAction());


		myFrame.menuBar.add(fontMenu);

		//********* COLOR MENU *********//
		JMenu colorMenu = new JMenu("Color");	    
		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Red")));
		// ColoredBox draws a 10-pixel square swatch of the colour beside the menu text.
		item.setIcon(new ColoredBox(Color.red));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-red", Color.red));	    

		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Orange")));
		item.setIcon(new ColoredBox(Color.orange));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-orange", Color.orange));	    

		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Yellow")));
		item.setIcon(new ColoredBox(Color.yellow));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-yellow", Color.yellow));	    

		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Green")));
		item.setIcon(new ColoredBox(Color.green));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-green", Color.green));	    

		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Blue")));
		item.setIcon(new ColoredBox(Color.blue));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-blue", Color.blue));	    

		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Magenta")));
		item.setIcon(new ColoredBox(Color.magenta));
		item.addActionListener
		(new StyledEditorKit.ForegroundAction("set-foreground-magenta", Color.magenta));

		// custom color
		colorMenu.add(item = new JMenuItem(myBundle.getString("WP.Color.Custom")));
		// The custom entry opens a colour chooser instead of applying a fixed colour.
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doColorCommand();

			}
		});
		myFrame.menuBar.add(colorMenu);
		// add filmstrip 
		generateFilmstrip();
		// The window icon depends on the active format; if neither the dental nor the vet format
		// applies, the default icon stays.
		if (formatService.isDentalFormat()){
			myFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
		}else if(formatService.isVetFormat()){
			myFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
		}
		// Loads the filmstrip for the patient captured above: all of the patient's images when no
		// study is stored, otherwise only that study's images.
		if(ourFilmStrip != null && currentActivePatient != null){

			if(currentActiveStudy == null) {
				reloadImages(null);
			}else{
				reloadImages(currentActiveStudy);
			}
		}
		myFrame.validate();
		// The frame is shown only after its menus, listeners and filmstrip are in place.
		myFrame.setVisible(true);
	}
	
	/**
	 * Replaces the document with an empty one; unsaved text is discarded without a prompt and the
	 * dirty flag is cleared.
	 */
	public void doNewCommand(){
		myFrame.pane.setStyledDocument(doc = new DefaultStyledDocument());
		myFrame.validate();

		changesForSaving = false;
	}

	/**
	 * Asks to save only when there are unsaved changes; whatever the answer, and whatever happens
	 * in the save dialog, the window is then hidden, disposed and its reference dropped.
	 */
	public void doCloseCommand(){
		if(changesForSaving == true){
			if(JOptionPane.showConfirmDialog(myFrame,
					myBundle.getString("WP.close.without.save"),
					myBundle.getString("WP.close.without.save.title"), 
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
				// Saves in the .vav form, never as PDF.
				doSaveCommand(false);

			}
		}
		myFrame.setVisible(false);
		myFrame.dispose();
		myFrame = null;
	}

	/**
	 * Shared by Save and Save as PDF; asPdf chooses between a serialized .vav file and a
	 * letter-size PDF, and cancelling the chooser does nothing.
	 */
	public void doSaveCommand(boolean asPdf){
		JFileChooser fc = new JFileChooser();
		// The first chooser starts in the reports folder; later ones start in the folder where the
		// last approved chooser ended.
		if(initialDirectory == null){
			initialDirectory = new File(workingDir);
			fc.setCurrentDirectory(initialDirectory );
		}else{
			fc.setCurrentDirectory(initialDirectory);
		}	
		int returnVal = fc.showSaveDialog(myFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String tempFileName = fc.getSelectedFile().getAbsolutePath();
			initialDirectory = fc.getCurrentDirectory();

			if(!asPdf){
				try {
					// Appends the extension unless the name already ends with it, so 'visit'
					// becomes 'visit.vav' and 'visit.vav' is kept as it is.
					if(!tempFileName.endsWith(".vav")){
						tempFileName = tempFileName + ".vav";
					}
					File tempFile = new File(tempFileName);
					if(tempFile.exists()){
						// JOptionPane's OK and YES answers share the value 0, so choosing OK goes
						// on to overwrite, while Cancel or closing the dialog returns without
						// saving.
						if(JOptionPane.showConfirmDialog(myFrame,
								myBundle.getString("WP.Overwrite.Existing.File")+tempFile.getName(),myBundle.getString("WP.Overwrite.Existing.File.title"), 
								JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
						{
							return;
						}
						
					}
					FileOutputStream fout = new FileOutputStream(tempFileName);
					try {
						// The whole StyledDocument is written with Java serialization, the form
						// doOpenCommand reads back; the file stream is closed in finally even when
						// writing fails.
						ObjectOutputStream oos = new ObjectOutputStream(fout);
						oos.writeObject(doc);
						oos.flush();
						oos.close();
					} finally {
						fout.close();
					}
					// Reached only after a successful write, so a failed save leaves the document
					// marked dirty.
					changesForSaving = false;
				}
				catch (IOException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(myFrame, e.toString(), myBundle.getString("WP.save.menu"), JOptionPane.ERROR_MESSAGE);
				}
			}
			else //save as .pdf
			{				
				if(!tempFileName.endsWith(".pdf")){
					tempFileName = tempFileName + ".pdf";
				}
				File tempFile = new File(tempFileName);
				if(tempFile.exists()){
					if(JOptionPane.showConfirmDialog(myFrame,myBundle.getString("WP.Overwrite.Existing.File")+tempFile.getName(),myBundle.getString("WP.Overwrite.Existing.File.title"), 
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
				// The PDF is painted from the pane on screen, and this branch leaves
				// changesForSaving as it was.
				paintToPDF(tempFile.getAbsolutePath(), myFrame.pane);
				// When isPDFEnambed returns false a message is shown; otherwise the Windows shell
				// opens the file with its associated application, and a launch failure is only
				// logged.
				if(!pdfService.isPDFEnambed()){
					JOptionPane.showMessageDialog(myFrame, "<html>"+myBundle.getString("WP.adobe.acrobat.not.found")+"<br/>"+myBundle.getString("WP.adobe.installer")+"</html>");					
				} else {
					try {// Open in the associated application
						Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler " + tempFile.getAbsolutePath());
					} catch (IOException e) {
						bug.logMessage(this, e.getLocalizedMessage());
					}
				} 
				}

		}
		}
	

	/**
	 * Replaces the current document with one deserialized from a .vav file; any failure, including
	 * a file that does not hold a StyledDocument, is logged and shown, and the pane keeps its old
	 * document.
	 */
	public void doOpenCommand(){		
		try{
			JFileChooser fc = new JFileChooser();
			// only allowing .vav files to be opened
			FileNameExtensionFilter filter = new FileNameExtensionFilter(myBundle.getString("WP.file.open.type"), "vav");
			fc.setFileFilter(filter);
			if(initialDirectory == null){
				initialDirectory = new File(workingDir);
				fc.setCurrentDirectory(initialDirectory);
			}else{
				fc.setCurrentDirectory(initialDirectory);
			}	
			int returnVal = fc.showOpenDialog(myFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String tempFileName = fc.getSelectedFile().getAbsolutePath();
				FileInputStream fin = new FileInputStream(tempFileName);
				try {
				BufferedInputStream bis = new BufferedInputStream(fin);
				ObjectInputStream ois = new ObjectInputStream(bis);
				doc = (StyledDocument) ois.readObject();
				ois.close();			
				} finally {
					fin.close();
				}
				// The new document is attached to the pane, and changesForSaving is left as it
				// was.
				myFrame.pane.setStyledDocument(doc);
				myFrame.validate();
			}
		}catch(Exception ex){
			bug.logMessage(this, ex.toString());
			JOptionPane.showMessageDialog(myFrame, ex.toString(), myBundle.getString("WP.open.menu"), JOptionPane.ERROR_MESSAGE);
		}
	}

	//*********insertImage
	public void doInsertImageCommand(Image image) {

		// Inserts the picture as an icon at the caret, replacing any selection; a null image is
		// ignored.
		if(image == null){
			return;
		}
		ImageIcon icon = new ImageIcon(image);		
		myFrame.pane.setEnabled(true);
		myFrame.pane.insertIcon(icon);
		myFrame.validate();
		changesForSaving = true;
	}
	
	/**
	 * Embeds a live ImageDisplayPanel at the caret instead of a flat icon, showing the media
	 * centred at scale 1 in a 500 by 600 area; a null wrapper is ignored.
	 */
	public void doInsertImageCommand(MediaSourceWrapper mediaImage) {
		if(mediaImage == null){
			return;
		}
		ImageDisplayPanel ourImage = new ImageDisplayPanel();
		ourImage.setScaleValue(1f);
		ourImage.setSize(500, 600);
		ourImage.setVisible(true);

		ourImage.setHorizonalJustification(ImageDisplayPanel.CENTER);
		ourImage.setVerticalJustification(ImageDisplayPanel.CENTER);
		ourImage.setMediaSourceWrapper(mediaImage);		
		myFrame.pane.insertComponent(ourImage);
		myFrame.validate();
		changesForSaving = true;
	}


	/**
	 * Method to write data about the default facility to the document
	 */
	public void doFacilityInfo() throws ApplicationException, OrmException{
		// Builds the default facility's block line by line and skips null fields; for example,
		// name Clinic, address 1 Main St, city Town, state ST, zip 12345 and phone 555-0100 give
		// 'Clinic\n1 Main St\nTown, ST 12345\n555-0100\n'.
		FacilityEntity facility = facilityService.getDefaultFacility();		
		String facilityName = "";
		// The caret position is read before the text is built; a position outside the document
		// raises BadLocationException, which is swallowed, so nothing is inserted.
		int currentPosition = myFrame.pane.getCaretPosition();

		try{			
			if(facility != null) {
				if(facility.getFacilityName() != null) {
					facilityName = facilityName + facility.getFacilityName()+"\n";
				}
				if(facility.getFacilityAddress1() != null) {
					facilityName = facilityName + facility.getFacilityAddress1()+"\n";
				}
				if(facility.getFacilityCity() != null) {
					facilityName = facilityName + facility.getFacilityCity()+", ";
				}
				if(facility.getFacilityStateProvince() != null) {
					facilityName = facilityName + facility.getFacilityStateProvince()+" ";
				}
				if(facility.getFacilityZipPostalCode() != null) {
					facilityName = facilityName + facility.getFacilityZipPostalCode()+"\n";
				}
				if(facility.getFacilityPhone() != null) {
					facilityName = facilityName + facility.getFacilityPhone()+"\n";
				}
				doc.insertString(currentPosition , facilityName, null);							
				changesForSaving = true;	
			}
		}catch(BadLocationException ble){} 
	}
	
	/**
	 * Method to write data about the current active patient and owner to the document
	 */
	public void doPatientInfo() throws ApplicationException, OrmException{
		// Patient and owner come straight from the service rather than from the stored
		// currentActivePatient.
		PatientEntity patient = patientService.getCurrentPatient();
		OwnerEntity owner = patientService.getCurrentOwner();
		String patientName = "";
		int currentPosition = myFrame.pane.getCaretPosition();

		try{			
			if(patient != null) {
				// First and last names share a line; if the last name is null, the first name is
				// left without a line break.
				if(patient.getPatientFirstName() != null) {
					patientName = patientName + patient.getPatientFirstName()+" ";
				}
				if(patient.getPatientLastName() != null) {
					patientName = patientName + patient.getPatientLastName()+"\n";
				}
				// The birth date is treated as epoch milliseconds and is formatted in the default
				// locale's medium style after the localized label.
				if(patient.getPatientDOB() != null) {
					DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
					Date dob = new Date(patient.getPatientDOB());							
					patientName = patientName + myBundle.getString("WP.birthday")+df.format(dob)+"\n";
				}
				doc.insertString(currentPosition , patientName, null);							
				changesForSaving = true;		
			}

			// The caret is read again rather than reusing the first position, so the owner block
			// goes wherever the caret sits after the patient text was inserted.
			int currentPosition2 = myFrame.pane.getCaretPosition();
			String ownerInfo = "";
			if(owner != null) {
				if(owner.getOwnerAddress1() != null){
					ownerInfo = ownerInfo +owner.getOwnerAddress1()+"\n";
				}	
				if(owner.getOwnerCity()!=null){
					ownerInfo = ownerInfo +owner.getOwnerCity()+", ";					
				}
				if(owner.getOwnerStateProvince()!=null){
					ownerInfo = ownerInfo + owner.getOwnerStateProvince()+" ";					
				}
				if(owner.getOwnerZipPostalCode()!=null){
					ownerInfo = ownerInfo + owner.getOwnerZipPostalCode()+"\n";					
				}
				if(owner.getOwnerDayPhone()!=null){
					ownerInfo = ownerInfo +owner.getOwnerDayPhone()+"\n";					
				}
				// The owner block is inserted even when the patient is null, as long as an owner
				// exists.
				doc.insertString(currentPosition2 , ownerInfo, null);							
				changesForSaving = true;		
			}
		}catch(BadLocationException ble){} 
	}
	
	/**
	 * Inserts the name of the procedure doctor into the word processor at current location of the cursor
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	public void doProviderInfo() throws ApplicationException, OrmException{
		
		// Reads the provider from the current patient; with no patient, nothing is inserted.
		PatientEntity patient = patientService.getCurrentPatient();
		
		int currentPosition = myFrame.pane.getCaretPosition();
		if(patient != null) {
			ProviderEntity provider = patient.getProvider();			
			String providerName = "";
			// Title, first name and last name are joined with spaces and the last name ends the
			// line, so 'Dr', 'Ann' and 'Lee' give 'Dr Ann Lee\n'.
			if(provider.getProviderTitle() != null) {
				providerName = providerName + provider.getProviderTitle() +" ";
			}
			if(provider.getProviderFirstName() != null) {
				providerName = providerName + provider.getProviderFirstName()+" ";
			}
			if(provider.getProviderLastName() != null) {
				providerName = providerName + provider.getProviderLastName()+"\n";
			}
			try{
				doc.insertString(currentPosition , providerName, null);				
			} catch(BadLocationException ble){
				//catch silently if the doctors name could not be inserted.
			}		
			// The dirty flag is set even when the insert was rejected.
			changesForSaving = true;		
		}
	}
	
	public void doColorCommand(){
		// The chooser starts at cyan and returns null on cancel, which leaves the text untouched.
		Color newColor = JColorChooser.showDialog(myFrame,"Color Chooser",Color.cyan);

		if(newColor != null) {
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setForeground(attribs,newColor);
			// Passing false merges only the foreground into the existing attributes of the
			// selection, so its font and style are kept.
			myFrame.pane.setCharacterAttributes(attribs,false);
			changesForSaving = true;		
		}

	}

	/**
	 * Renders the pane's current view onto a letter-size PDF page: the pane is sized to the page
	 * in pixels, the PDF graphics are offset and scaled from pixels to points, the background is
	 * filled white and the text view paints itself into the page. Everything is drawn into the
	 * first page's content, and errors are logged before the stream is closed.
	 */
	public void paintToPDF(String fileName, JTextPane component) {
		FileOutputStream fos = null;
		try {
			component.setBounds(0, 0,(int)convertToPixels(550),(int)convertToPixels(800));
			// Letter page with 50-point margins on every side.
			Document document  = new Document(PageSize.LETTER, 50, 50, 50, 50);

			fos = new FileOutputStream(fileName);
			BufferedOutputStream out = new BufferedOutputStream(fos);
			// The writer is bound to the file stream; document.open must come before
			// getDirectContent.
			PdfWriter writer = PdfWriter.getInstance(document, fos);

			document.open();
			PdfContentByte cb = writer.getDirectContent();
			cb.saveState();
			cb.concatCTM(1, 0, 0, 1, 0, 0); //Affine (identity) transformation

		//Letter paper dimensions in PostScript points, the same as the document's page size
		Graphics2D g2 = cb.createGraphics(PageSize.LETTER.getWidth(),PageSize.LETTER.getHeight() , new DefaultFontMapper(),false,0.75f);

		// In the combined transform, scaling happens before translation: pane pixels are
		// multiplied by pixelToPoint, so 733 pixels at 96 dpi become about 550 points, and the
		// result is then shifted by convertToPixels(20), about 26.7 units.
		AffineTransform oldT = new AffineTransform();
		oldT.translate(convertToPixels(20), convertToPixels(20));
		oldT.scale(pixelToPoint, pixelToPoint);

		g2.transform(oldT);

		g2.setColor(Color.WHITE);
		// Fills the pane's bounds, 0,0 to 733 by 1066 at 96 dpi, in white before the text is
		// drawn.
		g2.fill(component.getBounds());
		Rectangle like_print = getVisibleEditorRect(component);

		// The root view paints the document into the rectangle inside the insets, giving the same
		// layout the pane shows on screen.
		component.getUI().getRootView(component).paint(g2, like_print);
		

		// The graphics must be disposed and the state restored before document.close writes out
		// the page.
		g2.dispose();
		cb.restoreState();
		
		document.close();
		out.flush();
		out.close();
		
	} catch (Exception e) {
		bug.logMessage(this, e.getLocalizedMessage());
		if(fos != null){
			try {
				fos.close();
			} catch (IOException e2) {
				bug.logMessage(this, e2.getLocalizedMessage());
			}
		}
	}	
}

/**
 * Turns double buffering off in Swing's current repaint manager for the component;
 * enableDoubleBuffering turns it back on.
 */
public static void disableDoubleBuffering(Component c) {
	 RepaintManager.currentManager(c).setDoubleBufferingEnabled(false);
	}

	 public static void enableDoubleBuffering(Component c) {
	RepaintManager.currentManager(c).setDoubleBufferingEnabled(true);
	 }
	/**
	 * Pixels to points: 100 pixels at 96 dpi gives 75 points.
	 */
	public float convertToPoints(int pixels){
		return (pixels * pixelToPoint); 
	}
	/**
	 * Points to pixels: 550 points at 96 dpi gives 733.3 pixels, which the callers' int cast
	 * truncates to 733.
	 */
	public float convertToPixels(int points){
		return points/pixelToPoint;
	}

	/**
	 * Returns the editor's bounds moved to the origin and shrunk by its insets; for example, 733
	 * by 1066 with 3-pixel insets gives origin 3,3 and size 727 by 1060. Returns null if the
	 * editor has no size yet.
	 */
	protected Rectangle getVisibleEditorRect(JTextPane editor) {
		Rectangle alloc = editor.getBounds();
		if (alloc.width > 0 && alloc.height > 0) {
			alloc.y = alloc.x = 0;
			Insets ins = editor.getInsets();
			alloc.x += ins.left;
			alloc.y += ins.top;
			alloc.width -= ins.left + ins.right;
			alloc.height -= ins.top + ins.bottom;
			return alloc;
		}
		return null;
	}
	/**
	 * Fixed 10 by 10 pixel icon filled with one colour, used as the swatch beside each colour menu
	 * entry.
	 */
	class ColoredBox implements Icon {
		public ColoredBox(Color color) {
			this.color = color;
		}
		public void paintIcon(Component c, Graphics g, 
				int x, int y){
			g.setColor(color);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
		}
		public int getIconWidth() { return 10; }
		public int getIconHeight() { return 10; }
		Color color;
	}

	/**
	 * Creates and adds the filmstrip to the word processor.
	 * @throws ApplicationException
	 */
	private void generateFilmstrip() throws ApplicationException{
		
		// Needs myFrame and studyPushPullHelper to exist, so it runs only from
		// generateOurViewFrame after initialize; the panel goes on the frame's bottom edge.
		ourFilmStrip = this.filmstripService.generateFilmstrip(false);
						
		myFrame.add(ourFilmStrip.getJPanel(), BorderLayout.SOUTH);
				
		Dimension myDim = new Dimension(FILM_STRIP_HEIGHT,FILM_STRIP_HEIGHT);
		
		ourFilmStrip.getJPanel().setPreferredSize(myDim);
		ourFilmStrip.getJPanel().setMinimumSize(myDim);
		// The filmstrip displays the helper's media list, which reloadImages later clears and
		// refills before asking the filmstrip to update.
		ourFilmStrip.setSource(this.studyPushPullHelper);
		ourFilmStrip.setMediaList(this.studyPushPullHelper.getStudyMedia());
		// Registers this module so that thumbnail clicks arrive at filmstripThumbnailClicked.
		ourFilmStrip.addThumbnailClickedListener(this);
	}
	
	
	
	//*******ThumbnailClickedListener events**************//
	public void filmstripThumbnailClicked(MediaSourceWrapper passedMediaWrapper) throws ApplicationException{		
		// Takes the media's current frame at full size and inserts it as an icon; a frame wider or
		// taller than 500 pixels is cut to a quarter per side, so 1200 by 800 becomes 300 by 200,
		// while smaller frames keep their size.
		MediaItem myMedia = passedMediaWrapper.getMedia();		
		BufferedImage image = myMedia.getMediaFrame(myMedia.getCurrentFrame(), myMedia.getMediaWidth(), myMedia.getMediaHeight());
		Image scaledImage = null;
		if(image.getWidth()>500 ||image.getHeight()>500){
			scaledImage = image.getScaledInstance(image.getWidth()/4, image.getHeight()/4, 0);
		}
		else{
			scaledImage = image.getScaledInstance(image.getWidth(), image.getHeight() , 0);
		}
		this.doInsertImageCommand(scaledImage);		
	}	

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.patient.PatientListener#patientChangeEvent(com.renreria.lisa.modules.data.patient.OwnerEntity, com.renreria.lisa.modules.data.patient.PatientEntity, com.renreria.lisa.modules.data.study.StudyEntity)
	 */
	public void patientChangeEvent(OwnerEntity currentActiveOwner,PatientEntity currentActivePatient, StudyEntity currentActiveStudy) throws ApplicationException{
		// The frame has not been opened.
		if(myFrame == null){
			// Events are ignored while no frame is open, so the stored patient and study only
			// follow events received while the window exists.
			return;
		}
		// Nothing to do if the patient and study are unchanged.
		if (this.currentActivePatient != null
						&& this.currentActivePatient == currentActivePatient
						&& this.currentActiveStudy != null
						&& this.currentActiveStudy == currentActiveStudy) {
				// Skipped only when both stored values are non-null and the same objects arrive
				// again; a new patient, a new study or a null study always triggers a reload.
				return;
		}
		
		// Both fields are updated before reloading, so generateOurViewFrame and later events see
		// the new selection.
		this.currentActivePatient = currentActivePatient;
		this.currentActiveStudy = currentActiveStudy;
		
		if(currentActiveStudy == null){
			reloadImages(null);
		}
		else{
			reloadImages(currentActiveStudy);	
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.patient.PatientListener#studyUpdatedEvent(com.renreria.lisa.modules.data.study.StudyEntity)
	 */
	public void studyUpdatedEvent(StudyEntity updateStudy) throws ApplicationException{
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.patient.PatientListener#studyMediaLoadedEvent(com.renreria.lisa.modules.data.study.StudyEntity)
	 */
	public void studyMediaLoadedEvent(StudyEntity activeStudy)throws ApplicationException {
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.patient.PatientListener#studyCreatedEvent(com.renreria.lisa.modules.data.study.StudyEntity)
	 */
	public void studyCreatedEvent(StudyEntity newStudy)throws ApplicationException{
	}

	
	/**
	 * Nothing to do here for the word processor.
	 * @param organismLaunchForms
	 * @throws ApplicationException
	 */
	public void launchSpeciesBreedForm(JDialog organismLaunchForms)throws ApplicationException {
		
		
	}
	
		
	/**
	 * Method which retrieves the media items and creates a media source wrapper out of them to be passed to other
	 * view layers.
	 * @return List<MediaSourceWrapper>
	 */
	private List<MediaSourceWrapper> getPatientImages() throws ApplicationException, OrmException, IOException {
		// Collects one wrapper per series across all of the current patient's studies. Returns
		// null when there is no current patient or the patient has no id, and an empty list when
		// the patient has no studies.
		List<MediaSourceWrapper> patientImages = new ArrayList<MediaSourceWrapper>();
		if(patientService.getCurrentPatient()==null){
			return null;
		}
		Long patientId = patientService.getCurrentPatient().getId();
		if(patientId==null){
			return null;
		}
		List<Long> studyIds = studyDAO.retrieveStudyIdsForPatient(patientId);
		List<Long> seriesIds = null;
		for(Long studyId: studyIds){
			// The first study's series list becomes the accumulator, and each later study's ids
			// are appended to it.
			if(seriesIds==null){
				seriesIds = seriesDAO.retrieveAllSeriesIdsFromStudy(studyId, false);
			}else{
				seriesIds.addAll(seriesDAO.retrieveAllSeriesIdsFromStudy(studyId, false));
			}
			
		}
		// a patient without studies has no series
		if(seriesIds==null){
			return patientImages;
		}
		for(Long seriesId: seriesIds){
			MediaSourceWrapper imageHolder = new MediaSourceWrapper();						
			// Each series is loaded as a single media item, so each series becomes one filmstrip
			// thumbnail.
			imageHolder.setMedia(seriesDAO.retrieveSeriesAsMediaItem(seriesId, false));			
			patientImages.add(imageHolder);
		}	
		return patientImages;
	}
	/**
	 * Method which refreshes the information for the word processor filmstrip based on whether or not
	 * a new study was created, or a different patient was selected.
	 * @param currentActiveStudy Null if a patient was selected who has no studies.
	 * @throws ApplicationException
	 */
	private void reloadImages(StudyEntity currentActiveStudy) throws ApplicationException{
		
		// Refills the helper's media list with every series of the current patient when there is
		// no study, or with that study's media items when there is one, labelling thumbnails from
		// 1. On an ORM or IO error the exception goes to the ORM service and the method returns
		// with the list already cleared and the filmstrip not updated.
		List<MediaItem> allStudyMedia = null;
		List<MediaSourceWrapper> patientMedia = null;

		bug.logMessage(this, "reloadImages called.");		
		this.studyPushPullHelper.getStudyMedia().clear();

		if (currentActiveStudy == null){
			try {
				patientMedia = getPatientImages();

			} catch (OrmException e) {
				ormService.handleOrmException(e);
				return;
			} catch (IOException e) {
				ormService.handleOrmException(e);
				return;
			}
			int imageCounter = 1;
			if(patientMedia !=null){
				for(MediaSourceWrapper image:patientMedia){
					// Labels number the series 1, 2, 3 in the order they were collected.
					image.setLocalizedLabel(""+(imageCounter++));
					this.studyPushPullHelper.getStudyMedia().add(image);
				}
			}
		}else{
			try {
				allStudyMedia = seriesDAO.retrieveMediaItemsFromStudy(currentActiveStudy.getId(), false,false);
			} catch (OrmException e) {
				ormService.handleOrmException(e);
				return;
			} catch (IOException e) {
				ormService.handleOrmException(e);
				return;
			}
			int imageCounter = 1;
			for(MediaItem image:allStudyMedia){
				MediaSourceWrapper ourImageWrapper = new MediaSourceWrapper(image, ""+(imageCounter++));				
				this.studyPushPullHelper.getStudyMedia().add(ourImageWrapper);
			}
		}
		// Runs only after the list is fully rebuilt, so the filmstrip redraws once per reload.
		ourFilmStrip.updateFilmStrip();
	}
	
	
	//***************WordProcessorService Events********************//
	
	public void OpenWordProcessor() throws ApplicationException {
		// Service entry point; opens the editor window, or does nothing if it is already open.
		generateOurViewFrame();
	}
	
}
