/*
 * Supplies ready-made meta treatments (three rotations and a soft tissue enhancement) to the meta
 * treatment service. initialize looks up the treatment and i18n modules, loads this module's
 * resource bundle and registers the factory under four names. getMetaTreatment later relies on the
 * stored treatmentService and myBundle, so it can only work after initialize has run. Each request
 * builds a new MetaTreatment with a localized label and a treatment stack taken from the treatment
 * service, then adds one or two operators to it.
 */
package com.renreria.lisa.modules.image.metatreatment;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.Debug;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.EqualizationTreatment;
import com.renreria.lisa.modules.image.treatments.basic.FlipTreatment;
import com.renreria.lisa.modules.image.treatments.basic.InvertTreatment;
import com.renreria.lisa.modules.image.treatments.basic.LinearStretchTreatment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <b>DefaultMetaTreatmentModule</b><br> 
 */
public class DefaultMetaTreatmentModule extends Module implements MetaTreatmentFactory
{
    /**
     * Private reference to the ResourceBundle for internationalization of this module.
     */
    private ResourceBundle myBundle = null;

    /**
     * Set in initialize and used by getMetaTreatment both to obtain a stack and to fetch
     * treatments by name.
     */
    private TreatmentService treatmentService;
    private I18NService i18n;

    /**
     * These are the module names that initialize fetches from the module manager, so the manager
     * can have them ready first.
     */
    public List<String> moduleDependencies()
    {
        return Arrays.asList(new String[]
        { "metatreatment", "treatment", "i18n" });
    }

    public void initialize(Properties props) throws ApplicationException
    {
        ModuleManager mm = Application.getUtilities().getModuleManager();

        // Get reused modules.
        treatmentService = (TreatmentService) Application.getUtilities().getModuleManager().getModule(
                "treatment");
        i18n = (I18NService) mm.getModule("i18n");
        // The default bundle is registered for this module before getBundle is called for the same
        // base name.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.metatreatment.metatreatmentText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.image.metatreatment.metatreatmentText");

        MetaTreatmentService metaTreatmentService = 
                (MetaTreatmentService) Application.getUtilities().getModuleManager().getModule("metatreatment");

        
        // Register all meta treatments of this factory with the meta treatment service
        Debug.write("DefaultMetaTreatmentModule is registering meta treatments now...");
        
        // Each name is registered separately with this same factory. Every name here needs a
        // matching branch in getMetaTreatment, or requests for it end in the unknown-template
        // exception.
        metaTreatmentService.registerMetaTreatmentFactory("Rotate Right", this);
        metaTreatmentService.registerMetaTreatmentFactory("Rotate Left", this);
        metaTreatmentService.registerMetaTreatmentFactory("Rotate 180", this);
        metaTreatmentService.registerMetaTreatmentFactory("Soft Tissue", this);
        
    }

    /**
     * A fresh list is built on every call, so a caller can change it without affecting later
     * calls. The four names match those registered in initialize.
     */
    public List<String> getRegisteredMetaTreatmentNames()
    {
        List <String> nameList = new ArrayList <String> ();
        nameList.add("Rotate Right");
        nameList.add("Rotate Left");
        nameList.add("Rotate 180");
        nameList.add("Soft Tissue");
        
        return nameList;
        
        
    }

    /**
     * The name selects a branch. Every branch except Soft Tissue needs an exact match. A null name
     * fails at the first equals call. Any name that matches no branch leads to an
     * ApplicationException rather than a null return.
     */
    public MetaTreatment getMetaTreatment(String metaTreatmentName) throws ApplicationException
    {
        
        // Builds a stack holding only the invert treatment. This name is not among those
        // registered in initialize.
        if (metaTreatmentName.equals("test1"))
        {
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Test1"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            InvertTreatment invert = (InvertTreatment) treatmentService.getTreatment("invert");
            stack.addOperator(invert);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
            
        }
        else if (metaTreatmentName.equals("test2"))
        {
            // Same shape as the branch above, but with the equalization treatment as the only
            // operator.
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Test2"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            EqualizationTreatment equalize = (EqualizationTreatment) 
                    treatmentService.getTreatment("equalization");
            stack.addOperator(equalize);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
        }
        else if (metaTreatmentName.equals("Rotate Right"))
        {
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            // ResourceBundle.getString throws MissingResourceException if this key is absent from
            // the bundle.
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Rotate.Right"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            FlipTreatment flip = (FlipTreatment) treatmentService.getTreatment("flip");
            // The three rotation branches differ only in this mode string and in the label key.
            // The flip treatment is configured before it is pushed onto the stack.
            flip.initData("rotate_90");
            
            stack.addOperator(flip);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
            
        }         
        else if (metaTreatmentName.equals("Rotate Left"))
        {
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Rotate.Left"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            FlipTreatment flip = (FlipTreatment) treatmentService.getTreatment("flip");
            flip.initData("rotate_270");
            
            stack.addOperator(flip);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
            
        }      
        else if (metaTreatmentName.equals("Rotate 180"))
        {
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Rotate.180"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            FlipTreatment flip = (FlipTreatment) treatmentService.getTreatment("flip");
            flip.initData("rotate_180");
            
            stack.addOperator(flip);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
            
        }      
        else if (metaTreatmentName.endsWith("Soft Tissue"))
        {
            // Unlike the other branches, this one matches with endsWith. For example, "Bone Soft
            // Tissue" also lands here: it keeps that name but gets the fixed Soft Tissue label.
            MetaTreatment metaTreatment = new MetaTreatment();
            metaTreatment.setName(metaTreatmentName);
            metaTreatment.setLocalizedLabel(myBundle.getString("MetaTreatment.Name.Soft.Tissue"));
            
            // Set the stack with the default filters
            TreatmentStack stack = treatmentService.getTreatmentStack();
            EqualizationTreatment equalize = (EqualizationTreatment) treatmentService.getTreatment("equalization");
            // Equalization is added first and linear stretch second. Swapping these two calls
            // changes the order of the operators in the stack.
            stack.addOperator(equalize);
            
            LinearStretchTreatment stretch = (LinearStretchTreatment) treatmentService.getTreatment("linear.stretch");
            stack.addOperator(stretch);
            
            metaTreatment.setTreatmentStack(stack);
            
            return(metaTreatment);
            
        }         
        else
        {
            // Unknown name.  Throw an exception.
            throw(new ApplicationException("Error 233: Unknown meta treatment template."));
        }
        
    }

    /**
     * Nothing is released here. The names registered with the meta treatment service in initialize
     * are not withdrawn.
     */
    public void destroy() throws ApplicationException
    {
    }

}
