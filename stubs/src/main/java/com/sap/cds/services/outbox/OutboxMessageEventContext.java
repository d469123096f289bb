/*
 * Stand-in for the framework's outbox message event context: the message for the target event, its time
 * and direction. A created message is outbound.
 */
package com.sap.cds.services.outbox;

import java.time.Instant;

import com.sap.cds.services.EventContext;

public interface OutboxMessageEventContext extends EventContext {

	static OutboxMessageEventContext create(String targetEvent) {
		OutboxMessageEventContext context = EventContext.create(targetEvent, null).as(OutboxMessageEventContext.class);
		context.setIsInbound(false);
		return context;
	}

	String getMessage();

	void setMessage(String message);

	Boolean getIsInbound();

	void setIsInbound(Boolean isInbound);

	Instant getTimestamp();

	void setTimestamp(Instant timestamp);

}
