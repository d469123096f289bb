/* Stand-in for the framework's older CDS configuration: per service name, the configured CloudEvent source. */
package com.sap.cds.feature.config.pojo;

import java.util.HashMap;
import java.util.Map;

public class CdsProperties {

	private final Map<String, Service> services = new HashMap<>();

	public Map<String, Service> getServices() {
		return services;
	}

	public Service getService(String name) {
		return services.get(name);
	}

	public static class Service {
		private String source;

		public String getSource() { return source; }
		public void setSource(String source) { this.source = source; }
	}

}
