package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Patient view: quick-search buttons, a sortable search results tree table and a patient info
 * panel, which share one info area with two tabs.
 */
public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener
{

  /**
   * Tab 1 is the search results tab, as selected in setInfoDisplayMode.
   */
  private int lastTab = 1;

  // Supporting Services
  private DebuggerService bug;

  private PatientService patientService;

  private GuiService guiService;

  private FormatService formatService;

  private OrmService ormService;

  private ListService listService;

  // Resource Bundle
  private ResourceBundle myBundle = null;

  private PatientGuiPanel ourViewPanel = null;

  private LargeDatabaseDialog ldd = null;

  // Search Results
  private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();

  private List<Long> seriesResults = new ArrayList<Long>();

  /**
   * True only while this class selects a tab itself.
   */
  private boolean disableTabChangeEvents = false;

  private enum InfoMode {
    SEARCH_RESULTS, PATIENT_INFO, NONE;

  }

  /**
   * Null until the first setInfoDisplayMode call that finishes.
   */
  private InfoMode currentInfoMode = null;

  /**
   * Refills the breed search combo box from the "breed" list. Removing the old items first keeps
   * repeated calls from adding duplicates. An ApplicationException requests application shutdown.
   */
  public void retrieveAllBreedListFillComboBox()
  {
    try {
      List breeds = listService.generateList("breed", null);

      // Collections.sort uses the items' natural order, so every element must be Comparable; the
      // loop below treats each element as a KeyValueListItem.
      Collections.sort(breeds);

      ourViewPanel.breedSearchComboBox.removeAllItems();
      for (Iterator<KeyValueListItem> i = breeds.iterator(); i.hasNext();) {
        ourViewPanel.breedSearchComboBox.addItem(i.next());
      }

    } catch (ApplicationException cve) {
      Application.getInstance().requestApplicationShutdown(cve);
    }

  }

  /**
   * Sets labels, tooltips and click handlers for the quick-search buttons. Listeners are added on
   * every call, so calling this twice would run each search twice per click.
   */
  private void generateQuickSearchGui() throws ApplicationException
  {
    ourViewPanel.todayYesterdayQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Recent"));
    ourViewPanel.deletedPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.deleted"));
    ourViewPanel.flaggedPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Flagged"));
    ourViewPanel.lastMonthQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.month"));
    // When neither vet nor dental format is active, the STAT button keeps its previous label.
    if (formatService.isVetFormat()) {
      ourViewPanel.statPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.STAT"));
    } else if (formatService.isDentalFormat()) {
      ourViewPanel.statPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Emergency"));
    }
    ourViewPanel.showAllPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.ALL"));
    ourViewPanel.worklistQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Worklist"));

    ourViewPanel.todayYesterdayQSButton.setToolTipText(myBundle.getString("Patient.Gui.recent.Tooltip"));
    ourViewPanel.deletedPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.Deleted.Tooltip"));
    ourViewPanel.flaggedPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.Flagged.Tooltip"));
    ourViewPanel.lastMonthQSButton.setToolTipText(myBundle.getString("Patient.Gui.Month.Tooltip"));
    ourViewPanel.statPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.STAT.Tooltip"));
    ourViewPanel.showAllPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.All.Tooltip"));
    ourViewPanel.worklistQSButton.setToolTipText(myBundle.getString("Patient.Gui.worklist.tooltip"));

    ourViewPanel.todayYesterdayQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        // ORM errors go to the ORM service's handler. An ApplicationException from the search or
        // from that handler requests application shutdown. The other buttons follow the same
        // pattern.
        try {
          try {
            commandTodayYesterdayQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }
      }
    });

    ourViewPanel.deletedPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        try {
          try {
            commandDeletedPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }
      }
    });

    ourViewPanel.flaggedPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandFlaggedPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.lastMonthQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandLastMonthQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.statPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandStatPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.showAllPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandAllPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }

      }
    });
    ourViewPanel.worklistQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandWorklistPatientQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }

      }
    });
  }

  // ------------
  // TreeTable Functions
  private JScrollPane searchResultsScrollPanel;

  private JPanel searchResultsToolBar;

  private JXTreeTable searchResultsTreeTable;

  private PatientInfoPanel ourPatientInfoPanel = null;

  /**
   * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGo()
   */
  @Override
  public void processGo() throws ApplicationException
  {}

  /**
   * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGoVisual()
   */
  @Override
  public void processGoVisual() throws ApplicationException
  {}

  /**
   * Shows the worklist search results.
   * 
   * @param results
   *          The patients found, or null if there are none to show.
   */
  @Override
  public void worklistResultsReady(List<PatientListDTO> results)
  {
    // The field is set before the null check, so a null result leaves searchResults null and only
    // ends the wait state.
    searchResults = results;
    if (searchResults == null) {
      guiService.setGuiWait(false);
      return;
    }

    // Series ids from an earlier search do not belong to these results.
    if (!(seriesResults.isEmpty()))
      seriesResults.clear();

    // Errors are logged and not rethrown, so the wait state is still cleared below.
    try {
      setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
    } catch (ApplicationException ae) {
      bug.logMessage(this, "Application Exception: " + ae);

    } catch (OrmException oe) {
      bug.logMessage(this, "ORM Exception: " + oe);

    }
    // Tab 1 is the search results tab selected above.
    lastTab = 1;
    guiService.setGuiWait(false);
  }

  /**
   * Switches the info area between search results on tab 1 and patient info on tab 0.
   * currentInfoMode changes only when the switch finishes, so an exception leaves the old mode in
   * place.
   */
  private void setInfoDisplayMode(InfoMode mode) throws ApplicationException, OrmException
  {
    bug.logMessage(this, "setInfoDisplayMode called - make sure this is not called twice each time!!!");
    
    // Leaving patient info, or showing it again, drops the info panel so it is built anew.
    if (currentInfoMode == InfoMode.PATIENT_INFO)
    {
    	ourPatientInfoPanel = null;
    }
    if (mode == InfoMode.SEARCH_RESULTS) {
      if (searchResultsTreeTable == null) {
        buildSearchResultsInfoDisplay();
      }
      else if (currentInfoMode == InfoMode.PATIENT_INFO) {
        ourViewPanel.infoDisplayPanelInner.removeAll();
        ourViewPanel.infoDisplayPanelInner.add(searchResultsScrollPanel, BorderLayout.CENTER);
        ourViewPanel.infoDisplayPanelInner.add(searchResultsToolBar, BorderLayout.NORTH);
      } else {
        // searchResults treetable already exists, but just change it out with
        // the new values ....
        updateSearchResultsInfoDisplay();
      }

      // The large-database dialog is closed once results are on screen.
      if (ldd != null) {
        ldd.dispose();
        ldd = null;
      }

      // Select the matching tab without firing tab change events
      if (ourViewPanel.infoTabPane.getSelectedIndex() != 1) {
        disableTabChangeEvents = true;
        ourViewPanel.infoTabPane.setSelectedIndex(1);
        disableTabChangeEvents = false;
      }

    } else if (mode == InfoMode.PATIENT_INFO) {
      displayPatientInfoDisplay();

      // Select the matching tab without firing tab change events
      if (ourViewPanel.infoTabPane.getSelectedIndex() != 0 ) {
        disableTabChangeEvents = true;
        ourViewPanel.infoTabPane.setSelectedIndex(0);
        disableTabChangeEvents = false;
      }

    } else if (mode == InfoMode.NONE) {
      // NONE empties the panel and shows a label, then throws, so currentInfoMode and the clear
      // button are left as they were.
      ourViewPanel.infoDisplayPanelInner.removeAll();
      JLabel noneLabel = new JLabel("What should we say when this is in NONE mode?");
      ourViewPanel.infoDisplayPanelInner.add(noneLabel);

      throw new ApplicationException("Error 218: NONE mode not supported at this time.");
    }

    currentInfoMode = mode;

    // The clear button is enabled only while a current patient exists.
    if (patientService.getCurrentPatient() == null) {
      ourViewPanel.clearPatientButton.setEnabled(false);
    } else {
      ourViewPanel.clearPatientButton.setEnabled(true);
    }

    // After removeAll and add, Swing needs revalidate to lay out the new children and repaint to
    // draw them.
    ourViewPanel.revalidate();
    ourViewPanel.repaint();
  }

  /**
   * Column of the previous sort, used to decide whether to toggle reverse.
   */
  int lastColNum = 0;

  boolean reverse = false;

  /**
   * Sorts the children of treeToBeSorted in place by one column and returns that same node. Every
   * row is compared with every later one, so 1,000 rows take 499,500 comparisons.
   */
  private MyNode sortTreeBasedOnColumnSelected(MyNode treeToBeSorted, int colNumToSortOn, String colTitle)
  {
    int val = colNumToSortOn;
    // A negative column returns the tree untouched, without changing reverse or lastColNum.
    if (val < 0)
      return treeToBeSorted;
    MyNode root = new MyNode();

    // Sorting on the same column again toggles the sort order
    if (colNumToSortOn == lastColNum) {
      if (reverse) {
        reverse = false;
      } else {
        reverse = true;
      }
    } else {
      reverse = false;
    }

    int nodeCount = 0;
    // Collator orders text by the default locale's rules; its compare(Object, Object) casts both
    // values to String.
    Collator col = Collator.getInstance();

    // Put the parent/root node into a root parent variable
    root = treeToBeSorted;

    // With one child the method returns before lastColNum is recorded, although reverse has
    // already flipped.
    nodeCount = root.getChildCount();

    // If there is only one child node there is no sorting needed
    if (root.getChildCount() == 1)
      return root;

    boolean isDateColumn = false;

    // Parsing uses the default locale's MEDIUM date form, or SHORT date-time for the last-study
    // columns, so the displayed text must have been formatted the same way.
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    // Date columns are recognised only by these header titles; any other title is collated as
    // text.
    if (colTitle.equals("DOB")) {
      isDateColumn = true;
      dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
    
    if ((colTitle.equals("Last Study")) || (colTitle.equals("Último estudio")) ) {
      isDateColumn = true;
      dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
    }

    if (reverse) {
      for (int i = 0; i < nodeCount; i++) {
        for (int k = (i + 1); k < nodeCount; k++) {
          boolean needToMove = false;
          Object lastCol = root.getChildAt(i).getValueAt(colNumToSortOn);
          Object nextCol = root.getChildAt(k).getValueAt(colNumToSortOn);
          
          if (!(isDateColumn)) {
            // Reverse mode moves row k up when it collates after row i, giving descending rows;
            // equal values never move.
            if (col.compare(root.getChildAt(i).getValueAt(colNumToSortOn), root.getChildAt(k).getValueAt(colNumToSortOn)) < 0) needToMove = true;
            
            if (needToMove) {
              // A moved row is rebuilt, not moved. Its columns are copied as strings and its
              // children are replaced by one "Loading study records..." placeholder, so any study
              // rows already loaded under it are dropped and a Date value becomes its toString
              // text.
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              // The copy goes in above row i; removing at k+1 afterwards keeps the child count at
              // nodeCount, so the loop bounds stay valid.
              root.insert(node, i);

              MyNode student = new MyNode();
              student.setAllowsChildren(false);
              student.addColumn("Loading study records...");
              student.setStudyPlaceholder(true);
              node.add(student);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          } else {
            // Parse the displayed text back into a date
            Date lastDate = null;
            Date nextDate = null;

            if (!(lastCol instanceof Date)) {
              try {
                lastDate = dateFormat.parse(lastCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if (!(nextCol instanceof Date)) {
              try {
                nextDate = dateFormat.parse(nextCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            // A pair is swapped only when both values parse to dates; if either fails, the failure
            // is logged and the pair stays as it is.
            if ((lastDate != null) && (nextDate != null)) {

              if (lastDate.before(nextDate)) {
                needToMove = true;
              }

            }
            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode student = new MyNode();
              student.setAllowsChildren(false);
              student.addColumn("Loading study records...");
              student.setStudyPlaceholder(true);
              node.add(student);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          }
        }
        // Report sort progress
        guiService.setGuiWaitProgress(i, nodeCount);
      }
    }
    else {
      for (int i = 0; i < nodeCount; i++) {
        for (int k = (i + 1); k < nodeCount; k++) {
          boolean needToMove = false;
          Object lastCol = root.getChildAt(i).getValueAt(colNumToSortOn);
          Object nextCol = root.getChildAt(k).getValueAt(colNumToSortOn);

          if (!(isDateColumn)) {
            // Normal mode moves row k up when it collates before row i, giving ascending rows;
            // equal values never move.
            if (col.compare(lastCol, nextCol) > 0) needToMove = true;

            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode student = new MyNode();
              student.setAllowsChildren(false);
              student.addColumn("Loading study records...");
              student.setStudyPlaceholder(true);
              node.add(student);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          } else {
            // Parse the displayed text back into a date
            Date lastDate = null;
            Date nextDate = null;

            if (!(lastCol instanceof Date)) {
              try {
                lastDate = dateFormat.parse(lastCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if (!(nextCol instanceof Date)) {
              try {
                nextDate = dateFormat.parse(nextCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if ((lastDate != null) && (nextDate != null)) {

              if (lastDate.after(nextDate)) {
                needToMove = true;
              }

            }
            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);
              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode student = new MyNode();
              student.setAllowsChildren(false);
              student.addColumn("Loading study records...");
              student.setStudyPlaceholder(true);
              node.add(student);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          }
        }
        // Report sort progress
        guiService.setGuiWaitProgress(i, nodeCount);
      }
    }

    // Recorded only after the sort loops finish, so the next call can tell whether the same column
    // was chosen again.
    lastColNum = colNumToSortOn;
    return root;
  }
}
