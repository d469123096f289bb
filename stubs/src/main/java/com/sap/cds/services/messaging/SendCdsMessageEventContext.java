/* Stand-in for the framework's event context of sending CDS data for a service, entity and event. */
package com.sap.cds.services.messaging;

import java.util.Map;

import com.sap.cds.services.EventContext;

public interface SendCdsMessageEventContext extends EventContext {

	String EVENT = "SEND_CDS_MESSAGE";

	static SendCdsMessageEventContext create() {
		return EventContext.create(EVENT, null).as(SendCdsMessageEventContext.class);
	}

	void setData(Map<String, Object> data);

	void setServiceName(String serviceName);

	void setEntityName(String entityName);

	void setEventName(String eventName);

}
