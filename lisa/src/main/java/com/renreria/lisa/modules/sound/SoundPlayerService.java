/*
 * Declares the sound operations other modules call: an on/off switch, a named sound set, and
 * playback either by one of the id constants or by any resource path.
 */
package com.renreria.lisa.modules.sound;

import com.renreria.lisa.core.ApplicationException;

public interface SoundPlayerService {
	
    /**
     * playCommonSound accepts only these six values, 1 through 6.
     */
    public static final int THREE_BEEP = 1;
    public static final int CAMERA_SHUTTER = 2;
    public static final int READY_BEEP = 3;
    public static final int ERROR_ALERT = 4;
    public static final int DONE_BEEP = 5;
    public static final int LOADING_IMAGE = 6;
	
    public boolean isSoundEnabled();
    public void setSoundEnabled(boolean soundOnFlag);
    public String getSoundType();
    public void setSoundType(String type);

    // plays one of the predefined sounds by id
    public void playCommonSound(int soundId) throws ApplicationException;
    
    // use this to play any sound file
    public void playSound(Class callerClass, String filename) throws ApplicationException;
}
