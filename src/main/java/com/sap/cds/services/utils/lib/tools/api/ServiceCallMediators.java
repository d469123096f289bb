/*
 * Defines the stages of a fluent service call builder, each method returning the next stage so
 * that calls come in a fixed order: HTTP, the method, a payload or none, path parameters or none,
 * query parameters or none, then optional header fields and end. FromQuery extends End, so header
 * fields may be skipped.
 */
package com.sap.cds.services.utils.lib.tools.api;

import com.sap.cds.services.utils.lib.tools.exception.InternalException;

import java.util.List;
import java.util.Map;

public interface ServiceCallMediators
{
	interface FromCreate
	{
		FromHttp http();
	}

	interface FromHttp
	{
		FromHttpMethod get();

		FromHttpMethod put();

		FromHttpMethod post();

		FromHttpMethod delete();

		FromHttpMethod patch();
	}

	interface FromHttpMethod
	{
		<P> FromPayload payload(P payload);

		FromPayload withoutPayload();
	}

	interface FromPayload
	{
		FromPathParameter pathParameter(String... pathParameters);

		FromPathParameter noPathParameter();
	}

	interface FromPathParameter
	{
		FromQuery query(List<QueryParameter> queryParameters);

		FromQuery noQuery();
	}

	interface FromQuery extends End
	{
		End insertHeaderFields(Map<String, String> headerFields);
	}

	interface End
	{
		ServiceCall end() throws InternalException;
	}
}
