package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.ApplicationException;

/**
 *
 * Simple implementation of Command.
 * Intended to simplify the creation of commands. Execute and undo both
 * forward against the doWork method.
 */
public abstract class DoWorkCommand implements Command {

    /**
     * Redo is allowed unless the constructor is given false.
     */
    private boolean canRedoFlag = true;

    public DoWorkCommand (){
    }

    public DoWorkCommand (boolean RedoFlag){
        this.canRedoFlag = RedoFlag;
    }

    public boolean canRedo() {
        return this.canRedoFlag;
    }

    public boolean canUndo() {
        return true;
    }

    /**
     * setup runs only here, never on redo, so doWork must work from state prepared once.
     */
    public void execute() throws ApplicationException {
        setup();
        doWork(false);
    }

    public void redo() throws ApplicationException {
        doWork(false);
    }

    public void undo() throws ApplicationException {
        // Undo calls doWork(true), and redo repeats doWork(false) without setup.
        doWork(true);
    }

    public abstract void setup();

    public abstract void doWork(boolean undo) throws ApplicationException;
}
