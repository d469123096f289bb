/* Stand-in for the framework's older service binding view: name, service, plan, tags and credentials. */
package com.sap.cds.services.environment;

import java.util.List;
import java.util.Map;

public interface ServiceBinding {

	String getName();

	String getService();

	String getServicePlan();

	List<String> getTags();

	Map<String, Object> getCredentials();

}
