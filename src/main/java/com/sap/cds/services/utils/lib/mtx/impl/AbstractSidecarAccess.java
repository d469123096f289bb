/*
 * Base class that fetches CSN, EDMX and i18n model data from a sidecar over HTTP. The constructor
 * builds one endpoint per resource from subclass hooks, and all of them share one status check and
 * one retry policy. The i18n endpoint exists only when the subclass supplies a path. Each public
 * getter asks the subclass to build the call and runs it for a String body. It then hands the
 * response and the caller's eTag back to the subclass to build a SidecarResponse. These hooks run
 * inside this constructor before subclass fields are set, so overrides must not rely on subclass
 * instance state.
 */
package com.sap.cds.services.utils.lib.mtx.impl;

import com.google.common.base.Strings;
import com.sap.cds.CdsCommunicationException;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig;
import com.sap.cds.services.utils.lib.tools.api.ServiceCall;
import com.sap.cds.services.utils.lib.tools.api.ServiceEndpoint;
import com.sap.cds.services.utils.lib.tools.api.ServiceResponse;
import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cds.services.utils.lib.tools.exception.ServiceException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.http.HttpStatus;

public abstract class AbstractSidecarAccess {

	protected static final String APPLICATION_JSON = "application/json";

	protected final ServiceEndpoint csnEndpoint;
	protected final ServiceEndpoint edmxEndpoint;
	/**
	 * Null when getI18nPath returned null.
	 */
	protected final ServiceEndpoint i18nEndpoint;

	protected AbstractSidecarAccess(ResilienceConfig resilienceConfig) {
		// One retry set is shared by all three endpoints; the attempt counts and backoff come from
		// resilienceConfig.
		Set<Integer> retryCodes = getRetryCodes();
		try {
			this.csnEndpoint = ServiceEndpoint.create().destinationName(getDestinationName())
					.path(getCsnPath())
					.returnCodeChecker(getCheckFunction())
					.retry().forReturnCodes(retryCodes).config(resilienceConfig).end();
			this.edmxEndpoint = ServiceEndpoint.create().destinationName(getDestinationName())
					.path(getEdmxPath())
					.returnCodeChecker(getCheckFunction())
					.retry().forReturnCodes(retryCodes).config(resilienceConfig).end();
			this.i18nEndpoint = getI18nPath() != null
					? ServiceEndpoint.create().destinationName(getDestinationName())
							.path(getI18nPath())
							.returnCodeChecker(getCheckFunction())
							.retry().forReturnCodes(retryCodes).config(resilienceConfig).end()
					: null;
		}
		catch (InternalException e) {
			// Builder failures are rewrapped so that construction reports only
			// CdsCommunicationException.
			throw new CdsCommunicationException(e);
		}
	}

	private Set<Integer> getRetryCodes() {
		Set<Integer> retryCodes = new HashSet<>();
		retryCodes.add(HttpStatus.SC_BAD_GATEWAY);
		retryCodes.add(HttpStatus.SC_GATEWAY_TIMEOUT);
		retryCodes.add(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		retryCodes.add(HttpStatus.SC_SERVICE_UNAVAILABLE);
		// Besides the 500, 502, 503 and 504 server errors, 404 is retried too.
		retryCodes.add(HttpStatus.SC_NOT_FOUND);
		return retryCodes;
	}

	protected abstract String getDestinationName();

	/**
	 * If-None-Match is sent only for a non-empty eTag, so a null eTag yields just the Accept
	 * header, while "abc" yields both headers.
	 */
	protected Map<String, String> getHeaderFields(String eTag) {
		Map<String, String> headerFields = new HashMap<>();
		if (!Strings.isNullOrEmpty(eTag)) {
			headerFields.put("If-None-Match", eTag);
		}
		headerFields.put("Accept", APPLICATION_JSON);
		return headerFields;
	}

	@SuppressWarnings("removal")
	private IntFunction<Exception> getCheckFunction() {
		return c -> {
			if (c != HttpStatus.SC_OK && c != HttpStatus.SC_NOT_MODIFIED && c != HttpStatus.SC_NO_CONTENT) {
				String message = MessageFormat.format("Sidecar returned with status {0}", c);
				return new CdsCommunicationException(message, c);
			}
			return null;
		};
	}

	public SidecarResponse getCsn(ModelId id, String eTag) throws CdsCommunicationException {
		try {
			ServiceCall call = createCsnCall(id, eTag);
			ServiceResponse<String> response = call.execute(String.class);
			return csnSidecarResponse(response, eTag);
		}
		catch (InternalException e) {
			throw new CdsCommunicationException(e);
		}
		catch (ServiceException e) {
			// Unwraps an existing CdsCommunicationException so that its HTTP status code reaches
			// the caller intact; any other cause is wrapped afresh.
			if (e.getCause() instanceof CdsCommunicationException cdsCommunicationException) {
				throw cdsCommunicationException;
			}
			throw new CdsCommunicationException(e);
		}
	}

	protected abstract String getCsnPath();

	protected abstract ServiceCall createCsnCall(ModelId id, String eTag) throws InternalException;

	/**
	 * Receives the raw response and the eTag the caller passed in, and builds the result from
	 * both.
	 */
	protected abstract SidecarResponse csnSidecarResponse(ServiceResponse<String> response, String eTag);

	/**
	 * Same call, map and unwrap sequence as getCsn, for the EDMX endpoint.
	 */
	public SidecarResponse getEdmx(ModelId id, String eTag) throws CdsCommunicationException {
		try {
			ServiceCall call = createEdmxCall(id, eTag);
			ServiceResponse<String> response = call.execute(String.class);
			return edmxSidecarResponse(response, eTag);
		}
		catch (InternalException e) {
			throw new CdsCommunicationException(e);
		}
		catch (ServiceException e) {
			if (e.getCause() instanceof CdsCommunicationException cdsCommunicationException) {
				throw cdsCommunicationException;
			}
			throw new CdsCommunicationException(e);
		}
	}

	protected abstract SidecarResponse edmxSidecarResponse(ServiceResponse<String> response, String eTag);

	protected abstract String getEdmxPath();

	protected abstract ServiceCall createEdmxCall(ModelId id, String eTag) throws InternalException;

	/**
	 * Same sequence for i18n texts; note that i18nEndpoint is null when no i18n path was
	 * configured.
	 */
	public SidecarResponse getI18n(ModelId id, String eTag) throws CdsCommunicationException {
		try {
			ServiceCall call = createI18nCall(id, eTag);
			ServiceResponse<String> response = call.execute(String.class);
			return i18nSidecarResponse(response, eTag);
		}
		catch (InternalException e) {
			throw new CdsCommunicationException(e);
		}
		catch (ServiceException e) {
			if (e.getCause() instanceof CdsCommunicationException cdsCommunicationException) {
				throw cdsCommunicationException;
			}
			throw new CdsCommunicationException(e);
		}
	}

	protected abstract SidecarResponse i18nSidecarResponse(ServiceResponse<String> response, String eTag);

	protected abstract String getI18nPath();

	protected abstract ServiceCall createI18nCall(ModelId id, String eTag) throws InternalException;

}
