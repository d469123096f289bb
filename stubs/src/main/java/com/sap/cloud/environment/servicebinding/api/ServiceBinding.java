/* Stand-in for the cloud environment's service binding: a name, the service it binds, its tags and credentials. */
package com.sap.cloud.environment.servicebinding.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ServiceBinding {

	Optional<String> getName();

	Optional<String> getServiceName();

	List<String> getTags();

	Map<String, Object> getCredentials();

}
