/*
 * Extracts the topic string from a received JMS message.
 */
package com.sap.cds.services.utils.messaging.jms;

import javax.jms.Message;

@FunctionalInterface
public interface TopicAccessor {
	String getFromTopic(Message message);
}
