/*
 * Wraps one JMS connection that is opened through the given factory and then started, together
 * with a MessageEmitter for sending topic messages. When opening fails, or the started connection
 * later reports an error, a reconnect is scheduled on a shared timer. Its delay starts at 120
 * seconds, doubles with each scheduled attempt up to 10 minutes, and falls back to 120 seconds
 * after a successful connect. Queue readers registered here are kept, so each of them can start
 * listening again on the new connection after a reconnect. registerQueueListener uses the current
 * connection, so connect is expected to have run first.
 */
package com.sap.cds.services.utils.messaging.jms;

import com.sap.cds.services.utils.messaging.service.MessagingBrokerQueueListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerConnection {
	private static final Logger logger = LoggerFactory.getLogger(BrokerConnection.class);
	/**
	 * A single daemon timer thread serves all connections, so pending reconnects run one after
	 * another and never keep the JVM alive.
	 */
	private static final Timer REESTABLISH_TIMER = new Timer("Broker Connection Reestablisher", true);
	private static final int MIN_REESTABLISH_DELAY = 120 * 1000; // 120 seconds
	private static final int MAX_REESTABLISH_DELAY = 600 * 1000; // 10 minutes

	private final String name;
	private final ConnectionFactory connectionFactory;
	/**
	 * Kept so that a scheduled reconnect can restart each reader on the new connection.
	 */
	private final List<MessageQueueReader> queueReaders = new ArrayList<>();

	private volatile Connection connection;
	private volatile MessageEmitter emitter;
	private volatile boolean isConnected;
	/**
	 * Grows with each scheduled reconnect: 120000, 240000, 480000, then 600000 from then on.
	 */
	private volatile int reestablishDelay = MIN_REESTABLISH_DELAY;

	public BrokerConnection(String name, ConnectionFactory connectionFactory) {
		this.name = name;
		this.connectionFactory = connectionFactory;
	}

	public void connect() throws IOException {
		logger.debug("Opening broker connection '{}'", name);
		if (!isConnected) {
			// This flag belongs to one connect attempt and makes sure that attempt schedules at
			// most one reconnect, whether the failure comes from the exception listener or from
			// the catch below.
			AtomicBoolean preventScheduling = new AtomicBoolean();
			try {
				connection = connectionFactory.createConnection();
				connection.setExceptionListener(e -> {
					logger.warn("The broker connection '{}' failed", name);
					if (!preventScheduling.getAndSet(true))
						scheduleReconnect();
				});
				this.emitter = new MessageEmitter(connection);
				connection.start();

				isConnected = true;
				// A successful connect resets the backoff, so the next failure waits the minimum
				// delay again.
				reestablishDelay = MIN_REESTABLISH_DELAY;

				logger.info("The messaging broker connection '{}' has been established", name);
			} catch (JMSException e) {
				if (!preventScheduling.getAndSet(true))
					scheduleReconnect();
				
				throw new IOException("Could not establish broker connection '" + name + "'", e);
			}
		} else
			logger.warn("The broker connection '{}' is already connected", name);
	}

	public void close() throws JMSException {
		try {
			if (connection != null) {
				logger.debug("Closing broker connection '{}'", name);
				connection.close();
			}
		} finally {
			// Cleared even when close throws, so that a following connect does not treat the
			// connection as still open.
			isConnected = false;
		}
	}

	private void scheduleReconnect() {
		logger.debug("The broker connection '{}' reconnect attempt will be scheduled in {} ms", name, reestablishDelay);
		REESTABLISH_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// The old connection is closed first, and a failure here is only logged so the
					// reconnect still goes ahead.
					close();
				} catch (JMSException e) {
					logger.debug("Failed to close broker connection '{}' before reconnecting", name, e);
				}
				try {
					// If this connect fails, it schedules its own next attempt and throws, so the
					// readers are not restarted on a broken connection.
					connect();
					for (MessageQueueReader queueReader : queueReaders)
						queueReader.startListening(connection);
				} catch (JMSException | IOException e) {
					logger.error("Failed to reestablish broker connection '{}'", name, e);
				}
			}
		}, reestablishDelay);
		// The delay grows after the task has been scheduled: 120000 becomes 240000, then 480000,
		// and then min(960000, 600000) = 600000.
		reestablishDelay = Math.min(reestablishDelay * 2, MAX_REESTABLISH_DELAY);
	}

	public void registerQueueListener(String queue, MessagingBrokerQueueListener listener, TopicAccessor topicAccessor,
			int maxFailedCount) throws IOException {
		try {
			logger.debug("Registering queue listener on '{}'", queue);
			MessageQueueReader queueReader = new MessageQueueReader(queue, listener, topicAccessor, maxFailedCount);
			// The reader is stored before it starts, so it is restarted on a reconnect even if
			// this first start throws.
			queueReaders.add(queueReader);
			queueReader.startListening(connection);
		} catch (JMSException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void emitTopicMessage(String topic, String message) {
		logger.debug("Emitting a message to topic '{}'", topic);
		emitter.emitTopicMessage(topic, message);
	}

	public String getName() {
		return name;
	}

	public boolean isConnected() {
		return isConnected;
	}

}
