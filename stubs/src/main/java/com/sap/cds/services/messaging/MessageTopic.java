/* Stand-in for the framework's older message topic description: a name and the services it serves. */
package com.sap.cds.services.messaging;

import java.util.List;

public interface MessageTopic {

	String getName();

	List<String> getServices();

}
