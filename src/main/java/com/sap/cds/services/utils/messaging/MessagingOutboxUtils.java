package com.sap.cds.services.utils.messaging;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.messaging.TopicMessageEventContext;

import java.util.HashMap;
import java.util.Map;

public class MessagingOutboxUtils {

	private MessagingOutboxUtils() {
	}

	/**
	 * @param context a topic message event
	 * @return the outbox message of the event: its event and data as JSON
	 */
	public static String toOutboxMessage(EventContext context) {
		Map<String, Object> message = new HashMap<>();
		message.put("event", context.getEvent());
		message.put("data", context.as(TopicMessageEventContext.class).getData());
		return CloudEventUtils.toJson(message);
	}

}
