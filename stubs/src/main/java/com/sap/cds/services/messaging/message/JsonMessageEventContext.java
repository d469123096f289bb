/* Stand-in for the framework's older raw JSON message event context: the parsed JSON and the message id. */
package com.sap.cds.services.messaging.message;

import java.util.Map;

import com.sap.cds.services.EventContext;

public interface JsonMessageEventContext extends EventContext {

	String EVENT = "JSON_MESSAGE";

	static JsonMessageEventContext create() {
		return EventContext.create(EVENT, null).as(JsonMessageEventContext.class);
	}

	Map<String, Object> getData();

	void setData(Map<String, Object> data);

	String getMessageId();

	void setMessageId(String messageId);

}
