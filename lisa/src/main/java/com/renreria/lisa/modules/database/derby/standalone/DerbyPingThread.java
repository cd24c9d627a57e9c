/*
 * Watches a running Derby server from a background thread, pinging it repeatedly and ending the
 * whole process after three consecutive failures. Each ping holds the module lock, the same lock
 * the bootstrapper takes for start, stop and info. The thread records start time, stop time and
 * ping count for the info dialog. finish clears the bootstrapper reference, which is the loop's
 * run condition, so the thread stops after its current sleep.
 */
package com.renreria.lisa.modules.database.derby.standalone;

import com.renreria.lisa.modules.database.derby.DerbyDatabaseModule;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyPingThread extends Thread {

    /**
     * When false, run only logs its start and stop lines.
     */
    public static final boolean ENABLE_PING_BEHAVIOR = true;
    /**
     * A healthy server is pinged every 5 seconds; after a failure, retries come every second, so a
     * dead server ends the process after three failed pings about a second apart.
     */
    private static final int LONG_PING_DELAY = 5000;
    private static final int SHORT_PING_DELAY = 1000;
    private static final int PING_FAIL_THRESHOLD = 3;

    public DerbyPingThread(DerbyBootStrapper derbyBootStrapper,
            DerbyDatabaseModule derbyDBModule,
            NetworkServerControl derbyServer,
            DerbyLoggingModule loggingModule) {
        this.derbyBootStrapper = derbyBootStrapper;
        this.derbyDBModule = derbyDBModule;
        this.derbyServer = derbyServer;
        this.loggingModule = loggingModule;
        // Start time is taken at construction, not when start() is called.
        startTime = System.currentTimeMillis();
    }

    /**
     * Nothing interrupts the thread, so the loop ends only after its current sleep, up to 5
     * seconds; a nonzero stopTime tells the info view the server counts as stopped.
     */
    public void finish() {
        derbyBootStrapper = null;
        stopTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        loggingModule.logMessage("DerbyPingThread", "Thread started...");
        if (ENABLE_PING_BEHAVIOR) {
            int failCount = 0;
            int delay = LONG_PING_DELAY;

            while (derbyBootStrapper != null) {
                try {
                    synchronized (derbyDBModule) {
                        // Counted before the ping, so failed attempts are included.
                        ++pingCount;
                        derbyServer.ping();
                    }
                    // Any success resets the count, so only consecutive failures reach the
                    // threshold; fail, fail, succeed, fail leaves the count at 1.
                    if (failCount > 0) {
                        failCount = 0;
                        delay = LONG_PING_DELAY;
                    }
                    Thread.sleep(delay);
                } catch (Exception e) {
                    ++failCount;
                    // use short delay to try ping repeatedly 
                    delay = SHORT_PING_DELAY;

                    loggingModule.logMessage("DerbyPingThread", "Ping failure #" + failCount + ". Will " +
                                "try " + PING_FAIL_THRESHOLD + " times, at " +
                                "a " + (delay / 1000) + " second interval, " +
                                "before terminating DerbyBootStrapper.");

                    // Exits with status 0 without calling stopServer or finish.
                    if (failCount == PING_FAIL_THRESHOLD) {
                        System.exit(0);
                    }
                    try { Thread.sleep(delay); } catch (InterruptedException ie) { }

                }

            }
        }
        loggingModule.logMessage("DerbyPingThread", "Thread stopped...");
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public long getPingCount() {
        return pingCount;
    }

    /**
     * Volatile so that finish, called on the UI thread, is seen by the loop condition.
     */
    private volatile DerbyBootStrapper derbyBootStrapper;
    private final DerbyDatabaseModule derbyDBModule;
    private NetworkServerControl derbyServer;
    private DerbyLoggingModule loggingModule;
    private long startTime;
    /**
     * Stays 0 until finish is called.
     */
    private long stopTime;

    private long pingCount;
}
