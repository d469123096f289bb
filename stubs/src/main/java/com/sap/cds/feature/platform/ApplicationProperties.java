/* Stand-in for the framework's older application properties: the application name a caller set. */
package com.sap.cds.feature.platform;

public class ApplicationProperties {

	private String applicationName;

	public String getApplicationName() { return applicationName; }
	public void setApplicationName(String applicationName) { this.applicationName = applicationName; }

}
