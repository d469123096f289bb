package com.sap.cds.services.utils.messaging;

import com.sap.cds.services.messaging.MessagingService;

import java.io.IOException;

/**
 * Internal provider interface representing the core functionality provided by all message broker integrations.<br>
 */
public interface MessagingServiceSPI extends MessagingService {
	/**
	 * Tries to connect to the message broker with the current properties.
	 * @throws IOException in case the connection to the broker failed
	 */
	public void connect() throws IOException;

	/**
	 * Checks if the connection to a broker is alive
	 * @return true only iff a broker connection is connected
	 */
	public boolean isConnected();

	/**
	 * Returns the generated/calculated namespace to be used (prefixed) on all queue names of this message broker.
	 * Correct creation of subscriptions assumes that this namespace is globally unique for the managing SAP subaccount and this application.
	 * @return the namespace to be used on queue descriptions
	 */
	public String getNamespace();

	/**
	 * Counterpart of the bind call on application shutdown, removes the queues bound at application startup if no more instances of this application subscribe to the queue  
	 * @param queueName The fully resoved queue name
	 * @throws IOException in case the queue could not be removed from message broker
	 */
	public void removeQueue(String queueName) throws IOException;

	/**
	 * Creates a message queue with the given name and persistence feature
	 * @param queueName The fully resolved queue name
	 * @param durable The persistence feature of the queue
	 * @throws IOException in case the queue could not be created
	 */
	public void createQueue(String queueName, boolean durable) throws IOException;
	
	/**
	 * Creates a queue subscription based on the topic pattern given. Only subscriptions with the same binding parameters are allowed and should be provent by the underlying API. Some brokers may not support this at all and should throw an UnsupportedOperationException.
	 * @param queueName The fully resoved queue name
	 * @param topicPattern The topic pattern
	 * @throws IOException in case the queue could not be created
	 */
	public void createQueueSubscription(String queueName, String topicPattern) throws IOException;

	/**
	 * Registers a message handler on a queue with the given messaging service.
	 * @param queueName The fully resoved queue name
	 * @param handler The message handler to be registered
	 * @throws IOException in case the handler could not be registered
	 */
	public void registerQueueListener(String queueName, MessagingBrokerQueueListener handler) throws IOException;

	/**
	 * Emits a message on the given topic. This operation should either return by guaranteeing temporarily failure handling or it should, for permanent failures, 
	 * cause the process to fail as early as possible!
	 * @param topic The message topic
	 * @param message The message content raw JSON string to be emitted for the topic
	 */
	public void emitTopicMessage(String topic, String message);

}
