package com.sap.cds.services.utils;

/**
 * Query parameters used during different CDS operations
 */
public interface QueryParameters {

	/**
	 * Indicates that a search expression {@code search} has to be applied to an OData request
	 */
	String SAP_SEARCH = "search";

	/**
	 * Indicates the current locale for strict content negotiation
	 */
	String SAP_LOCALE = "sap-locale";
	
	/**
	 * Indicates the current locale for strict content negotiation as per OData specification
	 */
	String SAP_LANGUAGE = "sap-language";

	/**
	 * Indicates the time period for time traveling
	 */
	String VALID_AT = "sap-valid-at";
	
	/**
	 * Indicates a lower boundary for the time period for time traveling
	 */
	String VALID_FROM = "sap-valid-from";
	
	/**
	 * Indicates a upper boundary for the time period for time traveling
	 */
	String VALID_TO = "sap-valid-to";
}
