/* Stand-in for the framework's older platform environment: the application properties. */
package com.sap.cds.feature.platform;

public class PlatformEnvironment {

	public static final PlatformEnvironment INSTANCE = new PlatformEnvironment();

	private final ApplicationProperties applicationProperties = new ApplicationProperties();

	private PlatformEnvironment() {
	}

	public ApplicationProperties getApplicationProperties() {
		return applicationProperties;
	}

}
