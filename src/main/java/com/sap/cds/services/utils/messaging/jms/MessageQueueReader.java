package com.sap.cds.services.utils.messaging.jms;

import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.messaging.service.MessagingBrokerQueueListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one queue on background threads. Each call to startListening starts a new thread with its
 * own client-acknowledge session. The thread receives messages, turns text or bytes bodies into a
 * string, gets the topic from the TopicAccessor and passes both to the listener, and acknowledges
 * the message once the listener returns. When handling fails, failures are counted per JMS message
 * ID. Below the limit, the session is recreated so the unacknowledged message is delivered again;
 * at the limit, the message is acknowledged and dropped. With a limit of zero or less, nothing is
 * counted and the message stays unacknowledged.
 */
class MessageQueueReader {
	private static final Logger logger = LoggerFactory.getLogger(MessageQueueReader.class);
	private final String queueName;
	private final MessagingBrokerQueueListener listener;
	private final TopicAccessor topicAccessor;
	private final int maxFailedAttempts;
	/**
	 * Keyed by JMS message ID and shared by all threads started from this reader; an entry is
	 * removed only when its message is auto-acknowledged.
	 */
	private final Map<String, Integer> failedCounter = new HashMap<>();

	MessageQueueReader(String queueName, MessagingBrokerQueueListener listener, TopicAccessor topicAccessor,
			int maxFailedAttempts) {
		this.maxFailedAttempts = maxFailedAttempts;
		this.topicAccessor = topicAccessor;
		this.queueName = queueName;
		this.listener = listener;
	}

	public void startListening(Connection connection) throws JMSException {
		// The session and consumer are created in the thread's constructor on the caller's thread,
		// so setup failures reach the caller as JMSException.
		new MessageQueueReaderThread(connection).start();
	}

	private class MessageQueueReaderThread extends Thread {
		private final Connection connection;
		private Session session;
		private MessageConsumer consumer;

		public MessageQueueReaderThread(Connection connection) throws JMSException {
			super(queueName + " - Listener");
			this.connection = connection;
			initSession();
		}

		private void initSession() throws JMSException {
			Session prevSession = session;
			try {
				// With CLIENT_ACKNOWLEDGE, a message counts as handled only after acknowledge is
				// called, which is what makes redelivery after a failure possible.
				session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				Queue queue = session.createQueue(queueName);
				consumer = session.createConsumer(queue);
			} finally {
				if (prevSession != null)
					prevSession.close();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Blocks until a message arrives, and returns null once the consumer is
					// closed, for example by closing the connection, which ends this thread.
					Message message = consumer.receive();
					if (message == null) {
						logger.debug("The message consumer of the queue reader '{}' was closed", queueName);
						return;
					}

					ReceivedMessage receivedMessage = null;
					try {
						receivedMessage = new ReceivedMessage(message, topicAccessor);
						listener.receivedMessage(receivedMessage.getMessage(), receivedMessage.getTopic(),
								message.getJMSMessageID());
						message.acknowledge();
					} catch (JMSException e) {
						logger.warn("Failed to parse JMS message on queue '{}'", queueName, e);
						// Unsupported body types end up here too, because ReceivedMessage reports
						// them as JMSException.
						checkUnhandledMessage(message);
					} catch (Throwable th) {
						if (receivedMessage != null) {
							logger.error("The received message of the queue '{}' and topic '{}' could not be handled",
									queueName, !StringUtils.isEmpty(receivedMessage.getTopic()) ? receivedMessage.getTopic()
											: "???", th);
						} else {
							logger.error("The received message of the queue '{}' could not be handled", queueName, th);
						}

						checkUnhandledMessage(message);
					}
				}
			} catch (JMSException e) {
				logger.error("The queue reader '{}' was interrupted", queueName, e);
			}
		}

		private void checkUnhandledMessage(Message message) throws JMSException {
			if (maxFailedAttempts > 0) {
				if (!failedCounter.containsKey(message.getJMSMessageID()))
					failedCounter.put(message.getJMSMessageID(), 0);

				// Example with a limit of 3: the first failure stores 1 and recreates the session,
				// the second stores 2, and the third reaches 3 >= 3, so the message is
				// acknowledged and its entry removed. With a limit of 1, the first failure
				// acknowledges at once.
				int failedAttempts = failedCounter.get(message.getJMSMessageID()) + 1;
				if (failedAttempts >= maxFailedAttempts) {
					logger.debug("Auto-acknowledged message with ID '{}', as maximum failed attempts were reached",
							message.getJMSMessageID());
					message.acknowledge();
					failedCounter.remove(message.getJMSMessageID());
				} else {
					failedCounter.put(message.getJMSMessageID(), failedAttempts);
					// The old session is closed only after the new one exists, and closing it
					// releases the unacknowledged message for redelivery.
					initSession();	// recreate the session so the unacknowledged message can be received again
				}
			}
		}
	}

	private static class ReceivedMessage {
		private String message;
		private String topic;

		public ReceivedMessage(Message message, TopicAccessor topicAccessor) throws JMSException {
			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				this.message = txtMsg.getText();
				this.topic = topicAccessor.getFromTopic(message);
			} else if (message instanceof BytesMessage) {
				BytesMessage byteMsg = (BytesMessage) message;
				// The body length is cast to int; reset afterwards rewinds the message so its body
				// can be read again.
				byte[] byteData = new byte[(int) byteMsg.getBodyLength()];
				byteMsg.readBytes(byteData);
				byteMsg.reset();
				this.message = new String(byteData, StandardCharsets.UTF_8);
				this.topic = topicAccessor.getFromTopic(message);
			} else {
				throw new JMSException("Unknown event message format: " + message.getClass().getName());
			}
		}

		public String getMessage() {
			return message;
		}

		public String getTopic() {
			return topic;
		}
	}
}
