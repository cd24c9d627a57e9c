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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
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
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public class PatientGuiModule extends Module implements View, PatientListener,
											ProviderChangeListener,
											UserVetListener,
											PreferenceListener,
											PropertiesListener,
											UserChangeListener,
											ApplicationGoListener,
											WorklistListener,
											PatientDAOListener
											{

	private static final Dimension SEARCH_TOOLBAR_BUTTON_SIZE = new Dimension(56,56);

	// SERVICES ON WHICH WE DEPEND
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


	// MODULE SPECIFIC

	// Contains the localized names of the strings within the GUI
	private ResourceBundle myBundle = null;

	// The actual GUI displayed in this view
	private PatientGuiPanel ourViewPanel = null;

	// Patient search results
	private List<PatientListDTO> searchResults = new ArrayList<>();
	private List<Long> seriesResults = new ArrayList<>();

	// Keeps track of the last clicked row when a search is performed, then refreshed
	private PatientListDTO lastClickedPatientFromSearch = null;

	// searchResultsToolBar is the actual toolBar used
	private JScrollPane searchResultsScrollPanel;
	private JPanel searchResultsToolBar;

	private MyNode searchResultsRootNode;
	private DefaultTreeTableModel searchResultsTreeModelOrig;
	private JXTreeTable searchResultsTreeTable;
	private PatientListDTO searchResultsPatientDTO;
	private int searchResultsTotal = 0;

	// This is used for canceling/pausing search results display
	private boolean pauseSearchDisplay = false;
	boolean addMenuItems = true;

	int colNumber = -1;

	private JPopupMenu popup = null;

	// Builds the table used to display search results
	private void buildSearchResultsInfoDisplay() throws ApplicationException, OrmException
	{
		this.bug.logMessage(this, "Start building results tab.");

		ourViewPanel.infoDisplayPanelInner.removeAll();
		// Root node showing "no results" until entries are added

		String theSearchResultsStrin = myBundle.getString("Patient.Gui.Search.Results");
		this.searchResultsRootNode = new MyNode();
		// The root carries a PatientListDTO with id 0 so the tree can be labelled. Its first
		// column shows the "no results" text until patients are inserted.
		this.searchResultsRootNode.setUserObject(new PatientListDTO(theSearchResultsStrin, new Long(0)));
		this.searchResultsRootNode.setAllowsChildren(true);
		this.searchResultsRootNode.addColumn(theSearchResultsStrin);
			this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		this.searchResultsTreeModelOrig = new DefaultTreeTableModel(this.searchResultsRootNode);

		// Column names depend on the active format
		if (this.formatService.isVetFormat() == true) {
			// These identifiers define the column order that onRetrieveSearchResultEntryFinished
			// fills with addColumn. Change both places together.
			this.searchResultsTreeModelOrig.setColumnIdentifiers(Arrays.asList(new String[] {
				myBundle.getString("Patient.Gui.Column.Patient.Study"),
				myBundle.getString("Patient.Gui.Column.ID"),
				myBundle.getString("Patient.Gui.Column.Owners.Vet"),
				myBundle.getString("Patient.Gui.Column.Species.Vet"),
				myBundle.getString("Patient.Gui.Column.Breed.Vet"),
				myBundle.getString("Patient.Gui.Column.DOB"),
				myBundle.getString("Patient.Gui.Column.Gender"),
				myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
				myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
				myBundle.getString("Patient.Gui.Column.Provider")}));
		} else if (this.formatService.isDentalFormat() == true) {
			this.searchResultsTreeModelOrig.setColumnIdentifiers(Arrays .asList(new String[] {
				myBundle.getString("Patient.Gui.Column.Patient.Study"),
				myBundle.getString("Patient.Gui.Column.ID"),
				myBundle.getString("Patient.Gui.Column.DOB"),
				myBundle.getString("Patient.Gui.Column.Gender"),
				myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
				myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
				myBundle.getString("Patient.Gui.Column.Dentist")}));
		}

		this.searchResultsTreeTable = new JXTreeTable(this.searchResultsTreeModelOrig);
		this.searchResultsTreeTable.setRootVisible(true);
		this.searchResultsTreeTable.setShowsRootHandles(false);
		this.searchResultsTreeTable.setShowGrid(true);
		this.searchResultsTreeTable.setColumnMargin(1);
		this.searchResultsTreeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		this.searchResultsTreeTable.setAutoResizeMode(JXTreeTable.AUTO_RESIZE_LAST_COLUMN);
		this.searchResultsTreeTable.setScrollsOnExpand(true);
		// A double click toggles expansion, so single clicks are left to handleTreeNodeClicked.
		this.searchResultsTreeTable.setToggleClickCount(2);
		this.searchResultsTreeTable.setEditable(false);
		this.searchResultsTreeTable.setAutoCreateRowSorter(true);
		try {
			// On each completed sort, the whole tree is rebuilt and the model root is replaced
			// with the sorted copy. The busy indicator is shown while this runs.
			this.searchResultsTreeTable.getRowSorter().addRowSorterListener(new RowSorterListener(){
					public void sorterChanged(RowSorterEvent e) {
						if (e.getType().equals(RowSorterEvent.Type.SORTED)) {
							guiService.setGuiWait(true);
							guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Sorting.message"));

							String lastNodeSelected = null;

							bug.logMessage(this, "Sorting column: "+colNumber);
							// colNumber is -1 until a column move has been reported. After that it
							// holds the from index of the last move, not the column the user
							// clicked to sort.
							lastNodeSelected = searchResultsTreeTable.getColumnName(colNumber);
							MyNode sortedRootNode = sortTreeBasedOnColumnSelected(searchResultsRootNode, colNumber, lastNodeSelected);
							searchResultsTreeModelOrig.setRoot(sortedRootNode);
							guiService.setGuiWait(false);
						}
					}
				}
			);
		} catch (NullPointerException e) {
			// The table may have no row sorter; sorting is then skipped
		}

		this.searchResultsTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener(){
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {
				// This is the only place colNumber changes.
				colNumber=e.getFromIndex();
			}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});
 
		TableColumn nameColumn = this.searchResultsTreeTable.getColumns().get(0);
		nameColumn.setMinWidth(200);

		this.searchResultsScrollPanel = new JScrollPane(searchResultsTreeTable);
		ourViewPanel.infoDisplayPanelInner.add(this.searchResultsScrollPanel, BorderLayout.CENTER);

		// Add in a listener to retrieve study information for all patient children of tree panel, when expanded
		searchResultsTreeTable.addTreeWillExpandListener(new TreeWillExpandListener() {
					public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
						MyNode node = (MyNode)event.getPath().getLastPathComponent();
						try {
							// Are we a parent (Patient) node
							if (node.isPatient()) {
								MyNode firstChildNode = (MyNode)node.getChildAt(0);
								// Only the first expansion finds the placeholder. Later expansions
								// reuse the study nodes already inserted and do not query again.
								if (firstChildNode.isStudyPlaceholder()) {
									searchResultsTreeModelOrig.removeNodeFromParent(firstChildNode);
									// Get the node that was just selected to be expanded
									PatientListDTO clickedPatient = (PatientListDTO)node.getUserObject();
									// Retrieve the studies for this patient
									List<StudyListDTO> arrayOfClickedPatientStudies = null;
									// If the query fails, the exception is passed to ormService
									// and the list stays null. The patient then shows the "no
									// studies" info node.
									try{
										arrayOfClickedPatientStudies = studyDAO. retrieveStudiesForPatient(clickedPatient.getId());
									} catch (OrmException ex) {
										ormService.handleOrmException(ex);
									}

									if (arrayOfClickedPatientStudies != null && arrayOfClickedPatientStudies.size()>0){
										// For each study present in the return, create a node and insert it to
										// children of this patient node
										Iterator<StudyListDTO> it = arrayOfClickedPatientStudies.iterator();
										while (it.hasNext()) {

											StudyListDTO studyListDTO = it.next();
											MyNode studyNode = new MyNode();
											studyNode.setStudy(true);
											studyNode.setAllowsChildren(false);
											studyNode.addColumn(studyListDTO.getName());
											studyNode.setUserObject(studyListDTO);
											searchResultsTreeModelOrig.insertNodeInto (studyNode, node, node.getChildCount());

											// Adds the matching series of this study as image nodes
									        if (!seriesResults.isEmpty()) {

									        	// Every study scans every series result, with two
									        	// DAO calls per series. For 4 studies and 5 series
									        	// that is 40 calls on expansion.
									        	for (Long sr : seriesResults) {
										        	SeriesEntity se = null;
														try {
															se = seriesDAO.retrieveSeries(sr);
															// The series is linked to this study only through
															// the study id returned here. A failure is logged
															// and that series is skipped.
															Long studyId = studyDAO.retreiveStudyforSeries(sr);
															if(studyListDTO.getId().equals(studyId)) {
																studyNode.setAllowsChildren(true);

																MyNode imageNode = new MyNode();
																imageNode.setSeries(true);
																imageNode.setAllowsChildren(false);
																imageNode.setStudy(false);
																imageNode.addColumn("Image: "+se.getId());
																imageNode.setSeriesID(sr);
																imageNode.setUserObject(sr);
																searchResultsTreeModelOrig.insertNodeInto(imageNode, studyNode, studyNode.getChildCount());
															}
														} catch (ApplicationException e) {
															bug.logMessage(this,e.getMessage());
														} catch (OrmException e) {
															bug.logMessage (this,e.getMessage());
														}
										        	}
										        	if (studyNode.getAllowsChildren() != true){
										        		studyNode.removeFromParent();
										        	}
									        	}
											}
										}else{
											MyNode infoNode = new MyNode();
											infoNode.setAllowsChildren(false);
											infoNode.addColumn(myBundle.getString("Patient.Gui.No.Studies.message"));
											searchResultsTreeModelOrig.insertNodeInto(infoNode, node, node.getChildCount());
										}
										searchResultsTreeTable.repaint();
								}
								// Any expansion of a patient row records it.
								// buildSearchResultsInfoDisplay uses this to re-expand the same
								// patient after a rebuild.
								lastClickedPatientFromSearch=(PatientListDTO)node.getUserObject();
							}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}

					public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
				}
		);

		searchResultsTreeTable.addMouseListener(new MouseListener(){
				public void mouseClicked (MouseEvent event) {
					try {
						if(null != popup){
							// Any open popup is closed and dropped before the click is handled, so
							// a stale menu never stays over the table.
							popup.setVisible(false);
							popup=null;
						}
						handleTreeNodeClicked(event, searchResultsTreeTable);
					} catch (ApplicationException e){
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
				public void mouseEntered (MouseEvent event){}
				public void mouseExited (MouseEvent event){}
				public void mousePressed (MouseEvent event){}
				public void mouseReleased (MouseEvent event){}
			}
		);

		// Only rows visible at build time are checked. The first row whose DTO equals the
		// remembered patient is expanded.
		if (lastClickedPatientFromSearch != null){
	  			for (int i = 0; i < this.searchResultsTreeTable.getRowCount(); i++){
	  				TreePath path = this.searchResultsTreeTable.getPathForRow(i);
	  				MyNode nodeToCheck = (MyNode)path.getLastPathComponent();

	  				if (nodeToCheck.isPatient() ){
	  					PatientListDTO pDTO = (PatientListDTO)nodeToCheck.getUserObject();
	  					if (pDTO != null && pDTO.equals(lastClickedPatientFromSearch)){
	  							this.searchResultsTreeTable.expandRow(i);
	  					break;
	  					}
	  				}
				}
		}

		// Search toolBar on north of search results panel
	    JPanel searchToolBar = new JPanel();
		final BoxLayout searchLayout = new BoxLayout(searchToolBar, BoxLayout.X_AXIS);
		searchToolBar.setLayout(searchLayout);

		for (final String listenerName: psscService.getRegisteredPSSCListeners()) {

			final PSSCListener listener = psscService.getPSSCListener(listenerName);

			String tooltip = listener.psscGetToolTip(listenerName);
			Icon icon = listener.psscGetIcon(listenerName);

			final JButton button = new JButton();
			button.setToolTipText(tooltip);
			this.iconHelperService.updateButton(button, icon);
			// The button name carries the PSSC listener name. The action handler dispatches on it,
			// so it must stay unique per listener.
			button.setName(listenerName);
			// BoxLayout honours the maximum size. Setting all three sizes keeps every button at 56
			// by 56 instead of stretching along the toolbar.
			button.setPreferredSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.setMinimumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.setMaximumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							JButton searchCommandButton = (JButton)ae.getSource();
							try {
								try {
									handleSearchCommandButton(searchCommandButton.getName(), searchResultsTreeTable);
								} catch (OrmException e) {
									ormService.handleOrmException(e);
								} catch (IOException e) {
									ormService.handleOrmException(e);
								}
							} catch (ApplicationException e) {
								Application.getInstance().requestApplicationShutdown(e);
							}
						}
					});
			searchToolBar.add(button);
			searchToolBar.add( Box.createHorizontalStrut(5) );
		}
		// This is cleared after the first toolbar build.
		this.addMenuItems = false;
		ourViewPanel.infoDisplayPanelInner.add(searchToolBar, BorderLayout.NORTH);
		this.searchResultsToolBar = searchToolBar;
		guiService.setGuiWait(false);
	}

	// Updates the existing search results with currently cached list
	private void updateSearchResultsInfoDisplay() throws ApplicationException, OrmException {

		bug.logMessage(this, "Starting updateSerchReultsInfoDisplay.");
		// Short delay before the tree is rebuilt
		try {
			// Waits 500 ms before the tree is rebuilt. An interruption is only logged, and the
			// rebuild goes ahead anyway.
			Thread.sleep(500);
		} catch (Exception e) {
			bug.logMessage(this, "Error in delay buildSerchReultsInfoDisplay Method.");
		}

		String theSearchResultsStrin = myBundle.getString("Patient.Gui.Search.Results");
		this.searchResultsRootNode = new MyNode();
		this.searchResultsRootNode.setUserObject(new PatientListDTO(theSearchResultsStrin, new Long(0)));
		this.searchResultsRootNode.setAllowsChildren(true);
		this.searchResultsRootNode.addColumn(theSearchResultsStrin);
		// A fresh root discards any rows from the previous search before the new total is taken.
		this.searchResultsTreeModelOrig.setRoot(this.searchResultsRootNode);
		this.searchResultsTotal = this.searchResults.size();
			if (this.searchResults.isEmpty()) {
				this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		} else {
			retrieveSearchResultEntry(this.ormService.getOrmContext("PatientGuiModule.displaySearchResultsInfoDisplay"));
		}
	}

	private void resumeSearchResultsInfoDisplay() throws ApplicationException, OrmException {
		if (this.searchResults.isEmpty()) {
			this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		} else {
			retrieveSearchResultEntry(this.ormService.getOrmContext("PatientGuiModule.displaySearchResultsInfoDisplay"));
		}
	}

	// Iterates through the search results and requests search result entry
	private void retrieveSearchResultEntry(final OrmContext passedCtx) {
		// Each call handles at most one entry and runs on the Swing event thread. The next entry
		// is requested only from onRetrieveSearchResultEntryFinished, so the display is a chain of
		// single DAO round trips, and the UI can repaint between entries.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					try {
						if (PatientGuiModule.this.searchResults.isEmpty()){
							// All finished - end
							guiService.setGuiWait(false);
							PatientGuiModule.this.searchResultsPatientDTO= null;
							PatientGuiModule.this.searchResultsTotal = 0;
							if (passedCtx != null) {
								passedCtx.close(true);
							}
						} else if (PatientGuiModule.this.pauseSearchDisplay) {
							guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Searching.Resume.message"));
							if (passedCtx != null) {
								passedCtx.close(true);
							}
						} else {
							// Sends next entry for display
							PatientGuiModule.this.searchResultsPatientDTO = (PatientListDTO)searchResults.remove(0);
							patientDAO.retrieveSearchResultEntry(PatientGuiModule.this.searchResultsPatientDTO.getId(), passedCtx);
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					bug.logMessage(this, "Application Exception: "+e);
				}
			}
		});
	}

	//      Patient DAO Methods

	@Override
	public void onRetrieveSearchResultEntryFinished(final SearchTableDTO patientToDisplay, final OrmContext context) {

		try {
			System.out.println("onRetrieveSearchResultEntryFinished, n:" + this.searchResults.size());
			List<KeyValueListItem> arrayOfSpeciesKVListItems = this.listService.generateList("species", null);
			List<KeyValueListItem> arrayOfBreedsKVListItems = this.listService.generateList("breed", null);
			DateFormat df =  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// searchResultsTotal is taken before any entry is removed, so this is entries done
			// against the total. With 10 results and 3 still queued it reports 7 of 10.
			guiService.setGuiWaitProgress(this.searchResultsTotal - this.searchResults.size(), this.searchResultsTotal);
			guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Searching.message"));

			final MyNode parent = new MyNode();
			parent.setAllowsChildren(true);
			parent.setPatient(true);
			// The user object is the DTO that retrieveSearchResultEntry removed for this request.
			// The SearchTableDTO only supplies the column values.
			parent.setUserObject(this.searchResultsPatientDTO);

			String speciesId = patientToDisplay.speciesId;
			if(speciesId == null) {
				speciesId = "";
			 }

			String breedId = patientToDisplay.breedId;
			if(breedId == null) {
				breedId = "";
			}

			// These bundle labels remain when no species or breed key matches, including when the
			// id was null.
			String speciesLabel = this.myBundle.getString("Patient.Gui.None");
			String breedLabel = this.myBundle.getString("Patient.Gui.Other");

			Iterator<KeyValueListItem> it = arrayOfSpeciesKVListItems.iterator();
			while (it.hasNext()) {
				KeyValueListItem item = it.next();
				if (item.getKey().equals(speciesId)) {
					speciesLabel = item.getValue();
					break;
				}
			}
			it = arrayOfBreedsKVListItems.iterator();
			while (it.hasNext()) {
				KeyValueListItem item = it.next();
				if (item.getKey().equals(breedId)) {
					breedLabel = item.getValue();
					break;
				}
			}
			Long theDOB = patientToDisplay.DOB;
			String formattedDOB = "---";
			// DOB is epoch milliseconds. When it is null, "---" is shown.
			if (theDOB != null) {
				DateFormat DOBformat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				formattedDOB = DOBformat.format(new Date(theDOB));
			}
			String genderString = TextUtilities.convertNullToEmptyString(patientToDisplay.gender);
			String theDate = "---";
			// The last study date is formatted only when the patient has at least one study.
			// Otherwise "---" is shown.
			if (patientToDisplay.numStudies>0){
				theDate=df.format(new Date(patientToDisplay.lastStudyDate));
			}
			// The order and count of these columns must match the identifiers set in
			// buildSearchResultsInfoDisplay: 10 for vet and 7 for dental. When neither format is
			// active, no columns are added.
			if (this.formatService.isVetFormat() == true) {
				parent.addColumn(this.searchResultsPatientDTO.getName());
				parent.addColumn(patientToDisplay.patientId);
				parent.addColumn(patientToDisplay.owners);
				parent.addColumn(speciesLabel);
				parent.addColumn(breedLabel);
				parent.addColumn(formattedDOB);
				parent.addColumn(genderString);
				parent.addColumn(theDate);
				parent.addColumn(patientToDisplay.numStudies +"");
				parent.addColumn(patientToDisplay.providerFullName);
			} else if (this.formatService.isDentalFormat() == true) {
				parent.addColumn(this.searchResultsPatientDTO.getName());
				parent.addColumn(patientToDisplay.patientId);
				parent.addColumn(formattedDOB);
				parent.addColumn(genderString);
				parent.addColumn(theDate);
				parent.addColumn(patientToDisplay.numStudies +"");
				parent.addColumn(patientToDisplay.providerFullName);
			}

			this.searchResultsTreeModelOrig.insertNodeInto(parent, this.searchResultsRootNode, this.searchResultsRootNode.getChildCount());

			// Add a placeholder node so that our tree can have a handle on it for loading study info
			MyNode newNode = new MyNode();
			newNode.setAllowsChildren(false);
			newNode.addColumn("Loading study records...");
			newNode.setStudyPlaceholder(true);
			this.searchResultsTreeModelOrig.insertNodeInto(newNode, parent, parent.getChildCount());

			// Expand the root row
			if (!this.searchResultsTreeTable.isExpanded(0)) {
				this.searchResultsTreeTable.expandRow(0);
			}
			// Requests the next entry with the same context. If an ApplicationException is thrown
			// above, this line is never reached and no further entries are requested.
			retrieveSearchResultEntry(context);
			return;

		} catch (ApplicationException e) {
			bug.logMessage(this, "Application Exception: "+e);
		}
	}
}
