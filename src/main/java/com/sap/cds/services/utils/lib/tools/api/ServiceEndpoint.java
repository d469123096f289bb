/*
 * Describes a remote service as a destination, given either by name or as an HttpDestination, plus
 * a path, a ResilienceConfig and a ResponseChecker, and is the starting point for building service
 * calls to it. Instances come only from the staged builder. create returns a
 * ServiceEndpointBuilder typed as its first stage, and each stage method records a value and
 * returns the same builder as the next stage. end validates the values and combines the return
 * code check function with the retry code set into one ResponseChecker. createServiceCall then
 * passes the finished endpoint to ServiceCallBuilder.
 */
package com.sap.cds.services.utils.lib.tools.api;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cds.services.utils.lib.tools.impl.ServiceCallBuilder;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.commons.lang3.StringUtils;

public class ServiceEndpoint
{

    /**
     * Exactly one of destinationName and destination is non-null; end ensures this through
     * checkParameters, and each constructor sets the other one to null.
     */
    private final String destinationName;

    private final String path;

    private final ResilienceConfig resilienceConfig;

    private final ResponseChecker responseChecker;

    private final HttpDestination destination;

	private ServiceEndpoint(String destinationName, String path, ResilienceConfig resilienceConfig,
			ResponseChecker responseChecker)
	{
		this.destinationName = destinationName;
		this.destination = null;
		this.path = path;

		this.resilienceConfig = resilienceConfig;
		this.responseChecker = responseChecker;
	}


    private ServiceEndpoint(HttpDestination destination, String path, ResilienceConfig resilienceConfig,
            ResponseChecker responseChecker)
    {
        this.destinationName = null;
        this.destination = destination;
        this.path = path;

        this.resilienceConfig = resilienceConfig;
        this.responseChecker = responseChecker;
    }

	public static ServiceEndpointMediators.FromCreate create()
	{
		return ServiceEndpointBuilder.createBuilder();
	}

	public String getDestinationName()
	{
		return destinationName;
	}

    public HttpDestination getDestination()
    {
        return destination;
    }

	public String getPath()
	{
		return path;
	}

	public ResilienceConfig getResilienceConfig()
	{
		return resilienceConfig;
	}

	public ResponseChecker getResponseChecker()
	{
		return responseChecker;
	}

	public ServiceCallMediators.FromCreate createServiceCall()
	{
		return ServiceCallBuilder.createBuilder(this);
	}

    /**
     * One mutable object implements every stage interface, so each stage method returns this; only
     * the declared return types limit which method can be called next.
     */
    public static class ServiceEndpointBuilder implements
            ServiceEndpointMediators.FromCreate,
            ServiceEndpointMediators.FromDestinationName,
            ServiceEndpointMediators.FromPath,
            ServiceEndpointMediators.FromCodeChecker,
            ServiceEndpointMediators.FromRetry,
            ServiceEndpointMediators.FromReturnCodes,
            ServiceEndpointMediators.FromConfig, ServiceEndpointMediators.FromDoNotRetry
	{

        /**
         * Empty until set; passing null to a setter also makes the value empty, which
         * checkParameters then treats as not set.
         */
        private Optional<String> destinationName = Optional.empty();
        private Optional<HttpDestination> destination = Optional.empty();

		private Optional<String> path = Optional.empty();

		/**
		 * Starts as the shared NONE config and stays so when config is skipped or given null.
		 */
		private ResilienceConfig resilienceConfigService = ResilienceConfig.NONE;

        /**
         * Empty after throwNoExceptionForReturnCode; if retry codes exist, end then substitutes a
         * function that returns null for every code.
         */
        private Optional<IntFunction<Exception>> checkFunction = Optional.empty();

		/**
		 * Collects codes from every forReturnCodes call, ignoring duplicates; it stays empty on
		 * the doNotRetry path.
		 */
		private Set<Integer> returnCodesForRetry = new HashSet<>();

		private ServiceEndpointBuilder()
		{
		}

		public static ServiceEndpointMediators.FromCreate createBuilder()
		{
			return new ServiceEndpointBuilder();
		}

		/**
		 * Builds a checker that always calls checkFunction first and then lets the retry code set
		 * take precedence. For example, with retry codes {503} and a function returning exception
		 * E for 503 and 404 and null otherwise, 503 gives CheckResult(E, true), 404 gives
		 * CheckResult(E, false) and 200 gives NO_PROBLEM.
		 */
		private static ResponseChecker createResponseChecker(IntFunction<Exception> checkFunction,
				Set<Integer> returnCodesForRetry)
		{

			return code -> {
				Exception exception = checkFunction.apply(code);

				// A retry code yields the true flag even when the function returned null for it,
				// so such a result can carry no exception.
				if (returnCodesForRetry.contains(code))
				{
					return new ResponseChecker.CheckResult(exception, true);
				}

				if (exception != null)
				{
					return new ResponseChecker.CheckResult(exception, false);
				}

				return ResponseChecker.CheckResult.NO_PROBLEM;
			};

		}

        @Override
        public ServiceEndpointMediators.FromDestinationName destinationName(String destinationName)
        {
            this.destinationName = Optional.ofNullable(destinationName);
            return this;
        }

        @Override
        public ServiceEndpointMediators.FromDestinationName destination(HttpDestination destination)
        {
            this.destination = Optional.ofNullable(destination);
            return this;
        }

        @Override
        public ServiceEndpointMediators.FromPath path(String path)
		{
            this.path = Optional.ofNullable(path);
            return this;
        }

        @Override
        public ServiceEndpointMediators.FromCodeChecker returnCodeChecker(
                IntFunction<Exception> checkFunction)
		{
            this.checkFunction = Optional.ofNullable(checkFunction);
            return this;
        }

        /**
         * Leaves checkFunction empty, so no return code produces an exception unless end supplies
         * its null-returning default.
         */
        @Override
        public ServiceEndpointMediators.FromCodeChecker throwNoExceptionForReturnCode()
        {
            return this;
        }

        @Override
        public ServiceEndpointMediators.FromRetry retry()
		{
			// Only switches the stage; choosing retry or doNotRetry stores nothing and shows only
			// in whether return codes get added.
			return this;
		}

        @Override
        public ServiceEndpointMediators.FromDoNotRetry doNotRetry()
        {
            return this;
        }

        @Override
        public ServiceEndpointMediators.FromReturnCodes forReturnCodes(Set<Integer> returnCodes)
		{
			// A null collection is ignored, so the retry set may stay empty, and end may then
			// choose ResponseChecker.NONE.
			if (returnCodes != null)
			{
				this.returnCodesForRetry.addAll(returnCodes);
			}

			return this;
		}

        @Override
        public ServiceEndpointMediators.FromReturnCodes forReturnCodes(List<Integer> returnCodes)
		{
			if (returnCodes != null)
			{
				this.returnCodesForRetry.addAll(returnCodes);
			}

			return this;
		}

        @Override
        public ServiceEndpointMediators.FromReturnCodes forReturnCodes(Integer... returnCodes)
		{
			// Adds the codes in argument order; a code already present is not added again.
			Arrays.stream(returnCodes).sequential().forEach(returnCodesForRetry::add);
			return this;
		}

        @Override
        public ServiceEndpointMediators.FromConfig config(ResilienceConfig resilienceConfig)
        {
            // Null keeps the previous value, which is NONE unless config was called before.
            if (resilienceConfig != null)
            {
                this.resilienceConfigService = resilienceConfig;
            }

            return this;
        }


        @Override
        public ServiceEndpoint end() throws InternalException
        {
            // Validates first so that the get() calls on path and on destination or
            // destinationName below always find a value.
            checkParameters();

            final ResponseChecker responseChecker;
            // With neither a check function nor retry codes, the shared ResponseChecker.NONE is
            // used instead of building a checker.
            if (!checkFunction.isPresent() && returnCodesForRetry.isEmpty() )
            {
                responseChecker = ResponseChecker.NONE;
            }
            else
            {
                if (!checkFunction.isPresent() )
                {
                    // Retry codes without a check function: this default returns null for every
                    // code, so only codes in the retry set give a result other than NO_PROBLEM,
                    // and that result carries a null exception.
                    checkFunction = Optional.of((code) -> null);

                }

                responseChecker = createResponseChecker(checkFunction.get(), returnCodesForRetry);
            }

            // checkParameters already rejects having both, so a present destination means no name
            // was set.
            if (destination.isPresent())
            {
                return new ServiceEndpoint(destination.get(), path.get(), resilienceConfigService,
                        responseChecker);
            }

            return new ServiceEndpoint(destinationName.get(), path.get(), resilienceConfigService, responseChecker);
        }


        private void checkParameters() throws InternalException
        {
            // The checks run in this order and stop at the first failure; a blank name is rejected
            // only when a name was given, and the path is checked last.
            if (destinationName.isPresent() && destination.isPresent())
            {
                throw new InternalException("Both destination name and destination set");
            }
            else if (!destination.isPresent() && !destinationName.isPresent())
            {
                throw new InternalException("No destination or destination name set");
            }
            else if (destinationName.isPresent() && StringUtils.isBlank(destinationName.get()))
            {
                throw new InternalException("No destination name set");
            }
            else if (!path.isPresent())
            {
                throw new InternalException("No service path set");
            }
		}
	}
}
