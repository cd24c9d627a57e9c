/*
 * Keeps seven separate name-to-factory registries (treatments, analysis tools, LightBox tools,
 * annotations, metadata annotations, private treatments and quick treatments) and builds objects
 * on request by handing the looked-up name back to the registered factory. Each kind follows the
 * same pattern. Single-name registration rejects a name already present in that kind's map, and
 * the list overload loops over the single one. The name getter returns a sorted copy of the keys,
 * and the lookup throws when nothing is registered. initialize must run before any logging
 * registration or lookup and before the stack getters, since it supplies the debugger and invoker
 * services they call.
 */
package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.AnnotationStack;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.invoker.InvokerService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TreatmentModule extends Module implements TreatmentService{

	/**
	 * Set by initialize; every method that logs dereferences it, so calling one of those before
	 * initialize ends in a NullPointerException.
	 */
	DebuggerService bug;
	/**
	 * Set by initialize and used only by the three stack getters, which give each new stack the
	 * default invoker.
	 */
	private InvokerService invokerService;

	/**
	 * Public treatment registry; getTreatment searches it first, and getRegisteredTreatmentNames
	 * lists only this map.
	 */
	private Map<String, TreatmentFactory> treatmentGenerators = new HashMap<String, TreatmentFactory>();
	private Map<String, TreatmentFactory> analysisToolGenerators = new HashMap<String, TreatmentFactory>();
	private Map<String, TreatmentFactory> lightBoxToolGenerators = new HashMap<String, TreatmentFactory>();
	private Map<String, AnnotationFactory> annotationGenerators = new HashMap<String, AnnotationFactory>();
	private Map<String, MetaDataAnnotationFactory> metaDataGenerators = new HashMap<String, MetaDataAnnotationFactory>();
	/**
	 * Private treatments are reached through getTreatment as a fallback but never appear in
	 * getRegisteredTreatmentNames.
	 */
	private Map<String, TreatmentFactory> privateTreatmentGenerators = new HashMap<String, TreatmentFactory>();
	/**
	 * Quick treatments are looked up only by getQuickTreatment; getTreatment does not consult this
	 * map.
	 */
	private Map<String, TreatmentFactory> quickTreatmentGenerators = new HashMap<String, TreatmentFactory>();

	
	@Override
	public List<String> moduleDependencies() {
		// Lists the same two names that initialize later passes to getModule.
		return Arrays.asList(new String[]{"debugger", "invoker"});
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// The casts assume the modules registered under these names implement the service
		// interfaces; any other type fails here with a ClassCastException and aborts
		// initialization.
		bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		invokerService = (InvokerService)Application.getUtilities().getModuleManager().getModule("invoker");
		bug.logMessage(this, "Treatment Module is ready to receive treatment generator registrations.");
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public void registerTreatmentFactory(String treatmentName, TreatmentFactory treatmentFactory)throws ApplicationException {
		// The duplicate check covers only this map, so a name already used as a private, quick or
		// tool name is accepted here. If the name is also private, getTreatment then resolves it
		// to this public factory.
		if(treatmentGenerators.containsKey(treatmentName))
			throw new ApplicationException("Error 151: The specified treatment name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+treatmentName);
		// The factory is stored by reference, so one instance registered under several names
		// serves all of them.
		treatmentGenerators.put(treatmentName, treatmentFactory);
		bug.logMessage(this, "Registered Treatment Factory for name: "+treatmentName);
	}

	@Override
	public String[] getRegisteredTreatmentNames() {
		// Copies the keys into a fresh array before sorting, so the key set is untouched and
		// callers may change the result. Natural String order is case-sensitive, so blur, Sharpen
		// and edge come back as Sharpen, blur, edge. An empty registry yields an empty array.
		String[] treatmentKeys=treatmentGenerators.keySet().toArray(new String[0]);
		Arrays.sort(treatmentKeys);
		return treatmentKeys;
	}

	@Override
	public Treatment getTreatment(String treatmentName)	throws ApplicationException {
		// The public registry wins, so a name registered both publicly and privately always
		// resolves to the public factory.
		TreatmentFactory treatmentFactory = treatmentGenerators.get(treatmentName);
		if(treatmentFactory==null){
			//Also look in the private treatments
			treatmentFactory = privateTreatmentGenerators.get(treatmentName);
			if(treatmentFactory==null){
				throw new ApplicationException("Error 152: The specified treatment could not be found.  A treatment factory has not been registered under that name.  Name: "+treatmentName);
			}			
		}
		// The requested name is passed back so that a factory registered under several names can
		// tell which one to build.
		return treatmentFactory.getTreatment(treatmentName);
	}

	@Override
	public void registerTreatmentFactory(List<String> treatmentNames,TreatmentFactory treatmentFactory) throws ApplicationException {
		// Registration stops at the first duplicate and the exception propagates, leaving earlier
		// names registered and later ones not. For the list a, b, a, both a and b are registered
		// before the throw. An empty list registers nothing.
		Iterator<String> i = treatmentNames.iterator();
		while(i.hasNext()){
			String treatmentName = i.next();
			registerTreatmentFactory(treatmentName, treatmentFactory);
		}
	}

	@Override
	public void registerAnalysisToolFactory(String analysisToolName,TreatmentFactory analysisToolFactory) throws ApplicationException{
		// Same duplicate rule as for treatments, applied only within the analysis tool map.
		if(analysisToolGenerators.containsKey(analysisToolName))
			throw new ApplicationException("Error 151: The specified analysis tool name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+analysisToolName);
		analysisToolGenerators.put(analysisToolName, analysisToolFactory);
		bug.logMessage(this, "Registered Analysis Tool Factory for name: "+analysisToolName);
	}

	@Override
	public void registerAnalysisToolFactory(List<String> analysisToolNames, TreatmentFactory analysisToolFactory) throws ApplicationException {
		Iterator<String> i = analysisToolNames.iterator();
		while(i.hasNext()){
			String analysisToolName = i.next();
			registerAnalysisToolFactory(analysisToolName, analysisToolFactory);
		}
	}

	@Override
	public String[] getRegisteredAnalysisToolNames() {
		String[] analysisToolKeys=analysisToolGenerators.keySet().toArray(new String[0]);
		Arrays.sort(analysisToolKeys);
		return analysisToolKeys;
	}

	@Override
	public Treatment getAnalysisTool(String analysisToolName) throws ApplicationException {
		// Unlike getTreatment there is no private fallback, so a missing name throws straight
		// away.
		TreatmentFactory analysisToolFactory = analysisToolGenerators.get(analysisToolName);
		if(analysisToolFactory==null){
			throw new ApplicationException("Error 152: The specified analysis tool could not be found.  A tool factory has not been registered under that name.  Name: "+analysisToolName);
		}
		return analysisToolFactory.getTreatment(analysisToolName);
	}
	
	@Override
	public void registerLightBoxToolFactory(String lightBoxToolName, TreatmentFactory lightBoxToolFactory) throws ApplicationException{
		if(lightBoxToolGenerators.containsKey(lightBoxToolName))
			throw new ApplicationException("Error 151: The specified LightBox tool name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+lightBoxToolName);
		lightBoxToolGenerators.put(lightBoxToolName, lightBoxToolFactory);
		bug.logMessage(this, "Registered LightBox Tool Factory for name: "+lightBoxToolName);
	}

	@Override
	public void registerLightBoxToolFactory(List<String> lightBoxToolNames, TreatmentFactory lightBoxToolFactory) throws ApplicationException {
		Iterator<String> i = lightBoxToolNames.iterator();
		while(i.hasNext()){
			String lightBoxToolName = i.next();
			registerLightBoxToolFactory(lightBoxToolName, lightBoxToolFactory);
		}
	}

	@Override
	public String[] getRegisteredLightBoxToolNames() {
		String[] lightBoxToolKeys=lightBoxToolGenerators.keySet().toArray(new String[0]);
		Arrays.sort(lightBoxToolKeys);
		return lightBoxToolKeys;
	}

	@Override
	public Treatment getLightBoxTool(String lightBoxToolName) throws ApplicationException {
		// Looks only in the LightBox map and passes the name through to the factory, as the other
		// getters do.
		TreatmentFactory lightBoxToolFactory = lightBoxToolGenerators.get(lightBoxToolName);
		if(lightBoxToolFactory==null){
			throw new ApplicationException("Error 152: The specified lightbox tool could not be found.  A tool factory has not been registered under that name.  Name: "+lightBoxToolName);
		}
		return lightBoxToolFactory.getTreatment(lightBoxToolName);
	}
	
	
	@Override
	public void registerAnnotationFactory(String annotationName,	AnnotationFactory annotationFactory) throws ApplicationException {
		if(annotationGenerators.containsKey(annotationName))
			throw new ApplicationException("Error 151: The specified annotation name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+annotationName);
		annotationGenerators.put(annotationName, annotationFactory);
		bug.logMessage(this, "Registered Annotation Factory for name: "+annotationName);
	}

	@Override
	public void registerAnnotationFactory(List<String> annotationNames,	AnnotationFactory annotationFactory) throws ApplicationException {
		Iterator<String> i = annotationNames.iterator();
		while(i.hasNext()){
			String annotationName = i.next();
			registerAnnotationFactory(annotationName, annotationFactory);
		}
	}

	@Override
	public String[] getRegisteredAnnotationNames() {
		String[] annotationKeys=annotationGenerators.keySet().toArray(new String[0]);
		Arrays.sort(annotationKeys);
		return annotationKeys;
	}

	@Override
	public Annotation getAnnotation(String annotationName)throws ApplicationException {
		// Logs before and after the lookup, so a failed lookup leaves only this first message.
		bug.logMessage(this, "Searching for the annotation factory for "+annotationName+"...");
		AnnotationFactory annotationFactory = annotationGenerators.get(annotationName);
		if(annotationFactory==null){
			throw new ApplicationException("Error 152: The specified annotation could not be found.  A factory has not been registered under that name.  Name: "+annotationName);
		}
		bug.logMessage(this, "Getting the new annotation for "+annotationName);
		return annotationFactory.getAnnotation(annotationName);
	}

	@Override
	public void registerMetaDataFactory(String metaDataName,MetaDataAnnotationFactory metaDataFactory) throws ApplicationException{
		if(metaDataGenerators.containsKey(metaDataName))
			throw new ApplicationException("Error 151: The specified meta data name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+metaDataName);
		metaDataGenerators.put(metaDataName, metaDataFactory);
		bug.logMessage(this, "Registered MetaData Factory for name: "+metaDataName);
	}

	@Override
	public void registerMetaDataFactory(List<String> metaDataNames,MetaDataAnnotationFactory metaDataFactory) throws ApplicationException{
		Iterator<String> i = metaDataNames.iterator();
		while(i.hasNext()){
			String metaDataName = i.next();
			registerMetaDataFactory(metaDataName, metaDataFactory);
		}
	}

	@Override
	public String[] getRegisteredMetaDataAnnotationNames() {
		String[] metaDataKeys=metaDataGenerators.keySet().toArray(new String[0]);
		Arrays.sort(metaDataKeys);
		return metaDataKeys;
	}

	@Override
	public MetaDataAnnotation getMetaDataAnnotation(String metaDataName) throws ApplicationException {
		bug.logMessage(this, "Searching for the annotation factory for "+metaDataName+"...");
		// Same two-step logging and name pass-through as getAnnotation, but against the metadata
		// map.
		MetaDataAnnotationFactory metaDataFactory = metaDataGenerators.get(metaDataName);
		if(metaDataFactory==null){
			throw new ApplicationException("Error 152: The specified annotation could not be found.  A factory has not been registered under that name.  Name: "+metaDataName);
		}
		bug.logMessage(this, "Getting the new annotation for "+metaDataName);
		return metaDataFactory.getMetaDataAnnotation(metaDataName);
	}
	
	@Override
	public TreatmentStack getTreatmentStack() throws ApplicationException {
		// Builds a new stack on every call instead of sharing one, each wired to the default
		// invoker the invoker service returns at that moment.
		TreatmentStack treatmentStack = new TreatmentStack();
		treatmentStack.setInvoker(invokerService.getDefaultInvoker());
		return treatmentStack;
	}

	@Override
	public AnnotationStack getAnnotationStack() throws ApplicationException {
		// Same construction as getTreatmentStack, for annotations; getMetaDataStack below repeats
		// it for metadata.
		AnnotationStack annotationStack = new AnnotationStack();
		annotationStack.setInvoker(invokerService.getDefaultInvoker());
		return annotationStack;
	}

	@Override
	public MetaDataStack getMetaDataStack() throws ApplicationException {
		MetaDataStack metaDataStack = new MetaDataStack();
		metaDataStack.setInvoker(invokerService.getDefaultInvoker());
		return metaDataStack;
	}

	@Override
	public void registerQuickTreatmentFactory(String treatmentName,	TreatmentFactory treatmentFactory) throws ApplicationException {
		// Unlike the public, tool, annotation and metadata registrations, quick and private
		// registrations write no debugger message, so they do not need bug to be set.
		if(quickTreatmentGenerators.containsKey(treatmentName))
			throw new ApplicationException("Error 151: The specified quick treatment name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+treatmentName);
		quickTreatmentGenerators.put(treatmentName, treatmentFactory);
	}

	@Override
	public void registerQuickTreatmentFactory(List<String> treatmentNames, TreatmentFactory treatmentFactory)throws ApplicationException {
		Iterator<String> i = treatmentNames.iterator();
		while(i.hasNext()){
			String treatmentName = i.next();
			registerQuickTreatmentFactory(treatmentName, treatmentFactory);
		}		
	}

	@Override
	public String[] getRegisteredQuickTreatmentNames() {
		String[] treatmentKeys=quickTreatmentGenerators.keySet().toArray(new String[0]);
		Arrays.sort(treatmentKeys);
		return treatmentKeys;
	}

	@Override
	public Treatment getQuickTreatment(String treatmentName) throws ApplicationException {
		// Looks only in the quick map, so a name registered only as a public treatment throws
		// Error 152 here.
		TreatmentFactory treatmentFactory = quickTreatmentGenerators.get(treatmentName);
		if(treatmentFactory==null){
			throw new ApplicationException("Error 152: The specified quick treatment could not be found.  A treatment factory has not been registered under that name.  Name: "+treatmentName);
		}
		return treatmentFactory.getTreatment(treatmentName);
	}

	@Override
	public void registerPrivateTreatmentFactory(String treatmentName, TreatmentFactory treatmentFactory)throws ApplicationException {
		// Checked only against other private names, so a private name may duplicate a public one,
		// which then hides it from getTreatment.
		if(privateTreatmentGenerators.containsKey(treatmentName))
			throw new ApplicationException("Error 151: The specified private treatment name has already been used.  A factory has already been registered with the TreatmentService.  Name: "+treatmentName);
		privateTreatmentGenerators.put(treatmentName, treatmentFactory);
	}

	@Override
	public void registerPrivateTreatmentFactory(List<String> treatmentNames,TreatmentFactory treatmentFactory) throws ApplicationException {
		Iterator<String> i = treatmentNames.iterator();
		while(i.hasNext()){
			String treatmentName = i.next();
			registerPrivateTreatmentFactory(treatmentName, treatmentFactory);
		}
	}

	@Override
	public String[] GetRegisteredPrivateTreatmentNames() {
		// Sorted copy of the private keys, the only way to list the names that
		// getRegisteredTreatmentNames leaves out.
		String[] treatmentKeys=privateTreatmentGenerators.keySet().toArray(new String[0]);
		Arrays.sort(treatmentKeys);
		return treatmentKeys;
	}

}
