/* Stand-in for the framework's request parameters: headers, query parameters, locale and temporal range. */
package com.sap.cds.services.request;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public interface ParameterInfo {

	String getCorrelationId();

	Map<String, String> getHeaders();

	String getHeader(String id);

	Map<String, String> getQueryParams();

	String getQueryParameter(String key);

	Locale getLocale();

	Instant getValidFrom();

	Instant getValidTo();

	/**
	 * @return parameters of the given headers (names compared ignoring case), without query parameters, locale
	 *         or temporal range
	 */
	static ParameterInfo create(Map<String, String> headers) {
		Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(headers);
		return new ParameterInfo() {
			public String getCorrelationId() { return map.get("x-correlation-id"); }
			public Map<String, String> getHeaders() { return map; }
			public String getHeader(String id) { return map.get(id); }
			public Map<String, String> getQueryParams() { return Map.of(); }
			public String getQueryParameter(String key) { return null; }
			public Locale getLocale() { return null; }
			public Instant getValidFrom() { return null; }
			public Instant getValidTo() { return null; }
		};
	}

}
