/*
 * The answer of an executed service call: its HTTP status code, its header fields and its body
 * converted to the type the caller asked for (empty if there was no body).
 */
package com.sap.cds.services.utils.lib.tools.api;

import java.util.Arrays;
import java.util.Optional;

import org.apache.http.Header;

/**
 * Response of a {@link ServiceCall}.
 *
 * @param <R> type of the payload.
 */
public class ServiceResponse<R>
{
	private final int httpStatusCode;

	private final Header[] headers;

	private final R payload;

	public ServiceResponse(int httpStatusCode, Header[] headers, R payload)
	{
		this.httpStatusCode = httpStatusCode;
		this.headers = headers.clone();
		this.payload = payload;
	}

	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	public Header[] getHeaders()
	{
		return headers.clone();
	}

	/**
	 * @param name header name, matched case-insensitively.
	 *
	 * @return the value of the first header field with this name.
	 */
	public Optional<String> getHeader(String name)
	{
		return Arrays.stream(headers).filter(h -> h.getName().equalsIgnoreCase(name)).map(Header::getValue)
				.findFirst();
	}

	public Optional<R> getPayload()
	{
		return Optional.ofNullable(payload);
	}
}
