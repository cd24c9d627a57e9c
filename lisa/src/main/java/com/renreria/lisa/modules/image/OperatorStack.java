/*
 * Declares an ordered, iterable set of Operator objects with a distinct source operator and final
 * operator. It can render the whole stack, or the result at one index, as a BufferedImage,
 * register and remove OperatorListener instances, and report enabled, flushed and changed state.
 * All behaviour is left to implementations.
 */
package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.invoker.Invoker;

import java.awt.image.BufferedImage;
import java.util.Iterator;

public interface OperatorStack 

extends Iterable<Operator> {

    // ~~ Methods
    // ..........................................................................

    Operator getSourceOperator();
    void setSourceOperator(Operator sourceOperator)
    throws ApplicationException;
    Operator getFinalOperator()
    throws ApplicationException;
    
    Operator getOperator(int index);
    BufferedImage getAsBufferedImage() 
    throws ApplicationException;
    BufferedImage getAsBufferedImage(int index) 
    throws ApplicationException;
    int size();
    void addOperator(Operator operator) 
    throws ApplicationException;
    int getIndexOf(Operator operator);
    void removeOperator(Operator operator) 
    throws ApplicationException;
    /**
     * Unlike addOperator, takes an explicit position and an immediate flag.
     */
    void insertOperator(int index, 
            Operator operator, boolean immediate) 
    throws ApplicationException;
    @Override
    Iterator<Operator> iterator();

    void registerOperatorListener(OperatorListener listener);
    void removeOperatorListener(OperatorListener listener);
    /**
     * Same signatures as the two OperatorListener methods, though this interface does not extend
     * OperatorListener.
     */
    void operatorDataChanged(Operator operator, boolean immediate)
    throws ApplicationException;
    void operatorEditDataChanged(Operator operator, boolean immediate)
    throws ApplicationException;

    void setInvoker(Invoker invoker);
    boolean isEnabled();
    /**
     * The fireEvent argument lets callers change the enabled state with or without a notification.
     */
    void setEnabled(boolean flag, boolean fireEvent) 
    throws ApplicationException;
    
    void flush() 
    throws ApplicationException;
    boolean isFlushed() 
    throws ApplicationException;
    boolean isChanged();
    
    void copySettings(OperatorStack source) 
    throws ApplicationException;

}
