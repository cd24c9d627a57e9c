package com.renreria.lisa.modules.recyclebin;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.Thumbnail;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Displays the media recycle bin, which allows for the restoration or
 * permanent deletion of a deleted series/study.
 */
public class MediaRecycleBinGui extends Module implements View
    {
    /**
     * The same size is used to scale the icon and as the label's preferred, minimum and maximum
     * size, so each thumbnail cell stays 96 by 96 pixels.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96); // Thumbnail image.

    private final static String VIEW_NAME = "mediaRecycleBin"; // The name of
                                                               // this view.
    private DebuggerService bug;
    private WindowViewService windowViewService;
    private OrmService ormService;
    private GuiService guiService;
    private ResourceBundle myBundle = null;
    private SeriesDAO seriesDAO; // The series DAO.
    private StudyDAO studyDAO; // The study DAO.
    private PatientDAO patientDAO; // The patient DAO.
    private ViewManager vm; // This view's managment class.
    /**
     * Non-null exactly while the window is open. It is set in getJPanel and cleared in justHidden,
     * and the menu action uses it to tell an open window from a closed one.
     */
    RecycleBinPanel ourViewPanel = null; // This view's JPanel.
    private UserService userService; // Manages users.
    private I18NService i18n; // Displays internationalization text
    private Long currentEntityId = null;

    /**
     * Queue of series IDs not yet shown. Entries are taken from the head one at a time, and
     * clearing it stops the incremental display at the next step.
     */
    private List<Long> deletedSeries; // A batch of series being processed.
    /**
     * Size of the queue when it was filled. Progress is this total minus what remains.
     */
    private int deletedSeriesTotal = 0; // number of deleted series to be displayed.
    /**
     * While true, the display chain stops scheduling entries until Space toggles it back.
     */
    private boolean pauseSearchDisplay = false; // Whether or not to pause display.

    /**
     * This method is called before initialize() to establish which modules are
     * required by <b>this</b> module.
     * 
     * @return A list of module names required.
     */
    public List<String> moduleDependencies()
        {
        // initialize fetches each of these by name, so they must be initialized before this
        // module.
        return Arrays.asList(new String[] { "debugger", "gui", "guiconfig", "windowview", "orm", "seriesdao", "studydao", "patientdao", "user", "i18n" });
        }

    /**
     * This method will be called for every module. The moduleDependencies() method
     * is used to calculate which order initialize() is called for each module.
     * 
     * @param props The configuration properties as set in the Application
     *        configuration properties file.
     * @throws ApplicationException A fatal error happened in the initialization
     *         of this module.
     */
    public void initialize(Properties props) throws ApplicationException
        {
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        Object tempObj = null;

        tempObj = moduleManager.getModule("debugger");
        this.bug = (DebuggerService) tempObj;
        tempObj = moduleManager.getModule("gui");
        this.guiService = (GuiService) tempObj;
        tempObj = moduleManager.getModule("windowview");
        this.windowViewService = (WindowViewService) tempObj;
        tempObj = moduleManager.getModule("orm");
        this.ormService = (OrmService) tempObj;
        tempObj = moduleManager.getModule("seriesdao");
        seriesDAO = (SeriesDAO) tempObj;
        tempObj = moduleManager.getModule("studydao");
        studyDAO = (StudyDAO) tempObj;
        tempObj = moduleManager.getModule("patientdao");
        patientDAO = (PatientDAO) tempObj;
        tempObj = moduleManager.getModule("user");
        userService = (UserService) tempObj;
        tempObj = moduleManager.getModule("i18n");
        i18n = (I18NService) tempObj;
        // The default bundle is registered before it is fetched on the next line.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.recyclebin.recyclebinText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.recyclebin.recyclebinText");

        // Setup the menu for this module.
        MenuItemWrapper mi = new MenuItemWrapper();
        mi.setMenuPath("edit"); // The major menu under which this item will be
                                // located.
        mi.setText(myBundle.getString("RecycleBin.Menu.Text")); // The menu item
                                                                // text.
        mi.setName("mediarecyclebin"); // Name of the menu entry.
        // The separator registered below uses weight 7, one more than this item, so it sits next
        // to it in the edit menu.
        mi.setWeight(6); // Sets the position of the item within the menu.
        // Setup the action
        ActionListener al = new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
                {
                try
                    { // If an exception is caught it generally means a
                      // *really* big problem
                    if (!userService.isAdminLoggedIn())
                        {
                        // Only an admin may open the recycle bin. Others get a message and no
                        // window.
                        JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("RecycleBin.Admin.User.Required"));
                        return;
                        }
                    // A non-null panel means the window is already showing, so it is raised
                    // instead of opening a second one.
                    if (ourViewPanel != null)
                        {
                        guiService.getWindowViewManager().getWindowedViewJFrame(vm).toFront();
                        return;
                        }
                    // showView leads to aboutToShow and getJPanel, which builds the panel and
                    // starts loading entries.
                    vm = guiService.getWindowViewManager().getWindowedView(MediaRecycleBinGui.this);
                    guiService.getWindowViewManager().getWindowedViewJFrame(vm).setBounds(100, 100, 800, 600);
                    vm.showView(VIEW_NAME);
                    }
                catch (ApplicationException myAE)
                    { // This looks a bit strange. This method should not
                      // throw an exception,
                      // but there isn't a graceful way to recover... the
                      // application is
                      // essentially shutdown. Therefore, it must bury the
                      // original exception.
                    Application.getInstance().requestApplicationShutdown(myAE);
                    }
                }
            };
        mi.addActionListener(al); // Connect the action to the menu item.
        // And add it to the gui.
        guiService.getMenuManager().registerMenuHelper(mi);

        // Setup a separator so that not all the menu items are bunched
        // together.
        MenuSeparatorWrapper seper = new MenuSeparatorWrapper();
        seper.setMenuPath("edit");
        seper.setWeight(7);
        guiService.getMenuManager().registerMenuHelper(seper);
        }

    /**
     * This method is called for every module at application shutdown. It should
     * close any resources, files, etc. that are open.
     * 
     * @throws ApplicationException A fatal error happened in the destruction of
     *         this module.
     */
    public void destroy() throws ApplicationException
        {
        }

    /**
     * When a view is shown, this method will get immediately called, right
     * before the call to getJPanel(). This method may be used to warn about
     * items not being done, etc.
     */

    public void aboutToShow() throws ApplicationException
        {
        }

    /**
     * This method should return this view's JPanel so that it may be added to
     * the applicaton's gui.
     * 
     * @return The JPanel for this module's view.
     */
    public JPanel getJPanel() throws ApplicationException
        {
        // The panel is built fresh on every show, since justHidden discards the previous one.
        generateOurViewPanel();
        try
            {
            // An OrmException here is passed to the ORM service, and the panel is still returned,
            // possibly with no entries.
            updateSearchResultsInfoDisplay();
            }
        catch (OrmException myOE)
            {
            ormService.handleOrmException(myOE);
            }
        return (ourViewPanel);
        }

    /**
     * This method should "update" the current display. The meaning of this will
     * vary with what this view is displaying. But in general, re-read the
     * current data and update the display but try to maintain
     * focus/configuration.
     */
    public void requestUpdate() throws ApplicationException
        {
        }

    /**
     * This method is called to see if this View object may be unloaded /
     * hidden.
     * 
     * @return Returns true if this view may be closed. Returns false if this
     *         view must be kept active.
     */
    public boolean okayToHide() throws ApplicationException
        {
        // Always true. The view may be closed at any time, even while entries are still loading.
        return (true);
        }

    /**
     * This method is called right after the JPanel has been hidden. This allows
     * the plugin to perform clean-up, etc.
     */
    public void justHidden() throws ApplicationException
        {
        
        // Clearing the queue makes any step already queued on the event thread end the chain at
        // its empty check, before it touches the panel that is nulled below.
        deletedSeries.clear();
        ourViewPanel.mainPanel.removeAll();
        currentEntityId = null;
        // With these set to null, the next menu action opens a new window rather than raising this
        // one.
        ourViewPanel = null;
        vm = null;
        }

    /**
     * This method should return this view's name. This needs to be short with
     * no spaces or special characters (letters and numbers only).
     * 
     * @return This view's unique name.
     */
    public String getViewName() throws ApplicationException
        {
        return (VIEW_NAME);
        }

    /**
     * This method should return this view's user-readable name. This label can
     * be (and probably should be) internationalized.
     * 
     * @return This view's user-readable name.
     */
    public String getViewLabel() throws ApplicationException
        {
        return (myBundle.getString("RecycleBin.View.Label"));
        }

    /**
     * This method should return this view's user-readable icon. The icon can be
     * of any size, but should look "good" when drawn in a 16 x 16 pixel box.
     * 
     * @return This view's icon.
     */
    public Icon getViewIcon() throws ApplicationException
        {
        // Null means the view has no icon.
        return (null);
        }

    /**
     * This method should return this view's weight. The weight is used to
     * display the views in an ordered fashion. The lower the weight, the more
     * "to the left" or "at the top" the view is displayed in the view holder.
     * 
     * @return This view's weight.
     */
    public int getViewWeight()
        {
        return (0);
        }

    /**
     * This initially generates the GUI by setting up the buttons, etc.
     * 
     */
    private void generateOurViewPanel() throws ApplicationException
        {

        ourViewPanel = new RecycleBinPanel();
        ourViewPanel.closeButton.setText(myBundle.getString("RecycleBin.Close"));
        ourViewPanel.deleteAllButton.setText(myBundle.getString("RecycleBin.Delete.All"));

        // Setup the close button's action
        ourViewPanel.closeButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
                {
                try
                    {
                    guiService.getWindowViewManager().closeWindow(vm);
                    }
                catch (ApplicationException myAE)
                    { // This looks a bit strange. This method should not throw
                      // an exception,
                      // but there isn't a graceful way to recover... the
                      // application is
                      // essentially shutdown. Therefore, it must bury the
                      // original exception.
                    Application.getInstance().requestApplicationShutdown(myAE);
                    }
                }
            });

        ourViewPanel.deleteAllButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
                {
                try
                    {
                    try
                        {
                        commandDeleteAll();
                        }
                    catch (OrmException myOE)
                        {
                        ormService.handleOrmException(myOE);
                        }
                    catch (IOException myIOE)
                        {
                        ormService.handleOrmException(myIOE);
                        }
                    }
                catch (ApplicationException myAE)
                    { // This looks a bit strange. This method should not throw
                      // an exception,
                      // but there isn't a graceful way to recover... the
                      // application is
                      // essentially shutdown. Therefore, it must bury the
                      // original exception.
                    Application.getInstance().requestApplicationShutdown(myAE);
                    }
                }
            });

        // Setup keystrokes to control the search display.
        ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "updateSearchStop");
        // Escape ends the incremental display. When paused, no step is queued that could end the
        // wait, so the wait is cleared here. Otherwise the queued step clears it once it finds the
        // queue empty. The pause flag is reset either way, so a later load does not start paused.
        ourViewPanel.getActionMap().put("updateSearchStop", new AbstractAction()
            {
                 public void actionPerformed(ActionEvent e)
                {
                    if (!deletedSeries.isEmpty())
                    {
                    deletedSeries.clear();
                    if (pauseSearchDisplay)
                        {
                        guiService.setGuiWait(false);
                        }
                    }
                    pauseSearchDisplay = false;
                }
            });

            // Both keys are bound for the whole window, so they work whichever component inside it
            // has focus. Space toggles pause and does nothing once the queue is empty.
            ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "updateSearchPause");
            ourViewPanel.getActionMap().put("updateSearchPause", new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent e)
                            {
                            if (deletedSeries.isEmpty())
                                {
                                return;
                                }
                            // Pausing only stops scheduling. Resuming has to restart the chain,
                            // because the paused step returned without queuing another.
                            pauseSearchDisplay = !pauseSearchDisplay;
                            if (!pauseSearchDisplay)
                                {
                                retrieveSearchResultEntry();
                                }
                            }
                    });        
        
        }

    /**
     * This retrieves all the deleted series, from the database.
     *
     * 
     * @throws OrmException A fatal error happened.
     * @deprecated Doesn't support incremental display.
     */
    @Deprecated
    private void updateOurViewPanel() throws ApplicationException,
            OrmException, IOException
        {
        // Does nothing while the view is not open.
        if (ourViewPanel == null)
            {
            return;
            }
        // Builds every entry in one pass on the calling thread, so nothing else is painted or
        // handled until all series are loaded.
        guiService.setGuiWaitText(myBundle.getString("RecycleBin.Status.Scanning"));
        ourViewPanel.mainPanel.removeAll();
        List<Long> deletedIds = seriesDAO.getDeletedSeriesEntities();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.MEDIUM);
        int curCount = 1;
        int totCount = deletedIds.size();
        for (final Long curId : deletedIds)
            {
            // curCount starts at 1, so with 4 series the progress reads 1 of 4 for the first and 4
            // of 4 for the last.
            guiService.setGuiWaitProgress(curCount++, totCount);
            SeriesEntity se = seriesDAO.retrieveSeries(curId);
            if (se == null)
                {
                continue;
                } // Just in case.
            
            Thumbnail tn = seriesDAO.retrieveSeriesAsMediaItem(curId, true).getThumbnail();
            Icon tnIcon = null;
            if (tn != null)
                {
                tnIcon = tn.getThumbnailIcon(THUMBNAIL_SIZE);
                }
            StringBuffer infSB = new StringBuffer();
            
            String dateCreated = null, patientFull = null, patientId = null, studyName = null;
            dateCreated = df
            .format(new Date(se.getCreatedTimestamp().longValue()));

            infSB.append(myBundle.getString("RecycleBin.Date.Created"));
            infSB.append(dateCreated);
            infSB.append("\n");
            
            StudyEntity st = seriesDAO.retrieveStudyForSeries(curId);
            if (st != null)
            {
            PatientEntity pe = st.getPatient();

            
            if (pe != null)
                {
                patientFull = TextUtilities.concatinateNamesLFM(pe.getPatientFirstName(), pe
                        .getPatientMiddleName(), pe.getPatientLastName());
                
                infSB.append(myBundle.getString("RecycleBin.Patient.Name"));
                infSB.append(patientFull);
                infSB.append("\n");
                patientId = pe.getPatientId();
                infSB.append(myBundle.getString("RecycleBin.Patient.ID"));
                infSB.append(patientId);
                infSB.append("\n");
                }
            }
            
            final EntryPanel ep = new EntryPanel();
            ep.thumbnailPanel.removeAll();
            if (tnIcon != null)
                {
                JLabel tempImageLabel = new JLabel(tnIcon);
                tempImageLabel.setPreferredSize(THUMBNAIL_SIZE);
                tempImageLabel.setMaximumSize(THUMBNAIL_SIZE);
                tempImageLabel.setMinimumSize(THUMBNAIL_SIZE);
                ep.thumbnailPanel.add(tempImageLabel);
                }
            ep.undeleteButton.setText(myBundle
                    .getString("RecycleBin.Restore"));
            ep.deleteButton.setText(myBundle.getString("RecycleBin.Delete"));
            ep.infoTextArea.setText(infSB.toString());
            // Setup the restore button's action
            ep.undeleteButton.addActionListener(new ActionListener()
                {
                public void actionPerformed(ActionEvent ae)
                    {
                    SwingUtilities.invokeLater(new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                try
                                    {
                                    commandUndeleteMedia(curId, ep);
                                    }
                                catch (OrmException myOE)
                                    {
                                    ormService.handleOrmException(myOE);
                                    }
                                }
                            catch (ApplicationException myAE)
                                { // This looks a bit strange. This method
                                    // should not throw an exception,
                                    // but there isn't a graceful way to recover...
                                    // the application is
                                    // essentially shutdown. Therefore, it must
                                    // bury the original exception.
                                Application.getInstance().requestApplicationShutdown(
                                        myAE);
                                }
                            }
                        });
                    }
                });
            // Setup the delete button's action
            ep.deleteButton.addActionListener(new ActionListener()
                {
                public void actionPerformed(ActionEvent ae)
                    {
                    SwingUtilities.invokeLater(new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                try
                                    {
                                    commandDeleteMedia(curId, ep);
                                    }
                                catch (OrmException myOE)
                                    {
                                    ormService.handleOrmException(myOE);
                                    }
                                catch (IOException myIOE)
                                    {
                                    ormService.handleOrmException(myIOE);
                                    }
                                }
                            catch (ApplicationException myAE)
                                { // This looks a bit strange. This method
                                    // should not throw an exception,
                                    // but there isn't a graceful way to recover...
                                    // the application is
                                    // essentially shutdown. Therefore, it must
                                    // bury the original exception.
                                Application.getInstance().requestApplicationShutdown(
                                        myAE);
                                }
                            }
                        });
                    }
                });
            // An empty titled border draws a frame around each entry with no title text.
            ep.setBorder(BorderFactory.createTitledBorder(""));
            ourViewPanel.mainPanel.add(ep);
            }
        if (deletedIds.isEmpty())
            { // The recycle bin is empty.
            JLabel tempLabel = new JLabel(myBundle.getString("RecycleBin.Empty"));
            tempLabel.setHorizontalAlignment(JLabel.CENTER);
            tempLabel.setVerticalAlignment(JLabel.CENTER);
            // The large maximum size lets the label grow beyond its text where the layout honours
            // maximum sizes, so the centering can take effect.
            tempLabel.setMaximumSize(new Dimension(1000, 1000));
            ourViewPanel.mainPanel.add(tempLabel);
            }
        guiService.setGuiWait(false);
        }

    /**
     * This retrieves the first deleted series IDs to be displayed and displays
     * a bit of data about the deleted series.
     * 
     * @throws ApplicationException A fatal error happened.
     * @throws OrmException A fatal error happened.
     */
    private void updateSearchResultsInfoDisplay() throws ApplicationException,
            OrmException
        {
        if (ourViewPanel == null)
            {
            return;
            }
        guiService.setGuiWaitText(myBundle.getString("RecycleBin.Status.Scanning"));
        ourViewPanel.mainPanel.removeAll();
        // The queue is read from the database on each show. With 3 deleted series the total is 3,
        // and progress runs from 1 of 3 to 3 of 3.
        deletedSeries = seriesDAO.getDeletedSeriesEntities();
        deletedSeriesTotal = deletedSeries.size();
        if (deletedSeries.isEmpty())
            { // The recycle bin is empty.
            JLabel tempLabel = new JLabel(myBundle.getString("RecycleBin.Empty"));
            tempLabel.setHorizontalAlignment(JLabel.CENTER);
            tempLabel.setVerticalAlignment(JLabel.CENTER);
            tempLabel.setMaximumSize(new Dimension(1000, 1000));
            ourViewPanel.mainPanel.add(tempLabel);
            }
        // Called even when the queue is empty, so the queued step clears the wait indicator and
        // resets the total.
        retrieveSearchResultEntry();
        }

    /**
     * Retrieves information about a deleted series, and displays it. After
     * displaying it, it invokes itself to display another deleted series in the
     * background.
     */
    private void retrieveSearchResultEntry()
        {
        // Each step handles one series inside invokeLater and then queues the next step. Key
        // presses and repaints are therefore handled between entries instead of after the whole
        // list.
        SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
                {
                try
                    {
                    // An empty queue ends the chain. This happens after the last entry, after
                    // Escape, or after the view is hidden.
                    if (deletedSeries.isEmpty())
                        {
                        guiService.setGuiWait(false);
                        deletedSeriesTotal = 0;
                        return;
                        }

                    // When paused, the step returns without queuing another, and the chain waits
                    // for Space.
                    if (pauseSearchDisplay)
                        {
                        guiService.setGuiWaitText(myBundle.getString("RecycleBin.Searching.Resume.message"));
                        return;
                        }

                    // remove(0) takes the oldest ID, so entries appear in the order the DAO
                    // returned them.
                    final Long curId = deletedSeries.remove(0);

                    // Progress counts the IDs taken, including this one. A total of 5 with 4 left
                    // gives 1 of 5.
                    guiService.setGuiWaitProgress(deletedSeriesTotal - deletedSeries.size(), deletedSeriesTotal);
                    guiService.setGuiWaitText(myBundle.getString("RecycleBin.Searching.message"));
                           
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    SeriesEntity se = seriesDAO.retrieveSeries(curId);
                    if (se == null)
                        {
                        retrieveSearchResultEntry();
                        return;
                        } // Just in case.

                    Thumbnail tn = seriesDAO.generateMediaItem(se, false).getThumbnail();
                    Icon tnIcon = null;
                    if (tn != null)
                        {
                        tnIcon = tn.getThumbnailIcon(THUMBNAIL_SIZE);
                        }
                    StringBuffer infSB = new StringBuffer();

                    String dateCreated = null, patientFull = null, patientId = null, studyName = null;
                    // new Date takes milliseconds since the epoch. The MEDIUM style and the
                    // default locale decide how the date and time look.
                    dateCreated = df.format(new Date(se.getCreatedTimestamp().longValue()));
                    infSB.append(myBundle.getString("RecycleBin.Date.Created"));
                    infSB.append(dateCreated);
                    infSB.append("\n");

                    // The patient name and ID lines appear only when the series has a study and
                    // that study has a patient. Otherwise only the creation date is shown.
                    StudyEntity st = seriesDAO.retrieveStudyForSeries(curId);
                    if (st != null)
                        {
                        PatientEntity pe = st.getPatient();

                        if (pe != null)
                            {
                            patientFull = TextUtilities.concatinateNamesLFM(pe.getPatientFirstName(), pe.getPatientMiddleName(), pe.getPatientLastName());

                            infSB.append(myBundle.getString("RecycleBin.Patient.Name"));
                            infSB.append(patientFull);
                            infSB.append("\n");
                            patientId = pe.getPatientId();
                            infSB.append(myBundle.getString("RecycleBin.Patient.ID"));
                            infSB.append(patientId);
                            infSB.append("\n");
                            }
                        }
                    // curId and ep are final, so each entry's buttons act on their own series and
                    // remove their own panel.
                    final EntryPanel ep = new EntryPanel();
                    ep.thumbnailPanel.removeAll();
                    // Without a thumbnail, the entry's thumbnail area stays empty.
                    if (tnIcon != null)
                        {
                        JLabel tempImageLabel = new JLabel(tnIcon);
                        tempImageLabel.setPreferredSize(THUMBNAIL_SIZE);
                        tempImageLabel.setMaximumSize(THUMBNAIL_SIZE);
                        tempImageLabel.setMinimumSize(THUMBNAIL_SIZE);
                        ep.thumbnailPanel.add(tempImageLabel);
                        }
                    ep.undeleteButton.setText(myBundle.getString("RecycleBin.Restore"));
                    ep.deleteButton.setText(myBundle.getString("RecycleBin.Delete"));
                    ep.infoTextArea.setText(infSB.toString());
                    // Setup the restore button's action
                    ep.undeleteButton.addActionListener(new ActionListener()
                        {
                        public void actionPerformed(ActionEvent ae)
                            {
                            // The command runs in a later event, after the click has finished
                            // dispatching.
                            SwingUtilities.invokeLater(new Runnable()
                                {
                                public void run()
                                    {
                                    try
                                        {
                                        try
                                            {
                                            commandUndeleteMedia(curId, ep);
                                            }
                                        catch (OrmException myOE)
                                            {
                                            ormService.handleOrmException(myOE);
                                            }
                                        }
                                    catch (ApplicationException myAE)
                                        { // This looks a bit strange. This method should not throw
                                            // an exception,
                                            // but there isn't a graceful way to recover... the
                                            // application is
                                            // essentially shutdown. Therefore, it must bury the
                                            // original exception.
                                        Application.getInstance().requestApplicationShutdown(myAE);
                                        }
                                    }
                                });
                            }
                        });
                    // Setup the delete button's action
                    ep.deleteButton.addActionListener(new ActionListener()
                        {
                        public void actionPerformed(ActionEvent ae)
                            {
                            SwingUtilities.invokeLater(new Runnable()
                                {
                                public void run()
                                    {
                                    try
                                        {
                                        try
                                            {
                                            commandDeleteMedia(curId, ep);
                                            }
                                        catch (OrmException myOE)
                                            {
                                            ormService.handleOrmException(myOE);
                                            }
                                        catch (IOException myIOE)
                                            {
                                            ormService.handleOrmException(myIOE);
                                            }
                                        }
                                    catch (ApplicationException myAE)
                                        { // This looks a bit strange. This method should not throw
                                            // an exception,
                                            // but there isn't a graceful way to recover... the
                                            // application is
                                            // essentially shutdown. Therefore, it must bury the
                                            // original exception.
                                        Application.getInstance().requestApplicationShutdown(myAE);
                                        }
                                    }
                                });
                            }
                        });
                    ep.setBorder(BorderFactory.createTitledBorder(""));
                    ourViewPanel.mainPanel.add(ep);
                    // The panel is already on screen, so the layout has to be redone and repainted
                    // for the new entry to appear.
                    ourViewPanel.revalidate();
                    ourViewPanel.repaint();
                    
                    // Queues the next step rather than looping, which leaves the event thread free
                    // in between.
                    retrieveSearchResultEntry();
                    }
                catch (final ApplicationException e)
                    {
                    // Runnable.run cannot throw checked exceptions, so errors are logged and the
                    // next step is queued. Here "this" is the anonymous Runnable,
                    // not the view.
                    bug.logMessage(this, "ApplicationException: " + e);
                    retrieveSearchResultEntry();
                    }
                catch (final OrmException e)
                    {
                    bug.logMessage(this, "OrmException: " + e);
                    retrieveSearchResultEntry();
                    }
                catch (final IOException e)
                    {
                    bug.logMessage(this, "IOException: " + e);
                    retrieveSearchResultEntry();
                    }
                }
            });
        }

    /**
     * Undeletes the specified series.
     * 
     * @param seriesId The series database ID to undelete.
     * @param ep The JPanel to remove from the view.
     * @throws OrmException A fatal error happened.
     * @throws ApplicationException A fatal error happened.
     */
    private void commandUndeleteMedia(Long seriesId, EntryPanel ep)
            throws ApplicationException, OrmException
        {
        // The panel is removed before the database calls, so the entry leaves the view even if
        // those calls throw.
        ourViewPanel.mainPanel.remove(ep);
        StudyEntity st = seriesDAO.retrieveStudyForSeries(seriesId);
        // Besides the series' own flag, the owning study is passed to deleteStudy with false.
        studyDAO.deleteStudy(st, false);
        seriesDAO.setDeletedFlagForSeries(seriesId, false);
        ourViewPanel.revalidate();
        ourViewPanel.repaint();
        }

    /**
     * Delete the specified series.
     * 
     * @param seriesId The series database ID to delete.
     * @param ep The JPanel to remove from the view.
     * @throws OrmException A fatal error happened.
     * @throws ApplicationException A fatal error happened.
     * @throws IOException
     */
    private void commandDeleteMedia(Long seriesId, EntryPanel ep)
            throws ApplicationException, OrmException, IOException
        {
        // Nothing changes if the user cancels or closes the dialog.
        if (JOptionPane.showConfirmDialog(ourViewPanel,
                myBundle.getString("RecycleBin.Delete.Confirmation.Message"),
                myBundle.getString("RecycleBin.Delete.Confirmation.Title"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            { // The user canceled the delete.
            return;
            }
        // The wait indicator covers both the removal of the panel and the deletion.
        guiService.setGuiWait(true);
        ourViewPanel.mainPanel.remove(ep);
        seriesDAO.deleteSeries(seriesId);
        ourViewPanel.revalidate();
        ourViewPanel.repaint();
        guiService.setGuiWait(false);
        }

    /**
     * Delete all the series currently in the recycle bin.
     * 
     * @throws IOException
     * 
     * @throws OrmException A fatal error happened.
     * @throws ApplicationException A fatal error happened.
     */
    private void commandDeleteAll() throws ApplicationException, OrmException,
            IOException
        {
        // The admin check is repeated here at the time of the action, not only when the window is
        // opened.
        if (!userService.isAdminLoggedIn())
            { // Only admins can perform this action.
            JOptionPane.showMessageDialog(ourViewPanel, myBundle
                    .getString("RecycleBin.Admin.Delete.All.Message"));
            return;
            }

        // The list is read again from the database, so this also deletes series not yet shown in
        // the view or left unshown after Escape.
        List<Long> deletedIds = seriesDAO.getDeletedSeriesEntities();
        if (deletedIds.isEmpty())
            { // Nothing to delete.
            JOptionPane.showMessageDialog(ourViewPanel, myBundle
                    .getString("RecycleBin.No.Images.To.Delete"));
            return;
            }

        if (JOptionPane.showConfirmDialog(ourViewPanel,
                myBundle.getString("RecycleBin.Delete.Confirmation.Message"),
                myBundle.getString("RecycleBin.Delete.Confirmation.Title"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            { // The user canceled the delete.
            return;
            }

        // Use the GUI wait panel.
        int curCount = 1;
        int totCount = deletedIds.size();
        for (Long curId : deletedIds)
            {
            // Progress is 1-based, so the first of 10 deletions shows 1 of 10.
            guiService.setGuiWaitProgress(curCount++, totCount);
            seriesDAO.deleteSeries(curId);
            }
        // All entry panels are removed at once after the loop, and no empty-bin label is added
        // here.
        deletedSeries.clear();
        ourViewPanel.mainPanel.removeAll();
        ourViewPanel.mainPanel.revalidate();
        ourViewPanel.mainPanel.repaint();
        guiService.setGuiWait(false);

        }
    }
