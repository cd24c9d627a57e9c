package com.renreria.lisa.core;

import com.renreria.lisa.core.modulemanager.ModuleManager;

import java.io.File;

/**
 * Defines the access methods for the methods to be shared
 * between the ViewAll software classes
 */
public interface ApplicationUtility {

    /**
     * Get the log manager
     */
    public LogManager getLogManager();
    
    /**
     * Get the exception manager
     */
    public ExceptionManager getExceptionManager();

    /**
     * Open a new status window.
     */
    public void openStatusWindow(String aTitle);

    /**
     * Close the current status window. This method assumes
     * that there is only one status window present at a time.
     */
    public void closeStatusWindow();

    /**
     * Add a status message to the current status window.
     */
    public void setStatusMessage(String aMessage);

    /**
     * The new status window will wait a bit after startup to let the user read it.
     * Set to true to have it cycle immediately.
     */
    public void setStatusPauseAfterStartup(boolean aFlag);

    /**
     * The new status window will wait a bit after shutdown before closing to let the user read the last message.
     */
    public void setStatusPauseAfterShutdown(boolean aFlag);

    /**
     * Get the current working directory as file
     */
    public File getCurrentWorkingDirectoryAsFile();

    /**
     * Get the current working directory as string, including the trailing slash.
     */
    public String getCurrentWorkingDirectoryAsString();

    /**
     * Get the module manager
     */
    public ModuleManager getModuleManager();
    
    /**
     * Get the object that controls shutdown processing. The methods
     * in the ShutdownManager class should only be called from the
     * Application class.
     *
     */
    public ShutdownManager getShutdownManager();

    /**
     * This method should be called by other classes that want the application to shutdown.
     * Please remember that the methods in the ShutdownManager class should only be called
     * from the Application class.
     */
    public void requestApplicationShutdown();

    /**
     * This method should be called by other classes that want the application to shutdown.
     * Please remember that the methods in the ShutdownManager class should only be called
     * from the Application class.
     */
    public void requestApplicationShutdown(ApplicationException ae);
    
    /**
     * Set the current value and the maximum of the Progress Bar
     */
    public void updateProgressBar(int current, int max);
    
    /**
     * Changes the progress bar color according to the software mode
     */
    public void changeProgressBarColor();
    
}
