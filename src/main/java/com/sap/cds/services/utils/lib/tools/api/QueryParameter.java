/*
 * One name/value pair of the query string of a service call; the value is URL-encoded when the
 * call is built.
 */
package com.sap.cds.services.utils.lib.tools.api;

/**
 * A query parameter of a service call.
 */
public class QueryParameter
{
	private final String name;

	private final String value;

	public QueryParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
