package com.sap.cds.services.utils.messaging;

/**
 * Global listener interface that can be registered on a queue via {@link MessagingServiceSPI#registerQueueListener(String, MessagingBrokerQueueListener)}
 */
public interface MessagingBrokerQueueListener {
	/**
	 * The registered message handler is called from within the message broker receiver context and should run asynchronously
	 * to release the broker receiver as soon as possible.
	 * <br>
	 * <b>Attention:</b> the message body can't be acknowledged, thus it is forwarded to the registered handler only on a best effort basis
	 * @param queueName the name of the queue this handler is registered for
	 * @param messageId the id of the message recieved
	 * @param message the message body
	 */
	public void receivedMessage(String queueName, String messageId, String message);
}
