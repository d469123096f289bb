/*
 * Runs a fully assembled service call, returning a response typed by the given class or one
 * without a typed body.
 */
package com.sap.cds.services.utils.lib.tools.api;

import com.sap.cds.services.utils.lib.tools.exception.ServiceException;

/**
 * @see com.sap.cds.services.utils.lib.tools.impl.ServiceCallBuilder
 * 
 */
public interface ServiceCall
{
    <R> ServiceResponse<R> execute(Class<R> responseType) throws ServiceException;

    ServiceResponse<Void> execute() throws ServiceException;
}
