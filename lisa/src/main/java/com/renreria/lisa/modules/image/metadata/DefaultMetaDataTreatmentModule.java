/*
 * Turns a template name into a ready-made set of metadata text annotations, and registers itself
 * as the factory for four such names. In initialize it looks up the treatment, metadatatemplate,
 * i18n and format modules, loads its label bundle, and registers this object under "Patient Info",
 * "Image Info", "Comments" and "General Info". The template service can later call
 * getMetaDataTemplate with one of those names. Each call builds a new MetaDataTemplate whose stack
 * holds one MetaDataAnnotation per metadata key, all placed at the same corner. The format module
 * decides whether owner fields are included.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Used as a module, set up by initialize, and as a template factory. The factory half relies on
 * the fields that initialize fills, so getMetaDataTemplate must not run before initialize.
 */
public class DefaultMetaDataTreatmentModule extends Module implements
        MetaDataTemplateFactory {

    /**
     * Kept only long enough to register and fetch the label bundle in initialize.
     */
    private I18NService i18n;
    /**
     * Supplies the localized label of each template; it stays null until initialize runs.
     */
    private ResourceBundle myBundle = null;
    /**
     * Source of a new MetaDataStack and new annotations for every template built.
     */
    private TreatmentService treatmentService;
    /**
     * Asked on each Comments and General Info build whether owner fields are added, so the answer
     * can change between calls.
     */
    private FormatService formatService = null;

    public DefaultMetaDataTreatmentModule() {
        super();
    }

    @Override
    public List<String> moduleDependencies(){
        // Each entry is a module key. Four of them (treatment, metadatatemplate, i18n, format) are
        // the keys initialize passes to getModule.
        String[] dependencies = {"metadatatemplate", "metadata", "i18n", "format", "treatment"};
        return Arrays.asList(dependencies);
    }   

    @Override
    public void initialize(Properties props) throws ApplicationException {
        // The same module manager is reached again through Application for the treatment and
        // metadatatemplate lookups below.
        ModuleManager manager = Application.getUtilities().getModuleManager();
        treatmentService = (TreatmentService) Application.getUtilities()
                .getModuleManager().getModule("treatment");
        MetaDataTemplateService metaDataTemplateService = (MetaDataTemplateService) Application
                .getUtilities().getModuleManager()
                .getModule("metadatatemplate");

        i18n = (I18NService) manager.getModule("i18n");
        // Register and load the resource bundle used for template labels:
        String myResourceName = "com.renreria.lisa.modules.image.metadata.metadataText";
        // The bundle is registered under this module before getBundle asks for it by the same
        // resource name.
        i18n.registerDefaultRB(this, myResourceName);
        myBundle = i18n.getBundle(myResourceName);       

        formatService = (FormatService) manager.getModule("format");

        // The same factory object is registered under four names. These strings must match both
        // getRegisteredMetaDataTemplateNames and the branches of getMetaDataTemplate, or a
        // registered name would end in the unknown-template exception.
        metaDataTemplateService.registerMetaDataTemplateFactory(
                "Patient Info", this);
        metaDataTemplateService.registerMetaDataTemplateFactory("Image Info",
                this);
        metaDataTemplateService.registerMetaDataTemplateFactory("Comments",
                this);
        metaDataTemplateService.registerMetaDataTemplateFactory(
                "General Info", this);

    }

    /**
     * Builds a fresh list on every call, so a caller that changes it does not affect later calls.
     * The order matches the registration order in initialize.
     */
    public List<String> getRegisteredMetaDataTemplateNames() {
        List<String> names = new ArrayList<String>();
        names.add("Patient Info");
        names.add("Image Info");
        names.add("Comments");
        names.add("General Info");
        return names;
    }

    /**
     * Nothing is held that needs releasing; the registrations made in initialize are left in
     * place.
     */
    public void destroy() throws ApplicationException {
    }

    /**
     * Matches the name exactly and case-sensitively against the four registered names. A null name
     * throws NullPointerException from name.equals, and any other string falls through to the
     * ApplicationException at the end. Every match returns a new template with its own new stack,
     * so two calls never share annotations.
     */
    public MetaDataTemplate getMetaDataTemplate(String name)
            throws ApplicationException {
        if (name.equals("Patient Info")) {
            MetaDataTemplate template = new MetaDataTemplate();
            template.setName(name);
            template.setLocalizedLabel(myBundle
                    .getString("MetaData.Template.Name.Patient.Info"));
            // Each getMetaDataAnnotation call supplies a separate annotation.
            MetaDataStack metaDataStack = treatmentService.getMetaDataStack();
            MetaDataAnnotation metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            // The one-argument setMetaDataKey only stores the key. It does not read an image or
            // redraw, which matters because the annotation has no media item or stack yet.
            metaDataAnnotation.setMetaDataKey("patient.name.full");
            // With all three flags false, setLocation only stores the location. It skips the graph
            // update, which would dereference the annotation's stack, and it skips the drop-down
            // update.
            metaDataAnnotation.setLocation("upper.right", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("patient.id");
            metaDataAnnotation.setLocation("upper.right", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("patient.dob");
            metaDataAnnotation.setLocation("upper.right", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            // The stack holds three upper.right annotations: full name, id and date of birth.
            template.setMetaDataStack(metaDataStack);
            return template;
        } else if (name.equals("Image Info")) {
            MetaDataTemplate template = new MetaDataTemplate();
            template.setName(name);
            template.setLocalizedLabel(myBundle
                    .getString("MetaData.Template.Name.Image.Info"));
            MetaDataStack metaDataStack = treatmentService.getMetaDataStack();
            MetaDataAnnotation metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");

            metaDataAnnotation.setMetaDataKey("image.id");
            metaDataAnnotation.setLocation("lower.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("image.date.acquired");
            metaDataAnnotation.setLocation("lower.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("image.projection");
            metaDataAnnotation.setLocation("lower.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("study.id");
            metaDataAnnotation.setLocation("lower.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            // This template ends with four lower.left annotations: image id, acquisition date,
            // projection and study id.
            template.setMetaDataStack(metaDataStack);
            return template;
        } else if (name.equals("Comments")) {
            MetaDataTemplate template = new MetaDataTemplate();
            template.setName(name);
            template.setLocalizedLabel(myBundle
                    .getString("MetaData.Template.Name.Comments"));
            MetaDataStack metaDataStack = treatmentService.getMetaDataStack();
            MetaDataAnnotation metaDataAnnotation;
            // In vet format the owner comments annotation comes before the patient comments. That
            // gives two lower.right annotations instead of one.
            if (formatService.isVetFormat()) {
                metaDataAnnotation = treatmentService
                        .getMetaDataAnnotation("metadata");
                metaDataAnnotation.setMetaDataKey("owner.comments");
                metaDataAnnotation.setLocation("lower.right", false, false,
                        false);
                metaDataStack.addOperator(metaDataAnnotation);
            }
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("patient.comments");
            metaDataAnnotation.setLocation("lower.right", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);

            template.setMetaDataStack(metaDataStack);
            return template;
        } else if (name.equals("General Info")) {
            MetaDataTemplate template = new MetaDataTemplate();
            template.setName(name);
            template.setLocalizedLabel(myBundle
                    .getString("MetaData.Template.Name.General.Info"));
            MetaDataStack metaDataStack = treatmentService.getMetaDataStack();
            MetaDataAnnotation metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("facility.name");
            metaDataAnnotation.setLocation("upper.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("patient.name.full");
            metaDataAnnotation.setLocation("upper.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            // Only in vet format is the owner's full name added after the patient's name. A vet
            // General Info template therefore holds five upper.left annotations, and any other
            // holds four.
            if (formatService.isVetFormat()) {
                metaDataAnnotation.setMetaDataKey("owner.name.full");
                metaDataAnnotation.setLocation("upper.left", false, false,
                        false);
                metaDataStack.addOperator(metaDataAnnotation);
            }
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("image.date.acquired");
            metaDataAnnotation.setLocation("upper.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            metaDataAnnotation = treatmentService
                    .getMetaDataAnnotation("metadata");
            metaDataAnnotation.setMetaDataKey("image.time.acquired");
            metaDataAnnotation.setLocation("upper.left", false, false, false);
            metaDataStack.addOperator(metaDataAnnotation);
            template.setMetaDataStack(metaDataStack);
            return template;
        }
        // Reached for any name not matched above, including a known name in a different case.
        throw new ApplicationException(
                "Error 232: Unknown meta data template.");
    }

}
