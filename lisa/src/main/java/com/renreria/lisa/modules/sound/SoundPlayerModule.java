/*
 * Implements the sound service as a module that depends on the debugger and properties modules.
 * initialize looks both up through the module manager, then reads the sound type and the on/off
 * flag from properties. destroy writes the current values back, so settings changed through the
 * setters persist. playCommonSound maps a sound id to a bundled wav file chosen by the current
 * type and hands it to a new SoundPlayer, which plays on its own thread, so the call returns
 * without waiting.
 */
package com.renreria.lisa.modules.sound;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SoundPlayerModule extends Module implements
        SoundPlayerService {
    
    private boolean soundEnabled;
    private String soundType;
    PropertiesService propertiesService;
    DebuggerService bug;

    
    public SoundPlayerModule() {
    }
    
    
    /**
     * These are the names initialize fetches from the module manager.
     */
    public List<String> moduleDependencies() {
        return Arrays.asList(new String[]{"debugger", "properties"});
    }
    
    
    public void initialize(Properties props) throws ApplicationException {

	ModuleManager modules = Application.getUtilities().getModuleManager();
	// Both casts require the registered modules to implement the service interfaces; any other
	// type makes initialize fail with a ClassCastException.
	bug = (DebuggerService)modules.getModule("debugger");
	propertiesService = (PropertiesService)modules.getModule("properties");
	bug.logMessage(this, "Sound Player module initializing...");
	
        // configure via properties settings
        soundType = propertiesService.getProperty(this, "sound.type");
        // A missing key falls back to type1, one of the two values playCommonSound recognises.
        if (soundType == null) {
            soundType = "type1";
        }

	// see if app has sound enabled
	String propSoundOnFlag = propertiesService.getProperty(this, "sound.enabled");
	// Only the exact strings true and false are honoured; any other value, such as TRUE, leaves
	// soundEnabled as it was, which is false on a fresh instance. A missing key turns sound on.
	if (propSoundOnFlag != null) {
	    if (propSoundOnFlag.equals("true"))
		soundEnabled = true;

	    if (propSoundOnFlag.equals("false"))
		soundEnabled = false;
	}
	else {
	    soundEnabled = true;  // default on
	}
    }

    
    public void destroy() throws ApplicationException {
	// Relies on propertiesService having been set by initialize.
	propertiesService.setProperty(this, "sound.type", soundType);
	propertiesService.setProperty(this, "sound.enabled", (soundEnabled?"true":"false"));
    }

    
    /**
     * The value is not checked: anything other than type1 or type2 makes playCommonSound play
     * nothing and throw nothing, and null makes it throw NullPointerException while sound is
     * enabled.
     */
    public void setSoundType(String type) {
	soundType = type;
    }

    
    public String getSoundType() {
	return soundType;
    }

    
    public boolean isSoundEnabled() {
	return soundEnabled;
    }

    
    public void setSoundEnabled(boolean soundOnFlag) {
	soundEnabled = soundOnFlag;
    }

    
    /**
     * Example: with type type2, id READY_BEEP (3) plays sensorready.wav, while with type1 the same
     * id plays lilbeep.wav. Ids outside 1 to 6 throw ApplicationException, but only when sound is
     * enabled and the type is type1 or type2.
     */
    public void playCommonSound(int soundId) throws ApplicationException {

	// exit now without creating a sound object if sound is turned off
	if (!soundEnabled)
            return;
	
        if (soundType.equals("type1"))  {
            if (soundId == SoundPlayerService.THREE_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/3beep.wav");
            }
            else if (soundId == SoundPlayerService.CAMERA_SHUTTER) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/camera2.wav");
            }
            else if (soundId == SoundPlayerService.READY_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/lilbeep.wav");
            }
            else if (soundId == SoundPlayerService.ERROR_ALERT) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/blips4.wav");
            }
            else if (soundId == SoundPlayerService.DONE_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/blip1.wav");
            }
            else if (soundId == SoundPlayerService.LOADING_IMAGE) {
                // In type1 this id shares blip1.wav with DONE_BEEP, so the two sound the same.
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/blip1.wav");
            }
            else
                throw new ApplicationException("Error 231: Specified sound id does not exit.  Check the sound id values from the SoundPlayerService interface.");
        }
        else if (soundType.equals("type2"))  {
            if (soundId == SoundPlayerService.THREE_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/pleasewait.wav");
            }
            else if (soundId == SoundPlayerService.CAMERA_SHUTTER) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/camera2.wav");
            }
            else if (soundId == SoundPlayerService.READY_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/sensorready.wav");
            }
            else if (soundId == SoundPlayerService.ERROR_ALERT) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/attentionrequired.wav");
            }
            else if (soundId == SoundPlayerService.DONE_BEEP) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/loadingimage.wav");
            }
            else if (soundId == SoundPlayerService.LOADING_IMAGE) {
                new SoundPlayer(getClass(), "com/renreria/lisa/modules/sound/imagereceived.wav");
            }
            else
                throw new ApplicationException("Error 231: Specified sound id does not exit.  Check the sound id values from the SoundPlayerService interface.");
        }
    }

    
    /**
     * Unlike playCommonSound, this ignores soundEnabled and soundType and always starts a player;
     * a missing file is only logged.
     */
    public void playSound(Class callerClass, String soundFile) throws ApplicationException {
	new SoundPlayer(callerClass, soundFile);
    }

}
