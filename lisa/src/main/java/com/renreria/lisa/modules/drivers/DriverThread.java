/*
 * Runs a queue of Runnable commands on its own thread and chains to a following DriverThread when
 * done. Commands are either registered by name in a map and queued later with executeCommand, or
 * queued directly by the Runnable constructors. Each pass of run() takes at most one queued
 * command, runs it the command's count of times with its own sleep after each run, then sleeps the
 * thread-wide sleepTime. The passes end when maxLoops is used up or a stop flag is set. After
 * that, the thread starts the next thread if one is set, and marks itself stopped.
 */
package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: DriverThread</p>
 *
 * <p>Description: This is a base class that can be used to create a Driver thread.  If more functionality
 * is required, you'll need to subclass this class, make modifications, and set the thread to be what you
 * let it be.</p>
 *
 * Classname: DriverThread
 */
public class DriverThread extends Thread {
    /**
     * Queue of pending commands: executeCommand and executeThreadStop append, run() removes from
     * the front, so commands run in the order they were queued.
     */
    private List<CommandInfo> commandList = Collections.synchronizedList(new ArrayList<CommandInfo>());
    /**
     * Named templates: executeCommand queues the same CommandInfo object each time, so repeated
     * calls share one instance.
     */
    private Map<String, CommandInfo> commands = Collections.synchronizedMap(new HashMap<String, CommandInfo>());

    private int sleepTime = 500;
    /**
     * Loop budget for run(): -1 runs until stopped, 0 makes run() skip the loop entirely, and N
     * gives N passes.
     */
    private int maxLoops = -1;
    private DriverThread next = null;
    private boolean stopCommand = false;
    private boolean stopThread = false;
    private boolean stopped = true;

    private CommandInfo currentCommandInfo;
    public static final String EMPTY_COMMAND_NAME = "__empty__";
    
    private class CommandInfo {
        public String name;
        public Runnable cmd;
        public int count;
        public int sleep;
        CommandInfo(String n, Runnable c, int ct, int s) {
        this.name = n; this.cmd = c; this.count = ct; this.sleep = s;
        }
        CommandInfo(String n, Runnable c) {
            this.name = n; this.cmd = c; this.count = 1; this.sleep = 0;
        }
    } // private class CommandInfo

    public DriverThread() {
        // setDefaultUncaughtExceptionHandler is static in Thread, so this sets the JVM-wide
        // default handler, not a handler for this thread alone.
        setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
    }
    
    public DriverThread(Runnable c) {
        // One pass with no trailing sleep, so the thread runs the given command once (or count
        // times) and then ends.
        this.maxLoops = 1;  this.sleepTime = 0;
        commandList.add(new CommandInfo("default", c, 1, 0));
        setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
    }
    
    public DriverThread(Runnable c, int count, int sleep) {
        this.maxLoops = 1;  this.sleepTime = 0;
        commandList.add(new CommandInfo("default", c, count, sleep));
        setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
    }

    public synchronized void registerCommand(String name, Runnable cmd) {
        commands.put(name, new CommandInfo(name, cmd, 1, 0));
    }

    public synchronized void registerCommand(String name, int count, int sleep, Runnable cmd) {
        commands.put(name, new CommandInfo(name, cmd, count, sleep));
    }

    public synchronized void executeCommand(String name) {
        CommandInfo cmdi = commands.get(name);
        if (cmdi != null) {
            commandList.add(cmdi);
        }
    }
    
   /**
    * The stop is queued behind the commands already waiting, so they run first, provided passes
    * remain in maxLoops.
    */
   public synchronized void executeThreadStop() {
        CommandInfo cmdi = new CommandInfo("threadStop", new Runnable() {
            public void run() { DriverThread.this.finish(); } } );
        commandList.add(cmdi);
    }

    public synchronized int getSleepTime() { return sleepTime; }
    public synchronized void setSleepTime(int t) { sleepTime = t; }

    public synchronized int getMaxLoops() { return maxLoops; }
    public synchronized void setMaxLoops(int m) { maxLoops = m; }

    public synchronized void setNextDriverThread(DriverThread n) {
            next = n;
    }

    public synchronized void finishCommandLoop() {
            stopCommand = true;
    }

    public synchronized boolean isStopping() { return stopThread; }

    /**
     * Unlike finish, this also drops the chained thread, so nothing starts after run() ends.
     */
    public synchronized void terminate() {
            stopThread = true;
        next = null;
    }

    public synchronized void finish() {
        stopThread = true;
    }

    public synchronized boolean isStopped() { return stopped; }

    public synchronized String getCurrentCommandName() {
        if (currentCommandInfo == null)
            return EMPTY_COMMAND_NAME;
        else
            return currentCommandInfo.name;
    }

    public void run() {
        stopThread = false;
        stopped = false;

        // a negative loop count runs until stopped
        int cycles = maxLoops;

        // With maxLoops 3 and an empty queue, the loop makes three passes, each sleeping
        // sleepTime, and then exits.
        while (cycles != 0) {
            if (commandList.size() > 0) {
                currentCommandInfo = commandList.remove(0);
                if (currentCommandInfo.cmd != null) {
                    int i;
                    // The sleep follows every run, including the last. With count 3 and sleep 100,
                    // that gives run, 100 ms, run, 100 ms, run, 100 ms.
                    for (i = currentCommandInfo.count; i > 0; i--) {
                        currentCommandInfo.cmd.run();
                        if ((stopCommand) ||
                            (stopThread)) {
                            // Only the finish-command request is consumed here; stopThread stays
                            // set so the check below clears the queue and exits.
                            stopCommand = false;
                            break;
                        }
                        if (currentCommandInfo.sleep > 0) {
                            try {
                                sleep(currentCommandInfo.sleep);
                            }
                            catch (InterruptedException e) {
                                // Interruption asks the application to shut down, but the loop
                                // itself carries on.
                                Application.getUtilities().requestApplicationShutdown(new ApplicationException(DriverThread.class.toString() + ": An error occured during thread sleep.", "", e));
                            }
                        }
                    }
                }
            } else {
                // No pending command, so getCurrentCommandName reports EMPTY_COMMAND_NAME until
                // the next one is taken.
                currentCommandInfo = null;
            }
            if (stopThread) {
                commandList.clear();
                break;
            }
            if (getSleepTime() > 0) {
                try {
                    sleep(getSleepTime());
                } catch (InterruptedException e) {
                    Application.getUtilities().requestApplicationShutdown(new ApplicationException(DriverThread.class.toString() + ": An error occured during thread sleep.", "", e));
                }
            }
            // Only a positive budget counts down, which is why a negative maxLoops never reaches
            // zero.
            if (cycles > 0) cycles -= 1;
        }

        DriverThread n;
        // next is read under the lock because terminate and setNextDriverThread change it from
        // other threads.
        synchronized (this) { n = next; }
        if (n != null)
            n.start();

        // Reset so that isStopping reads false once the thread has ended.
        stopThread = false;
        stopped = true;
    }
}
