package com.renreria.lisa.modules.browser;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

 /**
  * This module will handle launching a system default web browser
  *
  */

 public class BrowserModule extends Module implements BrowserService {

     //Handles
     private DebuggerService bug;

     /**
      * Returns list of modules that this module depends on. This is used to determine start order of a
      * module.
      *
      * @return List of modules that this module depends on
      */
     @Override
     public List<String> moduleDependencies() {
         // "debugger" must be listed here because initialize fetches it from the module manager,
         // so it has to start first.
         return Arrays.asList("debugger");  // Depends on the debugger module.
     }

     /**
      * Initializes the module and installs a debug menu for testing the browser launch.
      *
      * @param props Specific startup objects passed in by creator of application.
      * @throws com.renreria.lisa.core.ApplicationException if initialization fails.
      */
     @Override
     public void initialize(Properties props) throws ApplicationException {
         //get the service handles
         bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
         // bug is assigned just above, and every later log call depends on it.
         bug.logMessage(this, "Browser launching module initializing...");
         // test if it's working
         JMenu maintenancemenu = new JMenu("browser test");
         JMenuItem menuItem = new JMenuItem("go");
         maintenancemenu.add(menuItem);
         menuItem.addActionListener(
                 new ActionListener() {

                     @Override
                     public void actionPerformed(ActionEvent e) {
                         try {
                             bug.logMessage(this, "Testing, launching a browser now...");
                             // A result of true only means the launch thread was started, not that
                             // a browser actually opened.
                             boolean result = showUrl("http://www.browser-test.example/");
                             bug.logMessage(this, "result = " + result);
                         } catch (ApplicationException ex) {
                             // An exception from the test launch shuts down the whole application
                             // rather than just being logged.
                             Application.getInstance().requestApplicationShutdown(ex);
                         }
                     }
                 });
         // The test menu appears only through the debugger's debug menu.
         bug.installDebugMenu(maintenancemenu);
     }

     /**
      * Called when the module is to be destroyed. Nothing to release.
      *
      */
     @Override
     public void destroy() throws ApplicationException {
     }

     //------------------------------------------
     // Service Methods
     //------------------------------------------
     /**
      * Method to try to launch a URL in a system browser. The launch runs in its own thread so it
      * doesn't lock up the calling thread.
      *
      * @return false if the browser launcher could not be initialized.
      */
     @Override
     public boolean showUrl(final String urlString) throws ApplicationException {
         //Try to show a web page
         try {
             // The constructor can throw either exception caught below. In that case no thread is
             // started and false is returned.
             final BrowserLauncher bl = new BrowserLauncher();
             //Run in separate thread to keep from locking up other stuff
             (new Thread(new Runnable() {
                 public void run() {
                     doLaunch(bl, urlString);
                 }
             })).start();
             // true is returned before doLaunch runs, so anything that goes wrong inside the
             // thread never reaches the caller.
             return true;
         } catch (UnsupportedOperatingSystemException ex) {
             Application.getUtilities().getLogManager().warning("Unable to launch web browser.", ex);
             return false;
         } catch (BrowserLaunchingInitializingException ex) {
             Application.getUtilities().getLogManager().warning("Unable to launch web browser.", ex);
             return false;
         }
     }

     /**
      * Method to actually launch the url.
      *
      * @param bl the core browser launcher instance
      * @param urlString the url to launch
      */
     private void doLaunch(BrowserLauncher bl, String urlString) {
         // Each call creates its own launcher, so the window policy has to be set on every launch.
         bl.setNewWindowPolicy(true); // new windows.
         bl.openURLinBrowser(urlString);
     }
 }
