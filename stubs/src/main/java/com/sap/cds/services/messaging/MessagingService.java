/* Stand-in for the framework's messaging service: sends a message to a topic, or CDS data for an event. */
package com.sap.cds.services.messaging;

import java.util.Map;

import com.sap.cds.services.Service;

public interface MessagingService extends Service {

	void send(String message, String topic);

	void send(Map<String, Object> message, String topic);

	void send(Map<String, Object> data, String serviceName, String entityName, String eventName);

}
