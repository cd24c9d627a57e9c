/*
 * Builds the basic annotation kinds (callout, box, oval, line, note, and left and right markers)
 * on request, and registers itself with the treatment service as their factory. During initialize
 * it fetches its collaborator modules and registers one default resource bundle per kind with the
 * i18n service. It then hands the names from getRegisteredAnnotationNames to the treatment
 * service. getAnnotation uses the i18n and invoker fields set by initialize, so it only works
 * after initialization. A new kind needs a bundle constant, a name constant, a bundle
 * registration, a branch in getAnnotation and an entry in the names list.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.treatments.AnnotationFactory;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
* Mother of all annotations is here.  Update this code to create a new annotation.
*
**/


public class BasicAnnotationsModule extends Module implements AnnotationFactory {

/**
 * Bundle base names, one per annotation kind; each is registered in initialize and looked up again
 * by name in getAnnotation.
 */
private static final String  RESOURCE_BUNDLE_CALLOUT = "com.renreria.lisa.modules.image.treatments.basic.CalloutAnnotation";
private static final String  RESOURCE_BUNDLE_BOX = "com.renreria.lisa.modules.image.treatments.basic.BoxAnnotation";
private static final String  RESOURCE_BUNDLE_OVAL = "com.renreria.lisa.modules.image.treatments.basic.OvalAnnotation";
private static final String  RESOURCE_BUNDLE_LINE = "com.renreria.lisa.modules.image.treatments.basic.LineAnnotation";
private static final String  RESOURCE_BUNDLE_NOTE = "com.renreria.lisa.modules.image.treatments.basic.NoteAnnotation";
private static final String  RESOURCE_BUNDLE_MARKER_LEFT = "com.renreria.lisa.modules.image.treatments.basic.MarkerAnnotationLeft";
private static final String  RESOURCE_BUNDLE_MARKER_RIGHT = "com.renreria.lisa.modules.image.treatments.basic.MarkerAnnotationRight";


/**
 * Registered names that getAnnotation matches exactly and case-sensitively with String.equals;
 * they mix display text such as "Pointer Note" with dotted keys, so callers must pass these exact
 * strings.
 */
public static final String CALLOUT = "Pointer Note";
public static final String BOX = "box";
public static final String OVAL = "oval";
public static final String LINE = "line";
public static final String NOTE = "Text Note";
public static final String MARKER_LEFT = "marker.left";
public static final String MARKER_RIGHT = "marker.right";


/**
 * Collaborators are null until initialize sets them; calling getAnnotation with a known name
 * before that fails with a NullPointerException on the first service call.
 */
private ApplicationUtility utils = null;
private DebuggerService bug = null;
private GuiParameterService parameters = null;
private InvokerService invokers = null;
I18NService i18n = null;

/**
* Return a list of module names this module depends on for correct initialization
* @return List of module names
**/
public List<String> moduleDependencies(){
 // Modules that must be ready first; these are the same keys that initialize looks up through
 // getModule.
 return Arrays.asList("treatment", "debugger", "i18n", "invoker", "parameters");
}

public void initialize(Properties properties) throws ApplicationException {

 utils = Application.getUtilities();
 bug = (DebuggerService) utils.getModuleManager().getModule("debugger");
 parameters = (GuiParameterService) utils.getModuleManager().getModule("parameters");
 invokers = (InvokerService) utils.getModuleManager().getModule("invoker");
 i18n = (I18NService) utils.getModuleManager().getModule("i18n");

 bug.logMessage(this, "BasicAnnotationsModule is initializing...");
 
 // The treatment module is fetched here but used only at the end of the method, for the factory
 // registration.
 TreatmentService module = (TreatmentService) Application.getUtilities().getModuleManager().getModule("treatment");

 // The bundles are registered before this factory is handed to the treatment service, so they
 // already exist when an annotation can first be requested through it.
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_CALLOUT );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_BOX );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_OVAL );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_LINE );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_NOTE );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_MARKER_LEFT );
 i18n.registerDefaultRB(this, RESOURCE_BUNDLE_MARKER_RIGHT );


 // Registers all seven names in one call, with this single instance acting as the factory for each
 // of them.
 module.registerAnnotationFactory(this.getRegisteredAnnotationNames(), this);
}



/**
* The following method gets called during Application shutdown.
**/
public void destroy() throws ApplicationException {

}


/**
 * Returns a new annotation for the given registered name
 *
 **/
public Annotation getAnnotation(String name) throws ApplicationException {

 // This stays null only on the path that throws, so the steps after the chain always see a created
 // annotation.
 Annotation annotation = null;

 // Each branch creates the instance, attaches its kind's bundle and sets the name to the matched
 // constant; a null name throws NullPointerException from equals instead of ApplicationException.
 if(name.equals(CALLOUT)){
  annotation = new CalloutAnnotation();
  annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_CALLOUT));
  annotation.setName(CALLOUT);
 }
 else if (name.equals(BOX)){
  bug.logMessage(this, "Creating a new BoxAnnotation");
  annotation = new BoxAnnotation();
  bug.logMessage(this, "Setting the resource bundle");
  annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_BOX));
  bug.logMessage(this, "Setting the name");
  annotation.setName(BOX);
 }
 else if (name.equals(OVAL)){
  annotation = new OvalAnnotation();
   annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_OVAL));
  annotation.setName(OVAL);
 }
 else if (name.equals(LINE)){
  annotation = new LineAnnotation();
   annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_LINE));
  annotation.setName(LINE);
 }
 else if (name.equals(NOTE)){
  annotation = new NoteAnnotation();
   annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_NOTE));
  annotation.setName(NOTE);
 }
 else if (name.equals(MARKER_LEFT)){
  // Both marker kinds use the MarkerAnnotation class and differ only in bundle and name; each
  // starts with an initial font size of 72.
  annotation = new MarkerAnnotation();
   annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_MARKER_LEFT));
  annotation.setName(MARKER_LEFT);
  ((MarkerAnnotation)annotation).setInitFontSize(72);
 }
 else if (name.equals(MARKER_RIGHT)){
  annotation = new MarkerAnnotation();
    annotation.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_MARKER_RIGHT));
  annotation.setName(MARKER_RIGHT);
  ((MarkerAnnotation)annotation).setInitFontSize(72);
 }
 else {
  // Any name outside the seven constants ends here; for example "Box" fails because the registered
  // name is lowercase "box".
  throw new ApplicationException("Error 154: BasicAnnotationsModule unable to make requested annotation \"" + name +
      "\"");
 }

 bug.logMessage(this, "Setting the invoker");
 // The default invoker is attached last, after the kind-specific setup, for every annotation that
 // is created.
 annotation.setInvoker(invokers.getDefaultInvoker());

 return annotation;

}


/**
 *
 * Return a list of strings where each string is the registered name of an annotation.
 *
 **/
public List<String> getRegisteredAnnotationNames(){
 // This list must stay in step with the branches of getAnnotation; a name added here without a
 // branch would be registered but would throw when requested.
 return Arrays.asList( CALLOUT, BOX, OVAL, LINE, NOTE, MARKER_LEFT, MARKER_RIGHT);
}




}
