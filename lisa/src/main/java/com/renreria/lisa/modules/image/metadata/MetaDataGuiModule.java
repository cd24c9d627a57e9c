/*
 * Holds five display settings (x and y offsets, line spacing, font size and a maximum line count
 * per corner), loads them from cluster properties and lets the user edit them in a preferences
 * page. Once initialize has registered it as a listener, clusterPropertiesAvailable fills the
 * fields from stored values or defaults. openPreferenceDialog builds one slider per setting,
 * showing each float setting times 100, and every finished slider move runs as an undoable command
 * that sets prefChanged. commitPreferenceDialog divides the slider values by 100, stores them and
 * drops the sliders, while closePreferenceDialog only drops them.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MetaDataGuiModule extends Module implements MetaDataGuiService, PreferenceListener, PropertiesListener
{
	private DebuggerService bug;
	private InvokerService invokerService= null;
	private GuiParameterService parameterService= null;
	private PropertiesService propertiesService;
	private PreferenceService preferenceService= null;
	private Invoker myInvoker= null;
	private ResourceBundle myBundle= null;
	private IconGeneratorService iconGeneratorService= null;

	//GUI Preferences
	private GuiParameterSlider xOffsetSlider;
	private GuiParameterSlider yOffsetSlider;
	private GuiParameterSlider lineSpacingSlider;
	private GuiParameterSlider fontSizeSlider;
	private GuiParameterSlider maxLinesPerCornerSlider;
	/**
	 * Set by the execute step of any slider command and cleared by commitPreferenceDialog; commit
	 * stores the values only while this is true.
	 */
	private boolean prefChanged= false;
	/**
	 * The four float settings hold fractions, that is the slider value divided by 100, so a slider
	 * at 2.5 gives 0.025; all five fields stay 0 until getProperties first runs.
	 */
	private float offsetX;
	private float offsetY;
	private float lineSpacing;
	private float fontSize;
	private int   maxLinesPerCorner;


	/**
	 * Names every module that initialize fetches from the module manager, all seven of them.
	 */
	@Override
	public List<String> moduleDependencies()
	{
		return Arrays.asList("debugger", "i18n", "invoker", 
				"properties", "preferences", "parameters",
				"icon");
	}


	/**
	 * Looks up the dependent services, then registers and loads this module's resource bundle,
	 * then registers for property and preference callbacks; the settings themselves are read
	 * later, in clusterPropertiesAvailable.
	 */
	@Override
	public void initialize(Properties manifestProperties) throws ApplicationException
	{
		ModuleManager moduleManager= Application.getUtilities().getModuleManager();

		bug= (DebuggerService) moduleManager.getModule("debugger");
		invokerService= (InvokerService) moduleManager.getModule("invoker");
		parameterService= (GuiParameterService) moduleManager.getModule("parameters");
		propertiesService= (PropertiesService) moduleManager.getModule("properties");
		preferenceService= (PreferenceService) moduleManager.getModule("preferences");
		iconGeneratorService= (IconGeneratorService) moduleManager.getModule("icon");

		I18NService i18n= (I18NService) moduleManager.getModule("i18n");

		//Register and get default resource bundle
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.metadata.MetaDataGuiModule");
		myBundle= i18n.getBundle("com.renreria.lisa.modules.image.metadata.MetaDataGuiModule");

		myInvoker= invokerService.getDefaultInvoker();

		//Register for callbacks for preferences and properties
		propertiesService.addPropertiesListener(this);
		preferenceService.registerPreferenceListener(this);
	}


	/**
	 * Called through PropertiesListener once cluster properties can be read; this is the only
	 * place the settings get filled.
	 */
	@Override
	public void clusterPropertiesAvailable() throws ApplicationException
	{
		getProperties();
	}


	@Override
	public void destroy() throws ApplicationException
	{
	}

	/**
	 * Builds a single preference set holding five sliders, and keeps each slider in a field so
	 * that commitPreferenceDialog can read its final value.
	 */
	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException
	{
		PreferenceSet preferenceSet= preferenceService.createPreferenceSet();

		preferenceSet.setName("demographics");
		preferenceSet.setIconLabel(myBundle.getString("control.settings.title"));
		preferenceSet.setTitle(myBundle.getString("control.settings.label"));
		preferenceSet.setSubSet(false);
		preferenceSet.setPath("");
		preferenceSet.setWeight(10);
		preferenceSet.setToolTipText(myBundle.getString("control.settings.tooltips"));
		preferenceSet.setIcon(iconGeneratorService.getIcon("list_64.png"));


		// Display Settings
		{
			// The x offset slider ranges from 0 to 10 and starts at offsetX times 100, so the
			// default 0.025 shows as 2.5.
			xOffsetSlider= (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
					myBundle.getString("control.xOffset.label"),
					myBundle.getString("control.xOffset.tooltip"), 0, false);
			xOffsetSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			xOffsetSlider.setMinValue(0f);
			xOffsetSlider.setMaxValue(10f);
			xOffsetSlider.setIncrementCount(20);
			xOffsetSlider.setTickCount(5);
			xOffsetSlider.setLabelCount(5);
			xOffsetSlider.setInitialValue(offsetX*100f);
			xOffsetSlider.addGUIParameterChangeListener(new GuiParameterChangeListener()
			{
				// The listener keeps its own copy of the current value, shared by every command it
				// creates, which is what undo swaps back.
				float value= offsetX * 100f;

				@Override
				public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException
				{
					// Only a finished change is recorded, so a drag yields one command rather than
					// one per intermediate position.
					if (!adjusting)
					{
						// Runs on the preference service's invoker, not on myInvoker, so the
						// change joins that invoker's undo history.
						preferenceService.getInvoker().invoke(new Command()
						{
							float old;

							@Override
							public void execute() throws ApplicationException
							{
								// Saves the previous value before taking the slider's new one; a
								// move from 2.5 to 4 leaves old 2.5 and value 4.0.
								old= value;
								value= ((GuiParameterSlider) data).getValue().floatValue();
								prefChanged= true;
							}

							@Override
							public boolean canUndo()
							{
								return true;
							}

							@Override
							public void undo() throws ApplicationException
							{
								// Swaps old and value and pushes the result back to the slider;
								// from old 2.5 and value 4.0 this leaves value 2.5 and old 4.0.
								float swap;
								swap= old;
								old= value;
								value= swap;
								((GuiParameterSlider) data).setValue(value, false, false);
							}

							@Override
							public boolean canRedo()
							{
								return true;
							}

							@Override
							public void redo() throws ApplicationException
							{
								// A second swap restores the undone value, so redo is the same
								// operation as undo: value goes back to 4.0 and old to 2.5.
								undo();
							}

							@Override
							public String getName()
							{
								return myBundle.getString("control.xOffset.command");
							}
						});
					}
				}

			});
			preferenceSet.add(xOffsetSlider);
		}

		{
			// Same range, scaling and undoable-command pattern as the x offset slider, applied to
			// offsetY, whose default 0 shows as 0.
			yOffsetSlider= (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
					myBundle.getString("control.yOffset.label"),
					myBundle.getString("control.yOffset.tooltip"), 0, false);
			yOffsetSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			yOffsetSlider.setMinValue(0f);
			yOffsetSlider.setMaxValue(10f);
			yOffsetSlider.setIncrementCount(20);
			yOffsetSlider.setTickCount(5);
			yOffsetSlider.setLabelCount(5);
			yOffsetSlider.setInitialValue(offsetY*100f);
			yOffsetSlider.addGUIParameterChangeListener(new GuiParameterChangeListener()
			{
				float value= offsetY * 100f;

				@Override
				public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException
				{
					if (!adjusting)
					{
						preferenceService.getInvoker().invoke(new Command()
						{
							float old;

							@Override
							public void execute() throws ApplicationException
							{
								old= value;
								value= ((GuiParameterSlider) data).getValue().floatValue();
								prefChanged= true;
							}

							@Override
							public boolean canUndo()
							{
								return true;
							}

							@Override
							public void undo() throws ApplicationException
							{
								float swap;
								swap= old;
								old= value;
								value= swap;
								((GuiParameterSlider) data).setValue(value, false, false);
							}

							@Override
							public boolean canRedo()
							{
								return true;
							}

							@Override
							public void redo() throws ApplicationException
							{
								undo();
							}

							@Override
							public String getName()
							{
								return myBundle.getString("control.yOffset.command");
							}
						});
					}
				}
			});
			preferenceSet.add(yOffsetSlider);
		}

		{
			// Same pattern for line spacing; the default 0.03 shows as 3.
			lineSpacingSlider= (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
					myBundle.getString("control.lineSpacing.label"),
					myBundle.getString("control.lineSpacing.tooltip"), 0, false);
			lineSpacingSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			lineSpacingSlider.setMinValue(0f);
			lineSpacingSlider.setMaxValue(10f);
			lineSpacingSlider.setIncrementCount(20);
			lineSpacingSlider.setTickCount(5);
			lineSpacingSlider.setLabelCount(5);
			lineSpacingSlider.setInitialValue(lineSpacing*100f);
			lineSpacingSlider.addGUIParameterChangeListener(new GuiParameterChangeListener()
			{
				float value= lineSpacing * 100f;

				@Override
				public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException
				{
					if (!adjusting)
					{
						preferenceService.getInvoker().invoke(new Command()
						{
							float old;

							@Override
							public void execute() throws ApplicationException
							{
								old= value;
								value= ((GuiParameterSlider) data).getValue().floatValue();
								prefChanged= true;
							}

							@Override
							public boolean canUndo()
							{
								return true;
							}

							@Override
							public void undo() throws ApplicationException
							{
								float swap;
								swap= old;
								old= value;
								value= swap;
								((GuiParameterSlider) data).setValue(value, false, false);
							}

							@Override
							public boolean canRedo()
							{
								return true;
							}

							@Override
							public void redo() throws ApplicationException
							{
								undo();
							}

							@Override
							public String getName()
							{
								return myBundle.getString("control.lineSpacing.command");
							}
						});
					}
				}

			});
			preferenceSet.add(lineSpacingSlider);
		}

		{
			// Same pattern for font size; the default 0.03 shows as 3.
			fontSizeSlider= (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
					myBundle.getString("control.fontSize.label"),
					myBundle.getString("control.fontSize.tooltip"), 0, false);
			fontSizeSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			fontSizeSlider.setMinValue(0f);
			fontSizeSlider.setMaxValue(10f);
			fontSizeSlider.setIncrementCount(20);
			fontSizeSlider.setTickCount(5);
			fontSizeSlider.setLabelCount(5);
			fontSizeSlider.setInitialValue(fontSize*100f);
			fontSizeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener()
			{
				float value= fontSize * 100f;

				@Override
				public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException
				{
					if (!adjusting)
					{
						preferenceService.getInvoker().invoke(new Command()
						{
							float old;

							@Override
							public void execute() throws ApplicationException
							{
								old= value;
								value= ((GuiParameterSlider) data).getValue().floatValue();
								prefChanged= true;
							}

							@Override
							public boolean canUndo()
							{
								return true;
							}

							@Override
							public void undo() throws ApplicationException
							{
								float swap;
								swap= old;
								old= value;
								value= swap;
								((GuiParameterSlider) data).setValue(value, false, false);
							}

							@Override
							public boolean canRedo()
							{
								return true;
							}

							@Override
							public void redo() throws ApplicationException
							{
								undo();
							}

							@Override
							public String getName()
							{
								return myBundle.getString("control.fontSize.command");
							}
						});
					}
				}
			});
			preferenceSet.add(fontSizeSlider);
		}


		{
			// This slider works on whole line counts, with no factor of 100 on the way in or out.
			maxLinesPerCornerSlider= (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
					myBundle.getString("control.maxLinesPerCorner.label"),
					myBundle.getString("control.maxLinesPerCorner.tooltip"), 0, false);
			maxLinesPerCornerSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			// Integer bounds 0 to 10, with 11 ticks and 11 labels to match the 11 whole values in
			// that range.
			maxLinesPerCornerSlider.setMinValue(0);
			maxLinesPerCornerSlider.setMaxValue(10);
			maxLinesPerCornerSlider.setIncrementCount(10);
			maxLinesPerCornerSlider.setTickCount(11);
			maxLinesPerCornerSlider.setLabelCount(11);
			maxLinesPerCornerSlider.setInitialValue(maxLinesPerCorner);
			maxLinesPerCornerSlider.addGUIParameterChangeListener(new GuiParameterChangeListener()
			{
				int value= maxLinesPerCorner;

				@Override
				public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException
				{
					if (!adjusting)
					{
						preferenceService.getInvoker().invoke(new Command()
						{
							int old;

							@Override
							public void execute() throws ApplicationException
							{
								old= value;
								// Float.intValue truncates any fractional slider value toward
								// zero.
								value= ((GuiParameterSlider) data).getValue().intValue();
								prefChanged= true;
							}

							@Override
							public boolean canUndo()
							{
								return true;
							}

							@Override
							public void undo() throws ApplicationException
							{
								int swap;
								swap= old;
								old= value;
								value= swap;
								((GuiParameterSlider) data).setValue(value, false, false);
							}

							@Override
							public boolean canRedo()
							{
								return true;
							}

							@Override
							public void redo() throws ApplicationException
							{
								undo();
							}

							@Override
							public String getName()
							{
								return myBundle.getString("control.maxLinesPerCorner.command");
							}
						});
					}
				}
			});
			preferenceSet.add(maxLinesPerCornerSlider);
		}




		// Returns a one-element list; Arrays.asList gives a fixed-size list.
		return Arrays.asList(preferenceSet);
	}



	/**
	 * Writes the settings only if some slider command ran; the sliders must still hold what
	 * openPreferenceDialog set, because they are read here before being cleared.
	 */
	@Override
	public void commitPreferenceDialog() throws ApplicationException
	{
		if (prefChanged)
		{
			prefChanged= false;
			// All five sliders are read, not just the changed ones, and the float ones are divided
			// by 100, so 2.5 becomes 0.025.
			offsetX= xOffsetSlider.getValue().floatValue()/100f;
			offsetY= yOffsetSlider.getValue().floatValue()/100f;
			lineSpacing= lineSpacingSlider.getValue().floatValue()/100f;
			fontSize= fontSizeSlider.getValue().floatValue()/100f;
			maxLinesPerCorner= maxLinesPerCornerSlider.getValue().intValue();
			// Stores the new fields; a storage failure is only logged, so the in-memory values
			// stay changed anyway.
			setProperties();
			// The notice is queued on the Swing event thread with invokeLater, so commit returns
			// without waiting for the message dialog.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("setting.change.message"));
				}
			});
		}

		//Clear gui references
		xOffsetSlider= null;
		yOffsetSlider= null;
		lineSpacingSlider= null;
		fontSizeSlider= null;
		maxLinesPerCornerSlider= null;
	}



	/**
	 * Cancelling drops the sliders without copying their values, so the fields keep what they held
	 * before the dialog opened.
	 */
	@Override
	public void closePreferenceDialog() throws ApplicationException
	{
		//Clear gui references
		xOffsetSlider= null;
		yOffsetSlider= null;
		lineSpacingSlider= null;
		fontSizeSlider= null;
		maxLinesPerCornerSlider= null;
	}


	/**
	 * Store the values to the properties for future runs
	 * @throws ApplicationException
	 */
	private void setProperties() throws ApplicationException
	{
		// Each value is written as its decimal string under a metadata.* key; an OrmException
		// stops the remaining writes and is logged as a warning, not rethrown.
		try {
			propertiesService.setClusterProperty("metadata.offsetX", Float.toString(offsetX));
			propertiesService.setClusterProperty("metadata.offsetY", Float.toString(offsetY));
			propertiesService.setClusterProperty("metadata.lineSpacing", Float.toString(lineSpacing));
			propertiesService.setClusterProperty("metadata.fontSize", Float.toString(fontSize));
			propertiesService.setClusterProperty("metadata.maxLinesPerCorner", Integer.toString(maxLinesPerCorner));
		}
		catch (final OrmException e)
		{
			Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(), e);
		}
	}


	/**
	 * Read the properties, falling back to default values where a property is missing
	 * @throws ApplicationException
	 */
	private void getProperties() throws ApplicationException
	{
		try
		{
			// All five reads happen before any field is assigned, so an OrmException on any read
			// goes straight to the catch; a stored value that is not a number makes parseFloat or
			// parseInt throw NumberFormatException, which is not caught here.
			String propOffsetX = propertiesService.getClusterProperty("metadata.offsetX");
			String propOffsetY = propertiesService.getClusterProperty("metadata.offsetY");
			String propLineSpacing = propertiesService.getClusterProperty("metadata.lineSpacing");  
			String propFontSize = propertiesService.getClusterProperty("metadata.fontSize");
			String propMaxLinesPerCorner = propertiesService.getClusterProperty("metadata.maxLinesPerCorner");

			// Defaults are used for missing keys. If the load fails, the defaults are used for all
			// values.
			if (propOffsetX != null)
				offsetX= Float.parseFloat(propOffsetX);
			else
				offsetX= 0.025f;
			if (propOffsetY != null)
				offsetY= Float.parseFloat(propOffsetY);
			else
				offsetY= 0.0f;
			if (propLineSpacing != null)
				lineSpacing= Float.parseFloat(propLineSpacing);
			else
				lineSpacing= 0.03f;
			if (propFontSize != null)
				fontSize= Float.parseFloat(propFontSize);
			else
				fontSize= 0.03f;
			if (propMaxLinesPerCorner != null)
			{
				maxLinesPerCorner= Integer.parseInt(propMaxLinesPerCorner);
			}
			else
				maxLinesPerCorner= 5;
		}
		catch (final OrmException e)
		{
			Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(), e);
			offsetX= 0.025f;
			offsetY= 0.0f;
			lineSpacing= 0.03f;
			fontSize= 0.03f;
			maxLinesPerCorner= 5;
		}
	}


	/**
	 * Returns the cached fraction, which is 0 until clusterPropertiesAvailable has loaded the
	 * settings.
	 */
	@Override
	public float getOffsetX()
	{
		return offsetX;
	}


	@Override
	public float getOffsetY()
	{
		return offsetY;
	}


	@Override
	public float getLineSpacing()
	{
		return lineSpacing;
	}


	@Override
	public float getFontSize()
	{
		return fontSize;
	}


	@Override
	public int getMaxLinesPerCorner()
	{
		return maxLinesPerCorner;
	}
}
