/*
 * Staged builder of calls to a ServiceEndpoint. One mutable object implements every stage of
 * ServiceCallMediators and records the method, payload, path parameters, query and header fields.
 * end resolves the destination (the endpoint's own, or the one registered under its name), builds
 * the URI as destination URI + endpoint path + path parameters (each one URL-encoded segment) +
 * query, and returns a ServiceCall. Executing it sends the request with Apache HttpClient, with the
 * destination's header fields and then the given ones, applies the endpoint's ResponseChecker and
 * repeats the request as the endpoint's ResilienceConfig says while the checker asks for a retry.
 */
package com.sap.cds.services.utils.lib.tools.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.utils.lib.tools.api.HttpMethod;
import com.sap.cds.services.utils.lib.tools.api.QueryParameter;
import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig;
import com.sap.cds.services.utils.lib.tools.api.ResponseChecker;
import com.sap.cds.services.utils.lib.tools.api.ServiceCall;
import com.sap.cds.services.utils.lib.tools.api.ServiceCallMediators;
import com.sap.cds.services.utils.lib.tools.api.ServiceEndpoint;
import com.sap.cds.services.utils.lib.tools.api.ServiceResponse;
import com.sap.cds.services.utils.lib.tools.exception.InternalException;
import com.sap.cds.services.utils.lib.tools.exception.ServiceException;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Builder for {@link ServiceCall}s to a {@link ServiceEndpoint}.
 * <p>
 * A String payload is sent as text, a byte array as binary data, any other payload as JSON. A
 * response body is read as String, byte array or, for other types, as JSON; Void ignores it.
 */
public class ServiceCallBuilder implements ServiceCallMediators.FromCreate, ServiceCallMediators.FromHttp,
		ServiceCallMediators.FromHttpMethod, ServiceCallMediators.FromPayload,
		ServiceCallMediators.FromPathParameter, ServiceCallMediators.FromQuery
{
	/**
	 * Shared by every builder and call: it writes payloads that are neither String nor byte array,
	 * and reads response bodies of other types.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ServiceEndpoint endpoint;

	/**
	 * Stays null until one of the verb methods runs; end calls name() on it, so a method must be
	 * chosen before end.
	 */
	private HttpMethod method;

	private Object payload;

	/**
	 * Empty by default, so buildUri can always iterate without a null check.
	 */
	private List<String> pathParameters = List.of();

	/**
	 * Empty by default; query ignores null, so buildUri never sees a null list.
	 */
	private List<QueryParameter> queryParameters = List.of();

	/**
	 * Insertion-ordered; repeated insertHeaderFields calls merge, and a later value for the same
	 * key replaces the earlier one.
	 */
	private final Map<String, String> headerFields = new LinkedHashMap<>();

	private ServiceCallBuilder(ServiceEndpoint endpoint)
	{
		this.endpoint = endpoint;
	}

	public static ServiceCallMediators.FromCreate createBuilder(ServiceEndpoint endpoint)
	{
		return new ServiceCallBuilder(endpoint);
	}

	@Override
	public ServiceCallMediators.FromHttp http()
	{
		// Every stage returns this same object, so all stages write into one shared state and a
		// builder must not be reused for a second call.
		return this;
	}

	@Override
	public ServiceCallMediators.FromHttpMethod get()
	{
		return method(HttpMethod.GET);
	}

	@Override
	public ServiceCallMediators.FromHttpMethod put()
	{
		return method(HttpMethod.PUT);
	}

	@Override
	public ServiceCallMediators.FromHttpMethod post()
	{
		return method(HttpMethod.POST);
	}

	@Override
	public ServiceCallMediators.FromHttpMethod delete()
	{
		return method(HttpMethod.DELETE);
	}

	@Override
	public ServiceCallMediators.FromHttpMethod patch()
	{
		return method(HttpMethod.PATCH);
	}

	private ServiceCallMediators.FromHttpMethod method(HttpMethod method)
	{
		this.method = method;
		return this;
	}

	@Override
	public <P> ServiceCallMediators.FromPayload payload(P payload)
	{
		this.payload = payload;
		return this;
	}

	@Override
	public ServiceCallMediators.FromPayload withoutPayload()
	{
		return this;
	}

	@Override
	public ServiceCallMediators.FromPathParameter pathParameter(String... pathParameters)
	{
		// Arrays.asList wraps the varargs array without copying it, and each element later becomes
		// exactly one path segment.
		this.pathParameters = Arrays.asList(pathParameters);
		return this;
	}

	@Override
	public ServiceCallMediators.FromPathParameter noPathParameter()
	{
		return this;
	}

	@Override
	public ServiceCallMediators.FromQuery query(List<QueryParameter> queryParameters)
	{
		if (queryParameters != null)
		{
			this.queryParameters = queryParameters;
		}
		return this;
	}

	@Override
	public ServiceCallMediators.FromQuery noQuery()
	{
		return this;
	}

	@Override
	public ServiceCallMediators.End insertHeaderFields(Map<String, String> headerFields)
	{
		if (headerFields != null)
		{
			this.headerFields.putAll(headerFields);
		}
		return this;
	}

	@Override
	public ServiceCall end() throws InternalException
	{
		// The endpoint's own destination wins; only without one is the destination looked up by
		// name, and an unknown name fails here rather than at execution.
		HttpDestination destination = endpoint.getDestination();
		if (destination == null)
		{
			destination = DestinationAccessor.getDestination(endpoint.getDestinationName())
					.orElseThrow(() -> new InternalException(
							"No destination registered with name " + endpoint.getDestinationName()));
		}

		// A null entity, returned for a null payload, means the request has no body.
		RequestBuilder request = RequestBuilder.create(method.name()).setUri(buildUri(destination.getUri()))
				.setEntity(createEntity());
		// Destination headers go first, and setHeader replaces a header of the same name, so given
		// header fields override the destination's.
		destination.getHeaders().forEach(request::setHeader);
		headerFields.forEach(request::setHeader);

		return new Call(request, endpoint.getResponseChecker(), endpoint.getResilienceConfig());
	}

	private URI buildUri(URI base) throws InternalException
	{
		try
		{
			URIBuilder builder = new URIBuilder(base);
			// Keeps the destination's own path, e.g. base path /api with endpoint path /model/csn
			// gives segments api, model, csn and the path /api/model/csn.
			List<String> segments = new ArrayList<>(builder.getPathSegments());
			// Splitting on '/' and dropping empty pieces removes leading, trailing and doubled
			// slashes of the endpoint path.
			Arrays.stream(endpoint.getPath().split("/")).filter(s -> !s.isEmpty()).forEach(segments::add);
			segments.addAll(pathParameters);
			// Each segment is encoded on its own, so a '/' inside a path parameter stays part of
			// that segment instead of splitting it.
			builder.setPathSegments(segments);
			// Query parameters are appended in list order and are encoded when the URI is built.
			queryParameters.forEach(q -> builder.addParameter(q.getName(), q.getValue()));
			return builder.build();
		}
		catch (URISyntaxException e)
		{
			throw new InternalException("Invalid URI for path " + endpoint.getPath(), e);
		}
	}

	private HttpEntity createEntity() throws InternalException
	{
		if (payload == null)
		{
			return null;
		}
		if (payload instanceof String text)
		{
			// Text is sent UTF-8 encoded with a text/plain content type.
			return new StringEntity(text, StandardCharsets.UTF_8);
		}
		if (payload instanceof byte[] bytes)
		{
			// Binary data is sent as it is, with no content type set on the entity.
			return new ByteArrayEntity(bytes);
		}
		try
		{
			// Any other object is serialized by the shared mapper and sent with the
			// application/json content type.
			return new StringEntity(MAPPER.writeValueAsString(payload), ContentType.APPLICATION_JSON);
		}
		catch (JsonProcessingException e)
		{
			throw new InternalException("Payload cannot be written as JSON", e);
		}
	}

	/**
	 * A built call; it can be executed several times.
	 */
	private static class Call implements ServiceCall
	{
		/**
		 * The call keeps the builder rather than a built request, so each attempt builds a fresh
		 * request from it.
		 */
		private final RequestBuilder request;

		private final ResponseChecker responseChecker;

		private final ResilienceConfig resilienceConfig;

		private Call(RequestBuilder request, ResponseChecker responseChecker, ResilienceConfig resilienceConfig)
		{
			this.request = request;
			this.responseChecker = responseChecker;
			this.resilienceConfig = resilienceConfig;
		}

		@Override
		public ServiceResponse<Void> execute() throws ServiceException
		{
			return execute(Void.class);
		}

		@Override
		public <R> ServiceResponse<R> execute(Class<R> responseType) throws ServiceException
		{
			// Only RetriableResponse triggers a retry. With numOfRetries 2, a checker that keeps
			// asking for a retry causes three sends in total before the last RetriableResponse
			// escapes.
			Retry retry = Retry.RetryBuilder.create().numOfRetries(resilienceConfig.getNumOfRetries())
					.baseWaitTime(resilienceConfig.getBaseWaitTime())
					.waitTimeFunction(resilienceConfig.getWaitTimeFunction())
					.retryExceptions(RetriableResponse.class).build();
			try
			{
				return retry.execute(() -> send(responseType));
			}
			catch (RetriableResponse e)
			{
				// retries are used up: report the checker's exception of the last response
				throw new ServiceException(e.getMessage(), e.getCause());
			}
			catch (ServiceException e)
			{
				// Rethrown unchanged so a checker-rejected status keeps its own message instead of
				// the generic failure text.
				throw e;
			}
			catch (Exception e)
			{
				// Catches IOException from sending and an InternalException from a wait
				// interrupted between retries.
				throw new ServiceException(request.getMethod() + " " + request.getUri() + " failed", e);
			}
		}

		private <R> ServiceResponse<R> send(Class<R> responseType) throws IOException, RetriableResponse,
				ServiceException
		{
			// A new default client per attempt; the try-with-resources closes both client and
			// response after every attempt, retried or not.
			try (CloseableHttpClient client = HttpClients.createDefault();
					CloseableHttpResponse response = client.execute(request.build()))
			{
				int code = response.getStatusLine().getStatusCode();
				ResponseChecker.CheckResult result = responseChecker.checkCode(code);
				String message = request.getMethod() + " " + request.getUri() + " returned status " + code;
				// The retry flag is checked first, so a result asking for a retry is retried even
				// when it carries an exception; that exception becomes the cause.
				if (result.isRetry())
				{
					throw new RetriableResponse(message, result.getException());
				}
				// An exception without a retry flag fails at once, because Retry only repeats on
				// RetriableResponse.
				if (result.getException() != null)
				{
					throw new ServiceException(message, result.getException());
				}
				// Headers and body are read inside the try, while the response is still open.
				return new ServiceResponse<>(code, response.getAllHeaders(),
						readPayload(response.getEntity(), responseType));
			}
		}

		private static <R> R readPayload(HttpEntity entity, Class<R> type) throws IOException
		{
			if (entity == null || type == Void.class)
			{
				// Consuming the entity releases its stream; for Void or a missing body the payload
				// is null, so getPayload is empty.
				EntityUtils.consume(entity);
				return null;
			}
			// The whole body is read into memory before it is converted.
			byte[] body = EntityUtils.toByteArray(entity);
			if (type == byte[].class)
			{
				return type.cast(body);
			}
			if (type == String.class)
			{
				ContentType contentType = ContentType.get(entity);
				// The charset comes from the Content-Type header when given, e.g.
				// charset=ISO-8859-1, and is UTF-8 otherwise.
				return type.cast(new String(body, contentType != null && contentType.getCharset() != null
						? contentType.getCharset() : StandardCharsets.UTF_8));
			}
			// An empty body gives null instead of handing zero bytes to the JSON mapper.
			return body.length == 0 ? null : MAPPER.readValue(body, type);
		}
	}

	/**
	 * A response whose check asked for a retry; the cause is the checker's exception.
	 */
	private static class RetriableResponse extends Exception
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so only send can create one; its cause is the checker's exception, which may be
		 * null.
		 */
		private RetriableResponse(String message, Exception cause)
		{
			super(message, cause);
		}
	}
}
