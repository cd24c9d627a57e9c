/*
 * Keeps a registry of prototype GUI parameter objects keyed by type name and hands out configured
 * copies of them. initialize looks up the debugger module and registers the built-in types, and
 * other modules can add types through installParameterImplementation. GUIParameterFactory clones
 * the named prototype with cloneMe, then sets the label, tip, weight and border on the copy. The
 * prototypes themselves are never returned, so these attributes set on one copy are not seen by
 * other copies.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GuiParameterModule extends Module implements GuiParameterService {

	/**
	 * Holds one prototype per type name; it is filled by initialize and
	 * installParameterImplementation and read by the factory.
	 */
	Map<String,GuiParameter> parameterImplementations = new HashMap<String,GuiParameter>();
	DebuggerService bug;
	
	@Override
	public List<String> moduleDependencies() {
		// This module needs the debugger
		return Arrays.asList("debugger");
	}

	@Override
	public void initialize(Properties inputParameters)
			throws ApplicationException {
		// Get modules
		bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		// Install the built-in parameter types
		this.installParameterImplementation("GuiParameterDropDown", new GuiParameterDropDownImpl());
		this.installParameterImplementation("GuiParameterRadio", new GuiParameterRadioImpl());
		this.installParameterImplementation("GuiParameterBoolean", new GuiParameterBooleanImpl());
		this.installParameterImplementation("GuiParameterString", new GuiParameterStringImpl());
		this.installParameterImplementation("GuiParameterSet", new GuiParameterSetImpl());
		this.installParameterImplementation("GuiParameterSlider", new GuiParameterSliderImpl());
		this.installParameterImplementation("GuiParameterNumber", new GuiParameterNumberImpl());
		this.installParameterImplementation("GuiParameterGreyScale", new GuiParameterGreyScaleImpl());
		this.installParameterImplementation("GuiParameterColor", new GuiParameterColorImpl());
		this.installParameterImplementation("GuiParameterLabel", new GuiParameterLabelImpl());
		this.installParameterImplementation("GuiParameterRGBColor", new GuiParameterRGBColorImpl());
		this.installParameterImplementation("GuiParameterColorSwatch", new GuiParameterColorSwatchImpl());
		this.installParameterImplementation("GuiParameterBCGControl", new GuiParameterBCGControlImpl());
		this.installParameterImplementation("GuiParameterWLGControl", new GuiParameterWLGControlImpl());
		this.installParameterImplementation("GuiParameterButton", new GuiParameterButtonImpl());
		this.installParameterImplementation("GuiParameterPassword", new GuiParameterPasswordImpl());
	}

	@Override
	public void destroy() throws ApplicationException {
		// remove all of the references.
		parameterImplementations.clear();
		// Once destroy has run the map is gone, so this module must not be used to create or
		// install parameters again.
		parameterImplementations = null;
	}

	@Override
	public GuiParameter GUIParameterFactory(String GUIParameterName,String label,String tip,int weight,boolean borderVisible) throws ApplicationException {
		bug.logMessage(this,"Returning GUI");
		GuiParameter g = parameterImplementations.get(GUIParameterName);
		// Type names are matched exactly as HashMap keys, so a misspelled or unregistered name
		// ends here.
		if(g==null) throw new ApplicationException("Error 110: A module asked for a GUIParameter type that is currently not installed.  Check the spelling of the type name and verify that module depencencies are correct.");
		// clone the basic object
		try{
			// Each call returns a fresh copy, so two requests for the same type yield separate
			// objects whose shared attributes are set independently below.
			g=(GuiParameter) g.cloneMe();
		}catch(CloneNotSupportedException e){
			throw new ApplicationException("Error 110: The GUIParameterFactory is unable to clone the prototype implementation.");
		}
		// set the shared attributes
		g.setLabelText(label);
		g.setToolTipText(tip);
		g.setWeight(weight);
		g.setBorderVisible(borderVisible);
		//return it
		return g;
	}

	@Override
	public void installParameterImplementation(String GUIParameterType,
			GuiParameter GUIParameter) throws ApplicationException {
		bug.logMessage(this,"Installing a new GUIParameter of type: "+GUIParameterType);
		// A name can be registered only once; a second registration of the same name, including
		// any built-in name, is rejected instead of replacing the first.
		if(parameterImplementations.containsKey(GUIParameterType)) throw new ApplicationException("Error 110: A module is trying to register a new GUIParameter type that has already registered by another module.  The type was: "+GUIParameterType);
		parameterImplementations.put(GUIParameterType, GUIParameter);
		
	}
	

}
