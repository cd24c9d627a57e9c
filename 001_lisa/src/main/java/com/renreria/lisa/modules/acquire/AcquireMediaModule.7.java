package com.renreria.lisa.modules.acquire;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.gui.preview.PreviewService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.sound.SoundPlayerService;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class AcquireMediaModule extends Module implements View,DeviceDriverListener, SchematicEventListener,MediaSource, ThumbnailClickedListener, PreferenceListener, PatientListener,
		PropertiesListener,AcquireMediaService {

	private String pedioAge;
	private String soundTypes;
	private DebuggerService bug;
	private LayoutService layoutService;
	private PropertiesService propertiesService;
	private PreviewService previewService;
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private SoundPlayerService soundPlayerService;
	private ListService listService;
	private IconGeneratorService iconGeneratorService;
	private ResourceBundle myBundle=null;
	private FormatService formatService;
	private AcquireGuiPanel ourViewPanel=null;
	private String lastUsedPlaceholder=null;
	private String previewWindowKey=null;
	private GuiParameterDropDown previewWindowGuiDropDown;
	private List<GuiParameterDropDown> speciesDropDowns = new ArrayList<>();
	private List<KeyValueListItem> speciesList;
	private GuiParameterBoolean useSounds=null;
	private GuiParameterDropDown soundType=null;
	private GuiParameterBoolean twainRestartGui;
	boolean twainRestart=false;
	boolean soundsSetting;
	private GuiParameterRadio toothNumberingRadio;
	private boolean prefChanged=false;
	private String captureMode=null;
	private GuiParameterString pedioDefaultAge;
	private String toothNumbering=null;
	private Long currentPatientId=null;
	private Long currentStudyId=null;
	

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// A stored key whose preview window has disappeared is dropped, so the drop-down below
		// falls back to the first listed key. "None" is exempt because it is never among the
		// preview keys but is always offered.
		if (previewWindowKey!=null && !previewWindowKey.equals("None") && !previewService.getPreviewKeys().contains(previewWindowKey)){
			bug.logMessage(this,"already selected preview window is no longer in the list.  Setting key to null.");
			previewWindowKey=null;
		}
		PreferenceSet set = preferenceService.createPreferenceSet();
		set.setName("Acquire");
		set.setIconLabel(myBundle.getString("acquire.icon.label"));
		set.setTitle(myBundle.getString("acuire.options.title"));
		set.setSubSet(false);
		set.setPath("");
		set.setWeight(4);
		set.setToolTipText(myBundle.getString("acuire.options.text"));
		set.setIcon(iconGeneratorService.getIcon("fix_64.png"));
		
		// With no preview windows a label is shown and the drop-down field is set to null.
		// commitPreferenceDialog then stores an empty string for "preview.windowkey".
		if (previewService.getCount()>0){
			previewWindowGuiDropDown = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("preview.window.for.aquire.image"), "", 20,true);
			String firstKey=null;
			for (String key:previewService.getPreviewKeys()){
				if (firstKey==null) firstKey = key;
				previewWindowGuiDropDown.add(key, key);
			}
			// "None" is added after the real keys, so firstKey is never "None" while at least one
			// preview exists.
			previewWindowGuiDropDown.add("None", "None");

			if (previewWindowKey==null)
				previewWindowGuiDropDown.setInitialValue(firstKey);
			else
				previewWindowGuiDropDown.setInitialValue(previewWindowKey);
			
			set.add(previewWindowGuiDropDown);

		} else {
			GuiParameterLabel label = (GuiParameterLabel) guiParameterService.GUIParameterFactory("GuiParameterLabel", 
				myBundle.getString("preview.window.for.aquire.image"), "", 20,true);
			label.setText(myBundle.getString("no.preview.window.found"));
			previewWindowGuiDropDown =null;
			set.add(label);
		}

		
		soundType = (GuiParameterDropDown)(guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
				myBundle.getString("acquire.sounds.dropdown.label"), "", 7,true));
		soundType.add("type1", "Beeps");
		soundType.add("type2", "Male Voice");
        soundType.setInitialValue(soundTypes);
        soundType.setEnabled(soundsSetting);
		set.add(soundType);
		// Sound type changes apply to the player at once and bypass the invoker, so they are not
		// undoable.
		soundType.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				
			@Override
			public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
				soundTypes = soundType.getValue();
				soundPlayerService.setSoundType(soundTypes);
			}
		});
		

		useSounds = (GuiParameterBoolean)(guiParameterService.GUIParameterFactory("GuiParameterBoolean", 
				myBundle.getString("acquire.sounds.setting"),"Check this box to enable all sounds", 6, true));
		
		useSounds.setInitialValue(soundsSetting);

		set.add(useSounds);

		useSounds.addGUIParameterChangeListener(
        	new GuiParameterChangeListener(){
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					if (!silent){
						// Only non-silent changes become commands. The programmatic setValue in
						// undo() therefore cannot record a second command for the same change.
						preferenceService.getInvoker().invoke(new Command() {
							boolean oldValue;

							@Override
							public boolean canRedo() {
								return true;
							}

							@Override
							public boolean canUndo() {
								return true;
							}

							@Override
							public void execute() throws ApplicationException {
								// The previous value is captured at execute time so undo can
								// restore it.
								oldValue=soundsSetting;
								soundsSetting = useSounds.getValue();
								soundType.setEnabled(soundsSetting);
								soundPlayerService.setSoundEnabled(soundsSetting);
							}

							@Override
							public String getName() {
								return myBundle.getString("acquire.sounds.setting");
							}

							@Override
							public void redo() throws ApplicationException {
								// undo() swaps the current and stored values, so calling it again
								// reapplies the change. For example, with sounds on and then
								// turned off, undo turns them back on and redo turns them off.
								undo();
							}

							@Override
							public void undo() throws ApplicationException {
								// Swap through a temporary so that oldValue ends up holding the
								// value being replaced, ready for redo.
								boolean oldValue1=oldValue;
								oldValue=soundsSetting;
								soundsSetting=oldValue1;
								useSounds.setValue(soundsSetting, false, false);
								soundType.setEnabled(soundsSetting);
								soundPlayerService.setSoundEnabled(soundsSetting);
							}
					});					
				}			        		
			}
        });
		
		//this get the "Restart gui" setting for the TWAIN interface.
		twainRestartGui = (GuiParameterBoolean)guiParameterService.GUIParameterFactory("GuiParameterBoolean", 
				myBundle.getString("acquire.twain.restart.title"), myBundle.getString("acquire.twain.restart.tooltip"), 7 ,true);
		twainRestartGui.setInitialValue(twainRestart);
		set.add(twainRestartGui);

		twainRestartGui.addGUIParameterChangeListener(
	    		new GuiParameterChangeListener(){
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					if (!silent){
						preferenceService.getInvoker().invoke(new Command() {
							boolean oldValue;

							@Override
							public boolean canRedo() {
								return true;
							}

							@Override
							public boolean canUndo() {
								return true;
							}

							@Override
							public void execute() throws ApplicationException {
								// Same swap scheme as the sound setting. Only the field and the
								// checkbox change here; nothing is pushed to a device.
								oldValue=twainRestart;
								twainRestart=twainRestartGui.getValue();
							}

							@Override
							public String getName() {
								return myBundle.getString("acquire.twain.restart.title");
							}

							@Override
							public void redo() throws ApplicationException {
								undo();
							}

							@Override
							public void undo() throws ApplicationException {
								boolean oldValue1=oldValue;
								oldValue=twainRestart;
								twainRestart=oldValue1;
								twainRestartGui.setValue(twainRestart, false, false);
							}
					});					
				}			        		
			}
	    });

		speciesList = listService.generateList("species", null);
		// The drop-downs are rebuilt on every open. Their order must match speciesList, because
		// commitPreferenceDialog pairs them by index.
		speciesDropDowns.clear();
		for (KeyValueListItem item:speciesList){
			GuiParameterDropDown down = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("species.list1.Vet")+item.getValue()+":",myBundle.getString("species.list2.Vet")+item.getValue(), 4,true);
			String defaultLayoutGeneratorNameBySpecies = layoutService.getDefaultLayoutGeneratorNameBySpecies(item.getKey());
			bug.logMessage(this,"key,default = "+item.getKey()+", "+defaultLayoutGeneratorNameBySpecies);
			for (String layoutName:layoutService.getLayoutGeneratorNamesBySpecies(item.getKey())){
				down.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			down.setInitialValue(defaultLayoutGeneratorNameBySpecies);
			speciesDropDowns.add(down);
			set.add(down); 
		}
		// In vet format one more drop-down, for the null species key, is appended after the
		// species ones. Commit relies on it being the last element.
		if (formatService.isVetFormat()){
			GuiParameterDropDown down = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("default.layout.stat.patient1.Vet"),myBundle.getString("default.layout.stat.patient2.Vet"), 4,true);
			String defaultLayoutGeneratorNameBySpecies = layoutService.getDefaultLayoutGeneratorNameBySpecies(null);
			for (String layoutName:layoutService.getLayoutGeneratorNamesBySpecies(null)){
				down.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			down.setInitialValue(defaultLayoutGeneratorNameBySpecies);
			speciesDropDowns.add(down);
			set.add(down); 
		}
		else if (formatService.isDentalFormat()){

			final GuiParameterDropDown gpdd = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("default.layout.Human"),myBundle.getString("default.layout.tooltip.Human"), 4,true);
			
			toothNumberingRadio = (GuiParameterRadio) guiParameterService.GUIParameterFactory("GuiParameterRadio", 
					myBundle.getString("acquire.options.tooth.number.mode"),myBundle.getString("acquire.options.tooth.number.tooltip"), 3,true);
			toothNumberingRadio.add("US", myBundle.getString("acquire.options.tooth.number.us"));
			toothNumberingRadio.add("FDI", myBundle.getString("acquire.options.tooth.number.fdi"));

			// If the read fails, toothNumbering keeps whatever value it already had in this
			// module.
			try {
				toothNumbering = propertiesService.getClusterProperty("tooth.numbering.system");
			} catch (OrmException e) {
				bug.logMessage(this, "Could not read cluster property ToothNumbering.");
			}
			// With no stored numbering system, the radio shows "US".
			if (toothNumbering!=null)
				toothNumberingRadio.setInitialValue(toothNumbering);
			else 
				toothNumberingRadio.setInitialValue("US");
			
			// Switching the numbering system replaces the layout choices with those for the new
			// system and selects that system's default. prefChanged marks the change for the
			// capture-mode write on commit.
			toothNumberingRadio.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					toothNumbering = toothNumberingRadio.getValue();
					prefChanged=true;
					
					gpdd.removeAll();
					
					for (String layoutName:layoutService.getLayoutGeneratorNameByNumbering(toothNumbering)){
						gpdd.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
					}
					// The list is refreshed after removeAll and the adds, before a value is
					// selected from it.
					gpdd.UpdateList();
					
					String defaultLayoutGeneratorNameByNumbering = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
					gpdd.setValue(defaultLayoutGeneratorNameByNumbering, false, false);
				}
			});
			set.add(toothNumberingRadio);
			
			String defaultLayoutGeneratorNameByNumbering = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
			for (String layoutName:layoutService.getLayoutGeneratorNameByNumbering(toothNumbering)){
				gpdd.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			gpdd.setInitialValue(defaultLayoutGeneratorNameByNumbering);
			speciesDropDowns.add(gpdd);			
			set.add(gpdd);
			

			pedioDefaultAge = (GuiParameterString) guiParameterService.GUIParameterFactory("GuiParameterString", 
					myBundle.getString("acquire.options.pedio.Human"),myBundle.getString("acquire.options.pedio.tooltip.Human"), 5,true);
			// The age field is filled from pedioAge and edits are copied back into it. The cluster
			// property itself is written only on commit.
			pedioDefaultAge.setValue(pedioAge, false, false);
			pedioDefaultAge.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					pedioAge = pedioDefaultAge.getValue();
					prefChanged=true;
				}
			});
			set.add(pedioDefaultAge);		
		}
			
		// This module always contributes exactly one preference set.
		List<PreferenceSet> list = new ArrayList<PreferenceSet>();
			
		list.add(set);		
		return list;
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		if (previewWindowGuiDropDown!=null)
			previewWindowKey = previewWindowGuiDropDown.getValue();
		else
			previewWindowKey=null;
		
		if (previewWindowKey == null)
			propertiesService.setProperty(this,"preview.windowkey", "");
		else
			propertiesService.setProperty(this,"preview.windowkey", previewWindowKey);
		
		if (formatService.isVetFormat()){		
			// speciesList and speciesDropDowns are both those built by the last
			// openPreferenceDialog. Drop-down i holds the layout for species i.
			int i=0;
			for (KeyValueListItem item:speciesList){
				String value = speciesDropDowns.get(i++).getValue();
				layoutService.setDefaultLayoutGeneratorNameBySpecies(item.getKey(), value);
			}
			// The last drop-down is the one for the null species key, appended after the species
			// loop.
			String value = speciesDropDowns.get(speciesDropDowns.size()-1).getValue();
			layoutService.setDefaultLayoutGeneratorNameBySpecies(null, value);
		}
		else if (formatService.isDentalFormat()){
			// An age of "12" is never written to the cluster property; any other value is. Write
			// failures here are ignored.
			if (!pedioDefaultAge.getValue().equals("12")){
				try {
					propertiesService.setClusterProperty("pedioAge",pedioDefaultAge.getValue());
				} catch (OrmException e) {
				}
			}
			try {
				propertiesService.setClusterProperty("tooth.numbering.system", toothNumbering);
			} catch (OrmException e) {
				bug.logMessage(this, "Could not write cluster property ToothNumbering.");
			}
			layoutService.setDefaultLayoutGeneratorNameByNumbering(toothNumbering, speciesDropDowns.get(0).getValue());
		}
		// captureMode is saved only after a tooth numbering or age edit, and prefChanged is
		// cleared only once it has been saved.
		if (prefChanged && captureMode!=null)
		{
			propertiesService.setProperty(this, "default.capture.mode", captureMode);
			prefChanged=false;
		}		
		propertiesService.setProperty(this,"restart.twain.devices",(twainRestart)?"true":"false ");
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {		
	}


	@Override
	public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study) throws ApplicationException {
		// && binds tighter than ||. The block runs when a patient appears, a patient goes away, or
		// the patient id changes.
		if (currentPatientId==null && patient!=null || 
				patient==null && currentPatientId!=null ||
				currentPatientId!=null && patient!=null && !currentPatientId.equals(patient.getId())					
				){
			bug.logMessage(this, "Patient changed and we must close the current study!");
			// Any study and placeholder belong to the previous patient, so both are cleared before
			// the new id is recorded.
			currentStudyId = null;
			lastUsedPlaceholder=null;
			if (patient!=null)
				currentPatientId = patient.getId();
			else
				currentPatientId = null;
			
			// The panel may not exist yet. In that case only the state is reset and no GUI update
			// is attempted.
			if (ourViewPanel!=null){
				setMainImage(null);				
				updatePatientGui();
				updateTemplateList();
			}
		}
			
		if (study==null){
			if (currentStudyId!=null){
				currentStudyId=null;
			}
			// The main image is cleared on every patient event, whether or not a study is given.
			setMainImage(null);
		}
		else{
			if (currentStudyId==null){
				currentStudyId = null;
			}
			else
				currentStudyId = study.getId();
			setMainImage(null);
		}
		
		// The filmstrip and custom data are refreshed on every patient event, even when the
		// patient is unchanged.
		changeFilmstripMediaList();
		updateCustomData();
		
		
	}

	@Override
	public void studyCreatedEvent(StudyEntity study) throws ApplicationException {		
	}

	@Override
	public void studyUpdatedEvent(StudyEntity study) throws ApplicationException {
		changeFilmstripMediaList();
		updateCustomData();
	}

	@Override
	public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {
		// Newly loaded media clears the main image before the filmstrip is rebuilt.
		setMainImage(null);
		changeFilmstripMediaList();
		updateCustomData();
	}
	
	
}
