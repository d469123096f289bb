package com.sap.cds.services.utils.messaging.service;

import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.runtime.CdsRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches the messages received on the queue of a messaging service to the service's handlers.
 */
public class MessagingBrokerQueueListener {

	private static final Logger logger = LoggerFactory.getLogger(MessagingBrokerQueueListener.class);

	private final AbstractMessagingService service;
	private final String queueName;
	private final MessageQueue queue;
	private final CdsRuntime runtime;

	public MessagingBrokerQueueListener(AbstractMessagingService service, String queueName, MessageQueue queue,
			CdsRuntime runtime) {
		this.service = service;
		this.queueName = queueName;
		this.queue = queue;
		this.runtime = runtime;
	}

	/**
	 * Emits the received message as inbound event on the service, for each topic of the queue that matches the
	 * message's topic.
	 *
	 * @param message   the message body
	 * @param topic     the topic the message was sent to
	 * @param messageId the id of the message
	 */
	public void receivedMessage(String message, String topic, String messageId) {
		logger.debug("Received message '{}' on queue '{}' with topic '{}'", messageId, queueName, topic);
		queue.getMatchingTopics(topic).forEach(t -> {
			TopicMessageEventContext context = TopicMessageEventContext.create(t.getEvent());
			context.setIsInbound(true);
			context.setData(message);
			runtime.requestContext().run(c -> {
				service.emit(context);
			});
		});
	}

}
