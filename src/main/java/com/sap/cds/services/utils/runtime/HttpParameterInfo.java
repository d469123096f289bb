/*
 * Captures the query parameters, headers, correlation id, locale and validity range of a servlet
 * request once, at construction, and then serves them from its own fields. Headers are kept in a
 * case-insensitive map, with repeated values joined by commas. The constructor fills parameters
 * and headers first, because deriving the correlation id, locale and validity range reads them
 * back through getHeader and getQueryParameter on this same instance.
 */
package com.sap.cds.services.utils.runtime;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CorrelationIdUtils;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.TemporalRangeUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A {@link ParameterInfo} that is based on a {@link HttpServletRequest}.
 */
public class HttpParameterInfo implements ParameterInfo {

	private final Map<String, String[]> parameters;
	private final Map<String, String> headers;
	private final String correlationId;
	private final Locale locale;
	private final Instant validFrom;
	private final Instant validTo;

	private HttpParameterInfo(HttpServletRequest httpRequest, LocaleUtils localeUtils) {
		// A shallow copy of the request's parameter map: the map is new, but its value arrays are
		// the request's own.
		this.parameters = new HashMap<>(httpRequest.getParameterMap());
		// Case-insensitive ordering lets getHeader("accept-language") find a header sent as
		// "Accept-Language".
		this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Enumeration<String> headerKeys = httpRequest.getHeaderNames();
		if (headerKeys != null) {
			while (headerKeys.hasMoreElements()) {
				String headerKey = headerKeys.nextElement();

				Enumeration<String> headerValues = httpRequest.getHeaders(headerKey);
				String headerValue = null;
				if (headerValues != null && headerValues.hasMoreElements()) {
					// A header sent twice with values "a" and "b" is stored as "a,b"; a header
					// with no values stays mapped to null.
					headerValue = Collections.list(headerValues).stream().collect(Collectors.joining(","));
				}

				this.headers.put(headerKey, headerValue);
			}
		}

		// Needs the header map already filled, since this call receives the instance itself.
		this.correlationId = CorrelationIdUtils.getOrGenerateCorrelationId(this);
		// The locale is resolved from the sap-locale parameter, Accept-Language header,
		// sap-language parameter and x-sap-request-language header, passed in that order.
		this.locale = localeUtils.getLocale(
				getQueryParameter("sap-locale"),
				getHeader("Accept-Language"),
				getQueryParameter("sap-language"),
				getHeader("x-sap-request-language"));

		Instant[] ranges = TemporalRangeUtils.getTemporalRanges(
				getQueryParameter("sap-valid-from"),
				getQueryParameter("sap-valid-to"),
				getQueryParameter("sap-valid-at"));

		this.validFrom = ranges[0];
		this.validTo = ranges[1];
	}

	/**
	 * Get a {@link HttpParameterInfo} instance from the given {@link HttpServletRequest}.
	 *
	 * @param httpRequest The {@link HttpServletRequest}
	 * @param runtime The {@link CdsRuntime}
	 * @return a {@link HttpParameterInfo} based on the given {@link HttpServletRequest}
	 */
	public static ParameterInfo fromRequest(HttpServletRequest httpRequest, CdsRuntime runtime) {
		// A new LocaleUtils is built from the runtime's CDS properties on every call.
		return new HttpParameterInfo(httpRequest, new LocaleUtils(runtime.getEnvironment().getCdsProperties()));
	}

	@Override
	public String getCorrelationId() {
		return this.correlationId;
	}

	public Map<String, String> getHeaders() {
		// A read-only view over the live map, so lookups through it stay case-insensitive.
		return Collections.unmodifiableMap(this.headers);
	}

	@Override
	public String getHeader(String id) {
		return headers.get(id);
	}

	public String getQueryParameter(String key) {
		String[] values = this.parameters.get(key);

		// An absent or empty value array yields null; for a repeated parameter only the first
		// value is returned.
		if (values == null || values.length < 1)
			return null;

		return values[0];
	}

	public Map<String, String> getQueryParams() {
		Map<String, String> result = new HashMap<>();

		for (Map.Entry<String, String[]> entry : this.parameters.entrySet()) {
			String[] values = entry.getValue();
			// Repeated values are joined by commas, so ?a=1&a=2 gives "1,2"; each call builds a
			// new map.
			String valueString = values != null ? Arrays.asList(values).stream().collect(Collectors.joining(",")) : null;
			result.put(entry.getKey(), valueString);
		}

		return result;
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public Instant getValidFrom() {
		return this.validFrom;
	}

	@Override
	public Instant getValidTo() {
		return this.validTo;
	}
}
