/* Stand-in for the cloud SDK's default HTTP destination and its builder: URI, name and header fields. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DefaultHttpDestination implements HttpDestination {

	private final URI uri;
	private final String name;
	private final Map<String, String> headers;

	private DefaultHttpDestination(Builder builder) {
		this.uri = builder.uri;
		this.name = builder.name;
		this.headers = Map.copyOf(builder.headers);
	}

	public static Builder builder(String uri) {
		return new Builder(URI.create(uri));
	}

	public static Builder fromDestination(HttpDestination destination) {
		Builder builder = new Builder(destination.getUri());
		builder.name = destination.getName().orElse(null);
		builder.headers.putAll(destination.getHeaders());
		return builder;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public Optional<String> getName() {
		return Optional.ofNullable(name);
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The SDK's builder also sets authentication, proxy and TLS options; this one keeps only URI,
	 * name and headers, so its destinations carry no authentication settings.
	 */
	public static final class Builder {

		private final URI uri;
		private String name;
		private final Map<String, String> headers = new LinkedHashMap<>();

		private Builder(URI uri) {
			this.uri = uri;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public DefaultHttpDestination build() {
			return new DefaultHttpDestination(this);
		}
	}

}
