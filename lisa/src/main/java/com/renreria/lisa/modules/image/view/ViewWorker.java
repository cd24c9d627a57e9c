/*
 * Runs a long task behind a busy indicator. Construction sets the wait cursor on the main frame,
 * shows an always-on-top window holding a Spinner centered over that frame, and schedules the
 * worker. doInBackground starts the spinner and runs the background runnable on the worker thread.
 * done, on the event thread, learns the outcome through get, then hides the window, clears both
 * runnables and restores the default cursor. All of the state lives in the instance, so each
 * ViewWorker covers exactly one task.
 */
package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.Spinner;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JWindow;
import javax.swing.SwingWorker;

/**
 * Shows a spinner window and the wait cursor, runs backGroundWork off the event thread, then runs
 * swingWork in done() unless backGroundWork threw. The constructor starts the worker itself, so
 * callers must not call execute().
 */
public class ViewWorker  extends SwingWorker <Object,Object> {
        private Runnable backgroundStuff=null;
        private Runnable swingStuff=null;                
        private DebuggerService bug;
        private JWindow display=null;
        private Spinner ourSpinner=null;
        private Cursor initialCursor;
        
    public ViewWorker(String message,Runnable backGroundWork, Runnable swingWork) {
        super();
        // Fixed 100 by 100 pixel size for the spinner window.
        int width=100;
        int height=100;
          
        try {
            bug=(DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }
        bug.logMessage(this,"ViewWorker invoked!");
        Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if(display==null){
            display = new JWindow(Application.getJFrame());
            display.setSize(width, height);
            display.setAlwaysOnTop(true);
            display.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ourSpinner=new Spinner();
            display.getContentPane().add(ourSpinner);
        }
        backgroundStuff=backGroundWork;
        swingStuff=swingWork;
        Dimension dim=Application.getJFrame().getSize();
        Point loc=Application.getJFrame().getLocation();
        // Centers the window over the main frame. Example: a frame at (100, 50) sized 800 by 600
        // puts the window at 100 + 350 = 450 and 50 + 250 = 300.
        int x=loc.x+(dim.width-display.getWidth())/2;
        int y=loc.y+(dim.height-display.getHeight())/2;         
        display.setLocation(x, y);
        display.setVisible(true);
        bug.logMessage(this,"Starting worker...");
        // execute comes last, after both runnables and the window are set, because doInBackground
        // reads them on another thread.
        this.execute();       
    }


    @Override
    public Object doInBackground() throws Exception {
        bug.logMessage(this,"doInBackground() Started...");
        // The spinner is started from the worker thread, just before the background runnable.
        ourSpinner.start();
        backgroundStuff.run();
        return null;
    }

    @Override
    protected void done() {
        bug.logMessage(this,"done() called.");
        Exception failure=null;
        // get rethrows a failure of backGroundWork wrapped in an ExecutionException. Catching
        // Exception also takes in interruption and cancellation, and any of these keeps swingWork
        // from running.
        try {
            get();
        } catch (Exception ex) {
            failure=ex;
        }
        if(swingStuff!=null && failure==null)
            swingStuff.run();
        ourSpinner.stop();    
        display.setVisible(false);
        // Clearing the runnables releases whatever they reference once the task is over.
        backgroundStuff=null;
        swingStuff=null;
        Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
        // A failed background step is shown once the spinner is gone; its swing work was skipped.
        if(failure!=null)
            Application.getUtilities().getExceptionManager().processApplicationException(
                new ApplicationException("Background work failed!", failure.getMessage(), failure));
    }
    
    
}
