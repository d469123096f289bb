/* Stand-in for the framework's CloudEvent message event context: the CloudEvent attributes put into it. */
package com.sap.cds.services.messaging;

import java.time.Instant;

import com.sap.cds.services.EventContext;

public interface CloudEventMessageEventContext extends EventContext {

	static CloudEventMessageEventContext create(String event) {
		return EventContext.create(event, null).as(CloudEventMessageEventContext.class);
	}

	void setTime(Instant time);

}
