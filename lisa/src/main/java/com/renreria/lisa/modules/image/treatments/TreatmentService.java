/*
 * Declares the contract the treatment module implements for each kind of registrable object:
 * treatments, analysis tools, LightBox tools, annotations, metadata annotations, and quick and
 * private treatments. Each kind gets a single-name and a list registration, a list of registered
 * names, and a lookup by name that builds the object through the registered factory. The three
 * stack getters create fresh stacks instead of looking anything up. Registration and lookup
 * failures are reported as ApplicationException.
 */
package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.AnnotationStack;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;

import java.util.List;

public interface TreatmentService {

	/**
	 * In the module, registering a name twice within the same kind throws; the list form registers
	 * each name in turn and stops at the first failure.
	 */
	public void registerTreatmentFactory(String treatmentName, TreatmentFactory treatmentFactory)throws ApplicationException;
	public void registerTreatmentFactory(List<String> treatmentNames, TreatmentFactory treatmentFactory)throws ApplicationException;
	/**
	 * The module returns these names sorted in a new array, without the private ones.
	 */
	public String[] getRegisteredTreatmentNames();
	/**
	 * Throws when no factory is known under the name, but the module first falls back to the
	 * private registry.
	 */
	public Treatment getTreatment(String treatmentName) throws ApplicationException;
		

	
	public void registerAnalysisToolFactory(String analysisToolName, TreatmentFactory analysisToolFactory)throws ApplicationException;
	public void registerAnalysisToolFactory(List<String> analysisToolNames, TreatmentFactory analysisToolFactory)throws ApplicationException;
	public String[] getRegisteredAnalysisToolNames();
	public Treatment getAnalysisTool(String analysisToolName) throws ApplicationException;
	
	
	public void registerLightBoxToolFactory(String lightBoxToolName, TreatmentFactory lightBoxToolFactory)throws ApplicationException;
	public void registerLightBoxToolFactory(List<String> lightBoxToolNames, TreatmentFactory lightBoxToolFactory)throws ApplicationException;
	public String[] getRegisteredLightBoxToolNames();
	public Treatment getLightBoxTool(String lightBoxToolName) throws ApplicationException;
	
	
	public void registerAnnotationFactory(String annotationName, AnnotationFactory annotationFactory)throws ApplicationException;
	public void registerAnnotationFactory(List<String> annotationNames, AnnotationFactory annotationFactory)throws ApplicationException;
	public String[] getRegisteredAnnotationNames();
	public Annotation getAnnotation(String annotationName) throws ApplicationException;
	
	public void registerMetaDataFactory(String metaDataName, MetaDataAnnotationFactory metaDataFactory)throws ApplicationException;
	public void registerMetaDataFactory(List<String> metaDataNames, MetaDataAnnotationFactory metaDataFactory)throws ApplicationException;
	public String[] getRegisteredMetaDataAnnotationNames();
	public MetaDataAnnotation getMetaDataAnnotation(String metaDataName) throws ApplicationException;
	
	/**
	 * Each call yields a new stack already given the invoker service's default invoker.
	 */
	public TreatmentStack getTreatmentStack() throws ApplicationException;
	public AnnotationStack getAnnotationStack() throws ApplicationException;
	public MetaDataStack getMetaDataStack() throws ApplicationException;
	
	
	//quick treatments are kept in their own registry, apart from the regular treatments, and are retrieved through getQuickTreatment()
	public void registerQuickTreatmentFactory(String treatmentName, TreatmentFactory treatmentFactory)throws ApplicationException;
	public void registerQuickTreatmentFactory(List<String> treatmentNames, TreatmentFactory treatmentFactory)throws ApplicationException;
	public String[] getRegisteredQuickTreatmentNames();
	public Treatment getQuickTreatment(String treatmentName) throws ApplicationException;
	
	//private treatments are not listed among the registered treatment names, but getTreatment() still falls back to them
	public void registerPrivateTreatmentFactory(String treatmentName, TreatmentFactory treatmentFactory)throws ApplicationException;
	public void registerPrivateTreatmentFactory(List<String> treatmentNames, TreatmentFactory treatmentFactory)throws ApplicationException;
	/**
	 * Unlike the other name getters this one begins with a capital G, so callers must use that
	 * exact spelling.
	 */
	public String[] GetRegisteredPrivateTreatmentNames();
	
}
