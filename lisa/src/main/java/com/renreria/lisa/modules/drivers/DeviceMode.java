package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.ApplicationException;

/**
 * The DeviceMode object represents the current mode of operation that a
 * device will run in.  Modes of operation for a device must fall into one of
 * two categories:
 * 
 * <br><li>Self Controlled - The device is responsible for controlling it's
 * own timing and how it captures information.
 * 
 * <br><li>Remote Controlled - an external program is responsible for controlling
 * the timing of when the device captures an image or image sequence.
 * 
 * <br>At a minimum, a device must support both the sequencesSupported and the 
 * continuousCaptureSupported flags in order to guarantee consistent operation.
 *
 * Classname: DeviceMode
 */
public class DeviceMode {

	// capabilities that the device supports in this mode.
	private boolean sequencesSupported;
    /**
     * Stored as given; setNumFramesToCapture does not compare its value against this limit.
     */
    private int	maxSequenceLength;
    /**
     * Capability flag only; setContinuousCaptureMode accepts true whether or not this is set.
     */
    private	boolean	continuousCaptureSupported;
    /**
     * When false, only certain increments of capturePeriod are usable; the period stored here is
     * not adjusted to them.
     */
    private boolean variableCapturePeriodSupported;
    /**
     * In milliseconds; for example, 100 allows at most 1000 / 100 = 10 captures per second.
     */
    private	long	minCapturePeriod;

    // information about the current mode that the device is in.
    private boolean sequenceMode;
    /**
     * Changes only through setContinuousCaptureMode, which also forces sequenceMode to true.
     */
    private boolean continuousCaptureMode;
    /**
     * Milliseconds from the capture request to the first frame; 0 starts capturing at once.
     */
    private long initialCaptureDelay = 0;
    /**
     * Milliseconds between frames; stays 0 until setCapturePeriod is called, because the
     * constructor does not set it.
     */
    private	long capturePeriod;
    /**
     * Frames in one sequence. For example, 5 frames with a 200 ms period and a 1000 ms initial
     * delay put the last frame 1000 + 4 * 200 = 1800 ms after the request.
     */
    private int numFramesToCapture;
    
    /**
     * Constructor - creates a new instance of DeviceMode.
     * 
     * At minimum a device must support sequences and continuous capture.
     * 
     * @param sequencesSupported - Some devices can not take sequences of images
     * @param maxSequenceLength - a maximum length of a sequence the device can take (integer)
     * @param continuousCaptureSupported - a boolean indicating the device support continuous capture (infinity)
     * @param variableCapturePeriodSupported - a boolean indicating that the device can take an image exactly
     * any milliseconds.  If false, the capture rate is still variable but is restricted to certain increments
     * @param minCapturePeriod - in milliseconds this indicates the minimum capture period supported by the device
     */
    public DeviceMode(boolean sequencesSupported,
                      int maxSequenceLength,
                      boolean continuousCaptureSupported,
                      boolean variableCapturePeriodSupported,
                      long minCapturePeriod) {
        
        // Only the capability fields are set here; the current-mode fields start at false or 0
        // until their setters run.
        this.sequencesSupported = sequencesSupported;
        this.maxSequenceLength = maxSequenceLength;
        this.continuousCaptureSupported = continuousCaptureSupported;
        this.variableCapturePeriodSupported = variableCapturePeriodSupported;
        this.minCapturePeriod = minCapturePeriod;
        
    }

    /**
     * Is sequence capturing supported
     *
     * @return true if the camera can capture a sequence of images
     */
    public boolean isSequencesSupported() { return sequencesSupported; }

    /**
     * the maximum sequence size that can be supported by the camera.
     *
     * @returns an integer of the maximum available sequence length,
     */
    public int getMaxSequenceLength() { return maxSequenceLength; }

    /**
     * Is continuous capture supported
     *
     * @return true if the camera can take an infinite sequence of pictures
     */
    public boolean isContinuousCaptureSupported() { return continuousCaptureSupported; }

    /**
     * Can the camera support an arbitrary capture period or does it have
     * to use set increments.
     *
     * @return true if the camera can support any capture period, or false
     * if the camera is restricted to certain increments.
     */
    public boolean isVariableCapturePeriodSupported() { return this.variableCapturePeriodSupported; }

    /**
     * minCapturePeriod - Get the minimum capture period supported for the
     * device in this mode.
     *
     * @return minimum capture period in milliseconds
     */
    public long getMinCapturePeriod() { return minCapturePeriod; }

    /**
     * isSequenceMode - Is the device currently in sequence mode of operarion
     * 
     * @return true if device is currently in sequence mode
     */
    public boolean isSequenceMode() { return sequenceMode; }

    /**
     * setSequenceMode - Sets the mode of the device.
     * 
     * @param sequenceMode
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void setSequenceMode(boolean sequenceMode) throws ApplicationException { this.sequenceMode = sequenceMode; }

    /**
     * isContinuousCaptureMode - indicates that the device is currently taking
     * images constantly
     *
     * @return true if device is currently taking an endless sequence of images
     */
    public boolean isContinuousCaptureMode() { return continuousCaptureMode; }

    /**
     * setContinuousCaptureMode - indicates whether the pod should be taking images
     * constantly and forever or not.
     *
     * Note:  Calling this method always sets sequenceMode to true.
     *
     * @param continuousCaptureMode  indicates whether the device should take an endless sequence of images.
     */
    public void setContinuousCaptureMode(boolean continuousCaptureMode) {
        this.continuousCaptureMode = continuousCaptureMode;
        // Clearing continuous mode still leaves sequenceMode true; a caller must call
        // setSequenceMode(false) to leave sequence mode.
        this.sequenceMode = true;
    }

    /**
     * getInitialCaptureDelay - Captures can be set to begin some time in the
     * future.  This method returns the number of milliseconds in the future that the 
     * capture will begin in the device driver. TODO: is this the best way for specifying a
     * future capture?
     *
     * @return the number of milliseconds that the capture will begin.
     */
    public long getInitialCaptureDelay() { return initialCaptureDelay; }

    /**
     * setInitialCaptureDelay - sets the delay between the capture initiation and the
     * first capture.
     *
     * @param captureDelay - in milliseconds
     */
    public void setInitialCaptureDelay(long captureDelay) { this.initialCaptureDelay = captureDelay; }

    /**
     * getCapturePeriod - the amount of time between captures.
     *
     * @return interval between two captures in milliseconds
     */
    public long getCapturePeriod() { return capturePeriod; }

    /**
     * setCapturePeriod - sets the period between image captures.
     *
     * The value is only stored here; enforcing a minimum period or
     * rounding to supported intervals is left to the device driver.
     *
     * @param capturePeriod the amout of time, in milliseconds to spend between captures.
     */
    public void setCapturePeriod(long capturePeriod) { this.capturePeriod = capturePeriod; }

    /**
     * getNumFramesToCapture
     *
     * @return the number of image frames that will consist of a sequence
     */
    public int getNumFramesToCapture() { return numFramesToCapture; }

    /**
     * setNumFramesToCapture - sets the number of image frames in a sequence.
     *
     * @param numFramesToCapture - integer size of the sequence length.
     */
    public void setNumFramesToCapture(int numFramesToCapture) { this.numFramesToCapture = numFramesToCapture;}
}
