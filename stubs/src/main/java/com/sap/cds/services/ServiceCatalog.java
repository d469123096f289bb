/* Stand-in for the framework's service catalog: the registered services, found by type and name. */
package com.sap.cds.services;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ServiceCatalog {

	private final List<Service> services = new ArrayList<>();

	public void register(Service service) {
		services.add(service);
	}

	public <T extends Service> T getService(Class<T> type, String name) {
		return getServices(type).filter(s -> s.getName().equals(name)).findFirst().orElse(null);
	}

	public <T extends Service> Stream<T> getServices(Class<T> type) {
		return services.stream().filter(type::isInstance).map(type::cast);
	}

}
