/* Stand-in for the framework's event context of sending a message to a topic. */
package com.sap.cds.services.messaging;

import com.sap.cds.services.EventContext;

public interface SendMessageEventContext extends EventContext {

	String EVENT = "SEND_MESSAGE";

	static SendMessageEventContext create() {
		return EventContext.create(EVENT, null).as(SendMessageEventContext.class);
	}

	String getMessage();

	void setMessage(String message);

	String getTopic();

	void setTopic(String topic);

}
