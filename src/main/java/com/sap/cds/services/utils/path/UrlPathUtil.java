/*
 * Helpers that map CDS event names to HTTP methods and put URL base paths into a canonical form.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.services.utils.StringUtils;

public class UrlPathUtil {

	public static enum HttpMethod {
		GET,
		POST,
		HEAD,
		OPTIONS,
		PUT,
		PATCH,
		DELETE,
		TRACE,
	}

	/**
	 * Maps the five CRUD events, e.g. UPDATE to PATCH and UPSERT to PUT; any other event gives
	 * null, and a null argument throws NullPointerException in the string switch.
	 */
	public static String cdsEvent2HttpMethod(String cdsEvent) {
		switch (cdsEvent) {
		case "READ":
			return HttpMethod.GET.name();
		case "DELETE":
			return HttpMethod.DELETE.name();
		case "CREATE":
			return HttpMethod.POST.name();
		case "UPSERT":
			return HttpMethod.PUT.name();
		case "UPDATE":
			return HttpMethod.PATCH.name();
		}
		return null;
	}

	/**
	 * Ensure that base path starts with a slash and does not end with a slash.
	 * 
	 * @param basePath
	 *            the base path to be normalized.
	 * @return a string that starts with slash but not ends with a slash.
	 */
	public static String normalizeBasePath(String basePath) {
		// E.g. "odata/v4/" becomes "/odata/v4"; a base path with no segments left becomes "/".
		return UrlResourcePathBuilder.path("/" + StringUtils.trim(basePath, '/')).build().getPath();
	}

}
