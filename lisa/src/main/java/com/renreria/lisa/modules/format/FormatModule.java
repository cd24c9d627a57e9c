/*
 * Picks one of two application formats, vet or dental, from the app.format module property during
 * initialize, sets the main window icon and title to match, and then answers format and version
 * queries from the stored flags. Until initialize runs, both flags are false, so queries made
 * earlier report neither format.
 */
package com.renreria.lisa.modules.format;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FormatModule extends Module implements FormatService {

    private static final String APP_FORMAT_KEY = "app.format";
    
    private DebuggerService bug;
    
    /**
     * After a successful initialize exactly one of these two flags is true, because each branch
     * sets both of them.
     */
    private boolean vetFormat = false;
    private boolean dentalFormat = false;
    /**
     * The version strings are fixed here and returned whichever format is active.
     */
    private String vetVersion = "3.5.0 Beta";
    private String dentalVersion = "3.5.0";
    
    @Override
    public List<String> moduleDependencies() {
        return Arrays.asList("debugger");
    }

    @Override
    public void initialize(Properties moduleProperties) throws ApplicationException {
        
        bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
        
        // A missing key stops start-up with an exception, and matching is exact and
        // case-sensitive, so a value such as "Vet" ends in the invalid-format error.
        String val = moduleProperties.getProperty(APP_FORMAT_KEY);
        if (val == null)
            throw new ApplicationException("Error 97: appplication format tag not found in module config file.");
        
        // okay, now we setup the application for the app format specified.
        if (val.equals("vet")) {
            vetFormat = true;
            dentalFormat = false;

            // The icon is loaded as a resource found relative to the Application class.
            Application.getInstance().setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
            Application.getInstance().setTitle("ViewAll"); 
            
        } else if (val.equals("dental")) {
            dentalFormat = true;
            vetFormat = false;

            Application.getInstance().setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
            Application.getInstance().setTitle("EVAsoft");
            
        } else {
            throw new ApplicationException("Error 98: Invalid format type found in module config file: " + APP_FORMAT_KEY + " = " + val);
        }

    }
    
    @Override
    public boolean isDentalFormat() {

        return this.dentalFormat;
    }

    @Override
    public boolean isVetFormat() {
        return this.vetFormat;
    }

    @Override
    public void destroy() throws ApplicationException {
        // do nothing
    }

    @Override
    public String getDentalVersion() {
        return this.dentalVersion;
    }

    @Override
    public String getVetVersion() {
        return this.vetVersion;
    }

}
