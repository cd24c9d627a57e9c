package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.ApplicationException;

/**
 * A unit of work that an Invoker executes and keeps on its undo and redo stacks. getName gives the
 * label used for the next undo or redo entry.
 */
public interface Command {

    /**
     * The command execution method
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void execute() throws ApplicationException;

    /**
     * Are we able to undo the execute method?
     */
    public boolean canUndo();

    /**
     * Undo the execute method.
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void undo() throws ApplicationException;

    /**
     * Are we able to redo the execute method?
     */
    public boolean canRedo();

    /**
     * Redo the execute method.
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void redo() throws ApplicationException;

    /**
     * Get the name of this command.
     */
    public String getName();
    
}
