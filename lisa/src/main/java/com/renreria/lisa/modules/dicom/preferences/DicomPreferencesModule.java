package com.renreria.lisa.modules.dicom.preferences;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuild;
import com.renreria.lisa.modules.dicom.rebuild.DicomRebuildConfigPanel;
import com.renreria.lisa.modules.dicom.receiver.DicomReceiveConfigPanel;
import com.renreria.lisa.modules.dicom.receiver.DicomReceiver;
import com.renreria.lisa.modules.dicom.worklist.WorklistConfigPanel;
import com.renreria.lisa.modules.dicom.worklist.WorklistModule;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend;
import com.renreria.lisa.modules.mode.ModeService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Module to provide a common LISA wide dicom menu for configuring the dicom 
 * services.
 *
 * These include:
 * <OL>
 *  <LI>Send</LI>
 *  <LI>Worklist</LI>
 *  <LI>Receive</LI>
 *  <LI>Rebuild</LI>
 * </OL>
 */


public class DicomPreferencesModule extends Module {
   
    
    /*
     * Debugging tool
     */
    private DebuggerService bug;
   
    /*
     * Used to add the configuration dicom menu to the gui
     */
    private GuiService      gui;
    
    /*
     * Current mode viewer-only or complete interface 
     */
    private ModeService     mode;
    
    /*
     * Internationalisation service
     */
    private I18NService     i18n;   
    private ResourceBundle  myBundle = null;
    private WorklistModule  worklist;
    private DicomSend       send;
    private DicomReceiver   receive;
    private DicomRebuild    rebuild;
    
   /*
    * This has a tab panel. add the initial send dicom configuration panel. Then each of the other 
    * services adds their own additional panels
    */
    private DicomPreferencesPanel      panel = null;

    @Override
    public List<String> moduleDependencies() {
        
        // These names must match the keys passed to getModule in initialize, including their
        // differing case ("dicomsend" but "dicomReceiver").
        return Arrays.asList("debugger", "gui", "mode", "i18n", "dicomReceiver", "dicomWorklist",                              
                             "dicomsend", "dicomRebuild");
    }

    @Override
    public void initialize(Properties startUpProps) throws ApplicationException {
        // Each service is looked up by name and cast, so a module registered under one of these
        // names with another type fails here with a ClassCastException.
        ModuleManager manager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) manager.getModule("debugger");
        gui = (GuiService) manager.getModule("gui");
        mode = (ModeService) manager.getModule("mode");
        i18n = (I18NService) manager.getModule("i18n");
        send = (DicomSend) manager.getModule("dicomsend");
        receive = (DicomReceiver) manager.getModule("dicomReceiver");
        worklist = (WorklistModule) manager.getModule("dicomWorklist");
        rebuild = (DicomRebuild) manager.getModule("dicomRebuild");
        // The default bundle is registered before it is fetched, and both calls use the same base
        // name.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.dicom.preferences.dicomPreferencesText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.dicom.preferences.dicomPreferencesText");
        // In viewer-only mode no menu item is added, so the dialog can never be opened. The
        // services are still looked up above.
        if (mode.isViewerOnlyMode()){
            return;
        }
         // Add menu item for the dicom preferences dialog
        MenuItemWrapper serversPreferencesMenuHelper = new MenuItemWrapper();
        serversPreferencesMenuHelper.setMenuPath("tools");
        serversPreferencesMenuHelper.setText(myBundle.getString("Dicom.Preferences.Menu.Item"));
        serversPreferencesMenuHelper.setName("dicomsettings");
        serversPreferencesMenuHelper.setWeight(15);
        serversPreferencesMenuHelper.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try{
                    displayDicomPreferencesDialog();
                                        
                }catch(ApplicationException ex){
                    // Any ApplicationException raised while building the dialog shuts down the
                    // whole application, not just the dialog.
                    Application.getInstance().requestApplicationShutdown(ex);                        
                }
            }
        });
        gui.getMenuManager().registerMenuHelper(serversPreferencesMenuHelper);
        
    }
    /**
     * Display the dialog of all dicom configuration choices including
     * <OL>
     *  <LI>Send</LI>
     *  <LI>Worklist</LI>
     *  <LI>Receive</LI>
     *  <LI>Rebuild</LI>
     * </OL>
     * @throws ApplicationException 
     */
    private void displayDicomPreferencesDialog() throws ApplicationException{
         
        // A new panel is built on every opening, so each service is asked for a fresh config panel
        // each time.
        panel = new DicomPreferencesPanel();
        
        JComponent sendPrefs = (JComponent) send.displayDicomSendConfigDialog();
        panel.TabbedPane.addTab(myBundle.getString("Dicom.Preferences.Tab1"), sendPrefs);
        
        WorklistConfigPanel worklistPanel = worklist.displayDicomWorklistConfigDialog();
        panel.TabbedPane.addTab(myBundle.getString("Dicom.Preferences.Tab2"), worklistPanel);
        
        DicomReceiveConfigPanel receivePanel = receive.displayDicomReceiveConfigDialog();
        panel.TabbedPane.addTab(myBundle.getString("Dicom.Preferences.Tab3"), receivePanel);
        
        // The rebuild tab is added fourth, so it has index 3 and is disabled below. Adding or
        // reordering tabs changes which tab gets disabled. Its bundle key is Tab5.
        DicomRebuildConfigPanel rebuildPanel=rebuild.displayDicomRebuildConfigDialog();
        panel.TabbedPane.addTab(myBundle.getString("Dicom.Preferences.Tab5"), rebuildPanel);        
         
        // The rebuild tab is shown but disabled
        panel.TabbedPane.setEnabledAt(3, false); 
        
       int option;
    
        String[] options = new String[]{myBundle.getString("Dicom.Preferences.OK.Button.Label"), myBundle.
            getString("Dicom.Preferences.Cancel.Button.Label")};
    
        // PLAIN_MESSAGE shows no icon. With custom options the
        // result is the index of the button pressed: 0 for OK, 1 for Cancel, and -1 if the dialog
        // is closed.
        option = JOptionPane.showOptionDialog(Application.getJFrame(), panel, 
                                              myBundle.getString("Dicom.Preferences.Title"), 
                                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, 
                                              options[0]);
        // OK_OPTION is 0, which matches options[0]. Only then are the services told to take up the
        // new values.
        if (option == JOptionPane.OK_OPTION) {
     
            // Each update has its own try block, so one that throws does not skip the others. Errors
            // are logged and the last one is shown to the user.
            ApplicationException failure = null;
            try{
                    send.commandUpdate(); //make sure that the other modules have grabbed the new values
            }catch(ApplicationException e){
                bug.logMessage(this, e.getMessage());
                failure = e;
            }
            try{
                    worklist.commandUpdate(); //make sure that the other modules have grabbed the new values
            }catch(ApplicationException e){
                bug.logMessage(this, e.getMessage());
                failure = e;
            }
            try{
                    receive.commandUpdate(); //make sure that the other modules have grabbed the new values
            }catch(ApplicationException e){
                bug.logMessage(this, e.getMessage());
                failure = e;
            }
            try{
                    rebuild.commandUpdate(); //make sure that the other modules have grabbed the new values
            }catch(ApplicationException e){
                bug.logMessage(this, e.getMessage());
                failure = e;
            }
            if (failure != null) {
                JOptionPane.showMessageDialog(Application.getJFrame(), failure.getMessage(),
                                              myBundle.getString("Dicom.Preferences.Title"),
                                              JOptionPane.ERROR_MESSAGE);
            }
		     	 
        }   
        // The reference is dropped so the panel is not kept between openings.
        panel = null;
    }


    @Override
    public void destroy() throws ApplicationException {
        
    }
}
