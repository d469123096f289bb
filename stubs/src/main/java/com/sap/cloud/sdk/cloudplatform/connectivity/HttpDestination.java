/* Stand-in for the cloud SDK's HTTP destination: a URI, an optional name and header fields sent with each request. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

public interface HttpDestination {

	URI getUri();

	Optional<String> getName();

	Map<String, String> getHeaders();

}
