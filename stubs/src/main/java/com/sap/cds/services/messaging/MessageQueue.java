/* Stand-in for the framework's older message queue description: name, service, message type and topics. */
package com.sap.cds.services.messaging;

import java.util.List;
import java.util.function.Consumer;

import com.sap.cds.services.messaging.message.MessageType;

public interface MessageQueue {

	String getName();

	String getService();

	MessageType getType();

	List<MessageTopic> getTopics();

	void forEachTopic(Consumer<MessageTopic> action);

}
