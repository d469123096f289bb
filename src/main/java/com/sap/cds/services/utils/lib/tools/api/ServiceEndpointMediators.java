/*
 * Defines the stages of the fluent endpoint builder in the order they must be called: a
 * destination name or destination, a path, a return code checker or none, then either doNotRetry,
 * which can end at once, or retry with return codes and a ResilienceConfig before end.
 */
package com.sap.cds.services.utils.lib.tools.api;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;

import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

public interface ServiceEndpointMediators
{
    interface FromCreate
    {

        FromDestinationName destinationName(String destinationName);

        /**
         * Alternative to destinationName that leads to the same next stage; end rejects an
         * endpoint with both set.
         */
        FromDestinationName destination(HttpDestination destination);
    }

    interface FromDestinationName
    {
        FromPath path(String path);
    }

    interface FromPath
    {
        FromCodeChecker returnCodeChecker(IntFunction<Exception> checkFunction);

        FromCodeChecker throwNoExceptionForReturnCode();
    }

    interface FromCodeChecker
    {
        FromRetry retry();

        FromDoNotRetry doNotRetry();
    }

    /**
     * Extends End, so the doNotRetry path skips return codes and config and keeps
     * ResilienceConfig.NONE.
     */
    interface FromDoNotRetry extends End
    {
    }

    interface FromRetry
    {
        FromReturnCodes forReturnCodes(Set<Integer> returnCodes);

        FromReturnCodes forReturnCodes(List<Integer> returnCodes);

        FromReturnCodes forReturnCodes(Integer... returnCodes);
    }

    interface FromReturnCodes
    {
        FromConfig config(ResilienceConfig resilienceConfig);
    }

    interface FromConfig extends End
    {
    }

    interface End
    {
        ServiceEndpoint end() throws InternalException;
    }
}
