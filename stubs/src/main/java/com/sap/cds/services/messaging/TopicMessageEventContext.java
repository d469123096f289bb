/* Stand-in for the framework's topic message event context: the message data of a topic and its direction. */
package com.sap.cds.services.messaging;

import com.sap.cds.services.EventContext;

public interface TopicMessageEventContext extends EventContext {

	static TopicMessageEventContext create(String topic) {
		return EventContext.create(topic, null).as(TopicMessageEventContext.class);
	}

	String getData();

	void setData(String data);

	Boolean getIsInbound();

	void setIsInbound(Boolean isInbound);

}
