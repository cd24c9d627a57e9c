package com.renreria.lisa.modules.invoker;

/**
 * Keeps undo and redo stacks of Commands. invoke executes a command and pushes it for undo, and
 * setMaxStackSize bounds the stacks. Listeners get the contents of both stacks as string lists
 * through invokerEvent.
 */
public interface Invoker {

    /**
     * Invoke an execute command and add this command to
     * the undo stack.
     */
    public void invoke(Command cmd);
    
    /**
     * Undo the last command if we can.
     */
    public void undo();
    
    /**
     * Undo the last "index" commands if we can.
     */
    public void undo(int index);
    
    /**
     * Redo the last command if we can.
     */
    public void redo();
    
    /**
     * Redo the last "index" commands if we can.
     */
    public void redo(int index);
    
    /**
     * Set the maximum undo/redo stack size.
     */
    public void setMaxStackSize(int newstack);
    
    /**
     * Get the maximum undo/redo stack size.
     */
    public int getMaxStackSize();
    
    /**
     * Add a listener of invoker events.
     */
    public void addInvokerListener(InvokerListener l);

    /**
     * Remove an invoker listener.
     */
    public void removeInvokerListener(InvokerListener l);

    /**
     * Can we undo?
     */
    public boolean canUndo();

    /**
     * Can we redo?
     */
    public boolean canRedo();

    /**
     * Clear the invokers stacks
     */
    public void clearInvoker();

    /**
     * Will return the name of the command that {@link #undo()} will undo.
     */
    public String getNameOfNextUndoCommand();

    /**
     * Will return the name of the command that {@link #redo()} will redo.
     */
    public String getNameOfNextRedoCommand();

    
}
