package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;

/**
 * Two callbacks, one for an operator's data and one for its edit data, each carrying an immediate
 * flag.
 */
public interface OperatorListener {

    // ~~ Methods
    // ..........................................................................

    /**
     * @param operator Operator
     * @param immediate boolean
     * @throws ApplicationException Thrown as a wrapper for all 
     * lower level Exceptions
     */
    void operatorDataChanged(Operator operator, boolean immediate)
    throws ApplicationException;

    /**
     * @param operator Operator
     * @param immediate boolean
     * @throws ApplicationException Thrown as a wrapper for all 
     * lower level Exceptions
     */
    void operatorEditDataChanged(Operator operator, boolean immediate)
    throws ApplicationException;

}
