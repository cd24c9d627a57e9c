/*
 * Plays one audio resource on its own thread. The constructor records the caller class and the
 * resource path, then starts the thread at once, and run opens the resource through that class's
 * loader, plays it as a Clip and waits for it to end. The only shared state is a volatile flag,
 * which stop sets from another thread and the wait loop reads. Failures go to the debug log rather
 * than being thrown.
 */
package com.renreria.lisa.modules.sound;

import com.renreria.lisa.modules.debugger.Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

public class SoundPlayer implements Runnable {
    
    private String filename;
    private Class callerClass;
    private volatile boolean stopFlag = false;

    
    /**
     * No separate start call is needed: playback begins as soon as the object is built, even if
     * the caller drops the reference.
     */
    public SoundPlayer(Class callerClass, String filename) {
	this.callerClass = callerClass;
        this.filename = filename;
        Thread t = new Thread(this);
        t.start();
    }

    
    public void run() {
        playSound();
    }
    
    
    /**
     * The wait loop sees the flag on its next 100 ms poll and then closes the clip.
     */
    public void stop() {
	stopFlag = true;
    }
    
    
    /**
     * Returns false when the resource is missing or any exception occurs, but run discards the
     * result.
     */
    private boolean playSound() {
        InputStream resourceStream = null;
        Clip clip = null;
        
        try {
            
            // Class loader resource names are classpath-relative with no leading slash, as in
            // com/renreria/lisa/modules/sound/blip1.wav.
            resourceStream = callerClass.getClassLoader().getResourceAsStream(filename);

	    if (resourceStream == null) {
                Debug.write("SoundPlayer: could not find resource in jar file: " + filename);
		return false;
	    }

            BufferedInputStream bufStream = new BufferedInputStream(resourceStream);
        
            // make a sound line
            AudioInputStream audioStream;
            audioStream = AudioSystem.getAudioInputStream(bufStream);
            AudioFormat format  = audioStream.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            clip = (Clip) AudioSystem.getLine(info);
            clip.open(audioStream);
            
            // play it
            clip.start();
            // The first check of the flag comes only after this 200 ms pause, so stop cannot cut a
            // sound shorter than that.
            Thread.sleep(200);
            while (clip.isRunning()) {
                Thread.sleep(100); // just wait for it to end
		// allow app to stop sound by using the stop() method, for ex: if program is quitting
		if (stopFlag)
		    break;
	    }
            clip.close();
	    
            return true;
        }
        catch (Exception e) {
            Debug.write("SoundPlayer: Error: " + e);
            return false;
        }
        finally {
            // Also closes the clip when an exception was thrown after it was obtained but before
            // the close above.
            if (clip != null)
                clip.close();
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (IOException e) {
                    Debug.write("SoundPlayer: Error closing stream: " + e);
                }
            }
        }
    }
}
