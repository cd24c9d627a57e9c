package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.patient.SearchTableDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.pssc.PSSCListener;
import com.renreria.lisa.modules.pssc.PSSCService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.TextUtilities;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.ExpandVetoException;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * Module that shows patient search results in a tree table, with studies and series loaded lazily
 * under each patient.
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
PatientDAOListener {

	/**
	 * Fixed size applied to every search toolbar button.
	 */
	private final static Dimension SEARCH_TOOLBAR_BUTTON_SIZE = new Dimension(56, 56);

	/*
	 * Injected Services
	 */
	private DebuggerService bug;

	private GuiService guiService;

	private FormatService formatService;

	private PatientDAO patientDAO;

	private StudyDAO studyDAO;

	private SeriesDAO seriesDAO;

	private OrmService ormService;

	private ListService listService;

	private IconHelperService iconHelperService;

	private PSSCService psscService;

	/*
	 * Local class content
	 */
	private ResourceBundle myBundle = null;

	private PatientGuiPanel ourViewPanel = null;

	private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();

	/**
	 * Series IDs matched against each study when a patient is expanded. Studies without a matching
	 * series are dropped.
	 */
	private List<Long> seriesResults = new ArrayList<Long>();

	/**
	 * Set whenever a patient node is expanded. When the results are rebuilt, the patient with an
	 * equal DTO is expanded again.
	 */
	private PatientListDTO lastClickedPatientFromSearch = null;

	/*
	 * Local variable for changing search result layout
	 */
	boolean addMenuItems = true;
	/**
	 * Holds -1 until a column is dragged. It is then set from columnMoved and read by the sorter
	 * listener.
	 */
	int colNumber = -1;
	private JPopupMenu popup = null;

	/**
	 * Displays the results of a patient search in a JXTreeTable
	 * @throws OrmException
	 */
	@Deprecated
	private void displaySearchResultsInfoDisplay() throws ApplicationException, OrmException {

		bug.logMessage(this,"Start building results tab.");

		guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Status.Building.Search.Results"));

		// Clearing first stops repeated calls from stacking a second scroll pane and toolbar into
		// the panel.
		ourViewPanel.infoDisplayPanelInner.removeAll();

		MyNode parent = null;
		MyNode child = null;

		String resultSearch = myBundle.getString("Patient.Gui.Search.Results");
		/* The species and breed lists are loaded once and matched in memory
		 * against the IDs of each patient.
		 */
		List<KeyValueListItem> speciesList = null;
		List<KeyValueListItem> breedList = null;

		MyNode root = new MyNode();
		// The root carries a DTO with ID 0 only to hold the heading text. Because the root is
		// shown, its first column is the title line, and it is replaced by the no-results text
		// when the list is empty.
		root.setUserObject(new PatientListDTO(resultSearch, new Long(0)));
		root.setAllowsChildren(true);
		root.addColumn(resultSearch);

		// Both lists are loaded once here and matched in memory for every patient, instead of
		// being queried per row.
		speciesList = listService.generateList("species", null);
		breedList = listService.generateList("breed", null);

		long startTime = System.currentTimeMillis();

		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		// One ORM context serves every per-patient lookup in the loop. The finally block closes it
		// even if a lookup throws.
		OrmContext ormContext = ormService.getOrmContext( "PatientGuiModule.displaySearchResultsInfoDisplay");
		try {

			int numberOfResults = searchResults.size();
			
			bug.logMessage(this,"Total number of search results: " + numberOfResults);

			int itemNumber = 1;
			int f;

			for (Iterator<PatientListDTO> resultsIterator = searchResults.iterator();resultsIterator.hasNext();) {
				PatientListDTO result = (PatientListDTO)resultsIterator.next();
				// Progress is 1-based, so the last patient reports n of n. For example, 3 results
				// report 1/3, 2/3 and 3/3.
				guiService.setGuiWaitProgress(itemNumber++, numberOfResults);
				parent = new MyNode();
				parent.setAllowsChildren(true);
				parent.setPatient(true);
				parent.setUserObject(result);

				long start1 = System.currentTimeMillis();
				SearchTableDTO searchTableDTO = patientDAO.retrieveSearchResultEntry(result.getId(), ormContext);
				long end1 = System.currentTimeMillis();
				System.out.println("retrieveSearchResultEntry: " + (end1 - start1));

				// Null IDs become empty strings so the equals tests below never see null. Any ID
				// with no match keeps the default "None" species or "Other" breed text.
				String speciesId = searchTableDTO.speciesId;
				if (speciesId == null) speciesId = "";
				String breedId = searchTableDTO.breedId;
				if (breedId == null) breedId = "";
				String speciesDescription = myBundle.getString("Patient.Gui.None");
				String breedDescription = myBundle.getString("Patient.Gui.Other");

				/*
				 * Converting IDs into Strings.
				 */
				KeyValueListItem speciesItem;
				// This is a linear scan, so each patient costs one pass over the species list.
				for (f = 0; f<speciesList.size(); ++f) {
					speciesItem = speciesList.get(f);
					// List keys are cast to String, so the species and breed lists must use String
					// keys.
					if (((String)speciesItem.getKey()).equals(speciesId) == true) {
						speciesDescription = (String)speciesItem.getValue();
						break;
					}
				}

				KeyValueListItem breedItem;
				for (f = 0; f<breedList.size(); ++f) {
					breedItem = breedList.get(f);
					if (((String)breedItem.getKey()).equals(breedId) == true) {
						breedDescription = (String)breedItem.getValue();
						break;
					}
				}

				// Date of birth of patient
				Long dateOfBirth = searchTableDTO.DOB;
				DateFormat dateFormatDOB = null;
				String dobString = "---";

				// DOB holds epoch milliseconds. A missing value shows as "---".
				if (dateOfBirth != null) {
					dateFormatDOB = DateFormat.getDateInstance(DateFormat.MEDIUM);
					Date dateDOB = new Date(dateOfBirth.longValue());
					dobString = dateFormatDOB.format(dateDOB);
				}

				// Gender of patient
				String gender = TextUtilities.convertNullToEmptyString(searchTableDTO.gender);

				String lastStudy = "---";
				// lastStudyDate is read only when numStudies is positive. It must be non-null
				// whenever studies exist.
				if (searchTableDTO.numStudies > 0) {
					lastStudy = dateFormat.format(new Date(searchTableDTO.lastStudyDate.longValue()));
				}

				/*
				 * Add the columns of data to the patient node.
				 */
				if (formatService.isVetFormat()) {

					parent.addColumn(result.getName());
					parent.addColumn(searchTableDTO.patientId);
					parent.addColumn(searchTableDTO.owners);
					parent.addColumn(speciesDescription);
					parent.addColumn(breedDescription);
					parent.addColumn(dobString);
					parent.addColumn(gender);
					parent.addColumn(lastStudy);
					parent.addColumn("" + searchTableDTO.numStudies);
					parent.addColumn(searchTableDTO.providerFullName);
				}
				else if (formatService.isDentalFormat()) {

					parent.addColumn(result.getName());
					parent.addColumn(searchTableDTO.patientId);
					parent.addColumn(dobString);
					parent.addColumn(gender);
					parent.addColumn(lastStudy);
					parent.addColumn("" + searchTableDTO.numStudies);
					parent.addColumn(searchTableDTO.providerFullName);
				}

				/*
				 * Add the patient node to the root.
				 */
				root.add(parent);

				/*
				 * Placeholder child, replaced by the studies when the patient is expanded.
				 */
				child = new MyNode();
				child.setAllowsChildren(false);
				child.addColumn("Loading study records...");
				child.setStudyPlaceholder(true);
				parent.add(child);
			}
			if (numberOfResults == 0) {
				// With no results, the root heading itself becomes the "no results" message.
				root.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"), 0);
			}
		}
		finally {
			ormContext.close(true);
		}


		long endTime = System.currentTimeMillis();
		long totalTimeTaken = endTime - startTime;
		bug.logMessage(this,"Updating search tree total time: " + totalTimeTaken);

		System.out.println("searchTreeBuildTime: " + totalTimeTaken);

		long startTime1 = System.currentTimeMillis();

		/**
		 * Setup the treeModel based on the searchresult, including the column headers.
		 */
		DefaultTreeTableModel treeModelOrig = new DefaultTreeTableModel();

		if (formatService.isVetFormat()) {
			// Header order must stay in step with the vet addColumn sequence above.
			String[] columns = {
					myBundle.getString("Patient.Gui.Column.Patient.Study"),
					myBundle.getString("Patient.Gui.Column.ID"),
					myBundle.getString("Patient.Gui.Column.Owners.Vet"),
					myBundle.getString("Patient.Gui.Column.Species.Vet"),
					myBundle.getString("Patient.Gui.Column.Breed.Vet"),
					myBundle.getString("Patient.Gui.Column.DOB"),
					myBundle.getString("Patient.Gui.Column.Gender"),
					myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
					myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
					myBundle.getString("Patient.Gui.Column.Provider")
			};
			treeModelOrig.setColumnIdentifiers(Arrays.asList(columns));
		}
		else if (formatService.isDentalFormat()) {
			// Header order must stay in step with the dental addColumn sequence above.
			String[] columns = {
					myBundle.getString("Patient.Gui.Column.Patient.Study"),
					myBundle.getString("Patient.Gui.Column.ID"),
					myBundle.getString("Patient.Gui.Column.DOB"),
					myBundle.getString("Patient.Gui.Column.Gender"),
					myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
					myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
					myBundle.getString("Patient.Gui.Column.Dentist")
			};
			treeModelOrig.setColumnIdentifiers(Arrays.asList(columns));
		}

		/*
		 * Set the root for the search results
		 */
		treeModelOrig.setRoot(root);

		endTime = System.currentTimeMillis();
		totalTimeTaken = endTime - startTime1;
		System.out.println("modelBuildTime: " + totalTimeTaken);

		/**
		 * Displaying the search results in a JXTreeTable setting the tree model and the formatting
		 * of the tree.  
		 */
		final JXTreeTable displayTreeTable = new JXTreeTable(treeModelOrig);
		displayTreeTable.setRootVisible(true);
		displayTreeTable.setShowsRootHandles(false);
		displayTreeTable.setShowGrid(true);
		displayTreeTable.setColumnMargin(1);
		displayTreeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		displayTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		displayTreeTable.setScrollsOnExpand(true);
		displayTreeTable.setToggleClickCount(2);
		displayTreeTable.setEditable(false);

		/*
		 * Setup sorting on the search results.
		 */
		displayTreeTable.setAutoCreateRowSorter(true);
		// This final copy lets the sorter listener reach the unsorted root.
		final MyNode root1 = root;

		try {

			// On each completed sort, the tree is rebuilt from the original root by the column in
			// colNumber and swapped in as the new model root.
			displayTreeTable.getRowSorter().addRowSorterListener(new RowSorterListener() {

				public void sorterChanged(RowSorterEvent rowSorterEvent) {

					if (rowSorterEvent.getType().equals(RowSorterEvent.Type.SORTED)) {	

						guiService.setGuiWait(true);

						guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Sorting.message"));

						bug.logMessage(this,"Sorting column: " + colNumber);
						String columnName = displayTreeTable.getColumnName(colNumber);

						MyNode sortedRoot = sortTreeBasedOnColumnSelected(root1, colNumber, columnName);

						treeModelOrig.setRoot(sortedRoot);

						guiService.setGuiWait(false);
					}
				}				
			});

		}
		catch (java.lang.NullPointerException ex) {}

		displayTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener(){

			public void columnAdded(TableColumnModelEvent arg0) {
			}

			public void columnMoved(TableColumnModelEvent event) {
				// Records the column's index before the move. The sorter listener reads this
				// value.
				colNumber = event.getFromIndex();
			}

			public void columnMarginChanged(ChangeEvent arg0) {
			}

			public void columnRemoved(TableColumnModelEvent arg0) {
			}

			public void columnSelectionChanged(ListSelectionEvent arg0) {
			}				
		});

		// This final alias lets the expansion listener insert and remove nodes through the model.
		final DefaultTreeTableModel treeModel = treeModelOrig;

		List<TableColumn> columnList = displayTreeTable.getColumns();
		((TableColumn)columnList.get(0)).setMinWidth(200);

		JScrollPane scrollPane = new JScrollPane(displayTreeTable);

		ourViewPanel.infoDisplayPanelInner.add(scrollPane,BorderLayout.CENTER);

		/**
		 * Loads the studies of a patient when its node is expanded for the first time.
		 */
		displayTreeTable.addTreeWillExpandListener(new TreeWillExpandListener() {

			public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException{
			}

			// This runs before the node opens, so the study rows inserted here are already in
			// place when the patient row expands.
			public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {

				try {
					MyNode node = ((MyNode)treeExpansionEvent.getPath().getLastPathComponent());

					/*
					 * Only fill in the studies for nodes that are patients.
					 */
					if (node.isPatient() ) {

						MyNode child = (MyNode)node.getChildAt(0);

						// The placeholder is present only until the first expansion, so studies
						// are fetched once per patient. Later expansions skip straight to
						// recording the patient.
						if (child.isStudyPlaceholder()) {

							// The placeholder is removed through the model so the table is told
							// the row is gone.
							treeModel.removeNodeFromParent(child);

							PatientListDTO patientNode = (PatientListDTO)(node).getUserObject();

							List<StudyListDTO> studies = null;
							try {
								// If the lookup fails, the exception is handed to the ORM service
								// and studies stays null. The patient then gets the "no studies"
								// row instead.
								studies = studyDAO.retrieveStudiesForPatient(patientNode.getId());
							}
							catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}


							if (studies != null && studies.size() > 0) {

								StudyListDTO studyListDto;

								for (Iterator<StudyListDTO> studyListIterator = studies.iterator(); studyListIterator.hasNext();) {

									studyListDto = (StudyListDTO)studyListIterator.next();


									MyNode studyChild = new MyNode();
									studyChild.setStudy(true);
									studyChild.setAllowsChildren(false);					
									studyChild.addColumn(studyListDto.getName());
									studyChild.setUserObject(studyListDto);

									treeModel.insertNodeInto(studyChild, node, node.getChildCount());


									/**
									 * Creating the series entries and connecting them to their parent study.
									 * Studies without any matching series are removed again.
									 */
									Long id;
									Long studyID = null;
									SeriesEntity series = null;
									// Every study walks the whole seriesResults list and makes two
									// lookups per series ID, so the cost is studies × series × 2
									// queries. For example, 5 studies and 40 series IDs give 400
									// lookups on a single expand. When seriesResults is empty,
									// this block is skipped and every study is kept.
									if(!(seriesResults.isEmpty()) ){
										for (Iterator<Long> ii = seriesResults.iterator(); ii.hasNext();) {

											id = (Long) ii.next();
											try {
												series = seriesDAO.retrieveSeries(id);
												studyID = studyDAO.retreiveStudyforSeries(id);

												if(studyListDto.getId().equals(studyID) ){

													// Allowing children doubles as the marker that at
													// least one series matched this study. The check
													// after the loop reads it to decide whether the
													// study stays.
													studyChild.setAllowsChildren(true);
													MyNode studySeries = new MyNode();
													studySeries.setSeries(true);
													studySeries.setAllowsChildren(false);
													studySeries.setStudy(false);
													studySeries.addColumn("Image: " + series.getId());
													studySeries.setSeriesID(id);
													studySeries.setUserObject(id);
													treeModel.insertNodeInto(studySeries, studyChild, studyChild.getChildCount());						
												}
											}
											catch (ApplicationException e) {
												bug.logMessage(this,e.getMessage());
											}
											catch (OrmException e) {
												bug.logMessage(this,e.getMessage());
											}
										}

										// A study with no matching series is taken out of the tree
										// again. This only happens when seriesResults was
										// non-empty.
										if (studyChild.getAllowsChildren() == false) {
											studyChild.removeFromParent();
										}
									}
								}
							}
							else {
								/*
								 * In the case that there are no studies for a patient,
								 * we should indicate that to the user.
								 */
								MyNode noStudies = new MyNode();
								noStudies.setAllowsChildren(false);
								noStudies.addColumn(myBundle.getString("Patient.Gui.No.Studies.message"));
								treeModel.insertNodeInto(noStudies, node, node.getChildCount());
							}

							displayTreeTable.repaint();
						}

						PatientGuiModule.this.lastClickedPatientFromSearch = (PatientListDTO)node.getUserObject();		
					}
				}
				catch (ApplicationException e) {
					// An ApplicationException during expansion ends the application rather than
					// leaving a half-filled node.
					Application.getInstance().requestApplicationShutdown(e);
				}

			}	
		}
		);

		/**
		 * MouseListener, hides an open popup and passes the click on to the tree node handler.
		 */
		displayTreeTable.addMouseListener( new MouseListener() {

			public void mouseClicked(MouseEvent e) {

				try {
					// An open popup is hidden and dropped before the click is handled, so a stale
					// menu does not stay on screen.
					if (popup != null) {
						popup.setVisible(false);
						popup = null;
					}
					handleTreeNodeClicked(e, displayTreeTable);
				}
				catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			public void mousePressed(MouseEvent arg0) {}

			public void mouseReleased(MouseEvent arg0) {}
		}) ;

		/*
		 * Re-expand the patient that was last expanded in the search results.
		 */
		if (PatientGuiModule.this.lastClickedPatientFromSearch != null) {
			PatientListDTO actualPatientDTO;
			for (int i=0 ; i<displayTreeTable.getRowCount(); ++i) {

				MyNode row = (MyNode) displayTreeTable.getPathForRow(i).getLastPathComponent();

				if (row.isPatient()) {

					actualPatientDTO = (PatientListDTO)row.getUserObject();

					if (actualPatientDTO != null && actualPatientDTO.equals(PatientGuiModule.this.lastClickedPatientFromSearch)) {
						displayTreeTable.expandRow(i);
						break;
					}
				}
			}
		}		
		// Setup the search toolbar panel
		JPanel patientSearchMenuPanel = new JPanel();
		patientSearchMenuPanel.setLayout(new BoxLayout(
				patientSearchMenuPanel,BoxLayout.X_AXIS));

		/*
		 * Render buttons for every module that implements the PSSCListener
		 * interface. Place the buttons in a horizontal panel.
		 */
		List<String> psscCommandListeners = psscService.getRegisteredPSSCListeners();

		for (Iterator<String> listenerIterator = psscCommandListeners.iterator(); listenerIterator.hasNext();) {

			String listenerKey = (String)listenerIterator.next();
			PSSCListener listener = psscService.getPSSCListener(listenerKey);

			String listenerToolTip = listener.psscGetToolTip(listenerKey);
			Icon listenerButtonFace = listener.psscGetIcon(listenerKey);

			final JButton commandButton = new JButton();
			commandButton.setToolTipText(listenerToolTip);
			iconHelperService.updateButton(commandButton, listenerButtonFace);
			// The button name carries the listener key. The action handler reads it back and
			// passes it on as the command.
			commandButton.setName(listenerKey);
			
			// Setting preferred, minimum and maximum size to the same value keeps BoxLayout from
			// stretching or shrinking the 56×56 buttons.
			commandButton.setPreferredSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			commandButton.setMinimumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			commandButton.setMaximumSize(SEARCH_TOOLBAR_BUTTON_SIZE);

			commandButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionEvent) {

					/*
					 * Take the command button that was hit
					 * as passed in as the command to pass to the
					 * handler function.
					 */
					JButton button = (JButton)actionEvent.getSource();

					try {
						try {
							handleSearchCommandButton(button.getName(), displayTreeTable);
						}
						catch (OrmException e) {
							ormService.handleOrmException(e);
						}
						catch (IOException e) {
							ormService.handleOrmException(e);
						}
					}
					catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

			patientSearchMenuPanel.add(commandButton);
			// This puts a 5-pixel gap after each button.
			patientSearchMenuPanel.add(Box.createHorizontalStrut(5));
		}

		addMenuItems = false;

		ourViewPanel.infoDisplayPanelInner.add(patientSearchMenuPanel, BorderLayout.NORTH);

		// This clears the wait state, whose text was set at the start of the build.
		guiService.setGuiWait(false);
	}
}
