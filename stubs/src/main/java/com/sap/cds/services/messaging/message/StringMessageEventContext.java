/* Stand-in for the framework's older raw string message event context: the message text and id. */
package com.sap.cds.services.messaging.message;

import com.sap.cds.services.EventContext;

public interface StringMessageEventContext extends EventContext {

	String EVENT = "STRING_MESSAGE";

	static StringMessageEventContext create() {
		return EventContext.create(EVENT, null).as(StringMessageEventContext.class);
	}

	String getData();

	void setData(String data);

	void setMessageId(String messageId);

}
