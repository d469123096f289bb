/* Stand-in for the framework's event context of sending CDS data for a service, entity and event. */
package com.sap.cds.services.messaging;

import java.util.Map;

import com.sap.cds.services.EventContext;

public interface SendCdsMessageEventContext extends EventContext {

	String EVENT = "SEND_CDS_MESSAGE";

	static SendCdsMessageEventContext create() {
		return EventContext.create(EVENT, null).as(SendCdsMessageEventContext.class);
	}

	Map<String, Object> getData();

	void setData(Map<String, Object> data);

	String getServiceName();

	void setServiceName(String serviceName);

	String getEntityName();

	void setEntityName(String entityName);

	String getEventName();

	void setEventName(String eventName);

}
