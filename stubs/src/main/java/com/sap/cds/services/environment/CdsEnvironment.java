/* Stand-in for the framework's environment: the configuration, the application info and the service bindings. */
package com.sap.cds.services.environment;

import java.util.List;
import java.util.stream.Stream;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

/**
 * Unlike the framework's environment, this stub only returns the values its constructor was given.
 */
public class CdsEnvironment {

	private final CdsProperties properties;
	private final ApplicationInfo applicationInfo;
	private final List<ServiceBinding> serviceBindings;

	public CdsEnvironment(CdsProperties properties, ApplicationInfo applicationInfo, List<ServiceBinding> serviceBindings) {
		this.properties = properties;
		this.applicationInfo = applicationInfo;
		this.serviceBindings = serviceBindings;
	}

	public CdsProperties getCdsProperties() { return properties; }
	public ApplicationInfo getApplicationInfo() { return applicationInfo; }
	public Stream<ServiceBinding> getServiceBindings() { return serviceBindings.stream(); }

}
