/*
 * Plugs AbstractMessagingService into an embedded, non-persistent ActiveMQ broker that starts
 * once, when the class is loaded. connect asks a provider shared by all instances for a connection
 * asynchronously, stores it and runs init in the callback, then waits on a latch before checking
 * the connection. Queues are broker destinations, and topic subscriptions are emulated by a
 * consumer that copies each text message into the queue with a "topic" property, which TOPIC reads
 * back for dispatch. The static helpers session, waiting and runtime give tests raw JMS access,
 * queue depth and a fresh runtime.
 */
package com.sap.cds.services.utils.messaging.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.messaging.MessagingServiceSPI;
import com.sap.cds.services.utils.messaging.jms.BrokerConnection;
import com.sap.cds.services.utils.messaging.jms.BrokerConnectionProvider;
import com.sap.cds.services.utils.messaging.jms.TopicAccessor;
import com.sap.cds.services.utils.rest.client.JsonRestClientConfiguration;

/* A JMS messaging service on an embedded broker: a topic subscription forwards into the queue, naming the topic in a property. */
public class BrokerMessagingService extends AbstractMessagingService implements MessagingServiceSPI {

	/**
	 * Static fields initialize in textual order, so BROKER must come before URL, which reads its
	 * name.
	 */
	public static final BrokerService BROKER = startBroker();
	public static final String URL = "vm://" + BROKER.getBrokerName() + "?create=false";
	/**
	 * A single provider is shared by all instances, so services with equal connection properties
	 * can share one connection.
	 */
	private static final Provider PROVIDER = new Provider();
	/**
	 * Returns null when the property cannot be read; the value is set by the forwarding consumer
	 * in createQueueSubscription.
	 */
	private static final TopicAccessor TOPIC = m -> {
		try {
			return m.getStringProperty("topic");
		} catch (JMSException e) {
			return null;
		}
	};

	/**
	 * Written on the provider's callback thread; it stays null until a connection is handed over,
	 * which isConnected checks.
	 */
	private BrokerConnection connection;

	public BrokerMessagingService(MessagingServiceConfig config, CdsRuntime runtime) {
		super(config, runtime);
		runtime.getServiceCatalog().register(this);
	}

	/**
	 * A fresh runtime with default properties, application "app" version "1", an empty list, an
	 * empty catalog and a null model.
	 */
	public static CdsRuntime runtime() {
		return new CdsRuntime(new CdsEnvironment(new CdsProperties(), new ApplicationInfo("app", "1"), List.of()),
				new ServiceCatalog(), null);
	}

	private static BrokerService startBroker() {
		try {
			BrokerService broker = new BrokerService();
			broker.setBrokerName("five");
			// Not persistent, so messages live only in memory for the life of the JVM.
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.setUseShutdownHook(false);
			broker.start();
			return broker;
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions; a failure surfaces as
			// ExceptionInInitializerError on first use of the class.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call opens a new connection, and starts it so that consumers created on the session
	 * receive messages; the session is non-transacted with automatic acknowledgement.
	 */
	public static Session session() throws JMSException {
		Connection c = new ActiveMQConnectionFactory(URL).createConnection();
		c.start();
		return c.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	public static long waiting(String queue) throws Exception {
		// The count covers messages currently held by the destination, so it drops once they are
		// acknowledged.
		return BROKER.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getMessages().getCount();
	}

	public static class Provider extends BrokerConnectionProvider<JsonRestClientConfiguration> {
		public Provider() {
			super(new JsonRestClientConfiguration() {
				public String getName() {
					return "amq";
				}

				public String getApiUrl() {
					return null;
				}
			});
		}

		@Override
		protected BrokerConnection createBrokerConnection(String name, Map<String, String> properties) {
			// Only the lowercase "url" key is read; a missing key, such as "URL", falls back to
			// the embedded broker's URL.
			return new BrokerConnection(name, new ActiveMQConnectionFactory(properties.getOrDefault("url", URL)));
		}
	}

	@Override
	public void connect() throws IOException {
		// Counted down in finally, so the waiting thread is released even when init throws.
		CountDownLatch ready = new CountDownLatch(1);
		PROVIDER.asyncConnectionInitialization(serviceConfig, c -> {
			connection = c;
			try {
				init();
			} finally {
				ready.countDown();
			}
		});
		try {
			// A timeout falls through to the connection check below.
			ready.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// Covers both a timeout and a connection that was handed over but failed.
		if (!isConnected()) {
			throw new IOException("Not connected: " + getName());
		}
	}

	@Override
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public void createQueue(String queueName, boolean durable) throws IOException {
		// The durable flag is ignored.
		createQueue(queueName, Map.of());
	}

	@Override
	protected void createQueue(String queueName, Map<String, String> properties) throws IOException {
		try {
			// ActiveMQ's getDestination creates the queue when it does not exist yet.
			BROKER.getDestination(new ActiveMQQueue(queueName));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void removeQueue(String queueName) throws IOException {
		try {
			BROKER.removeDestination(new ActiveMQQueue(queueName));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void createQueueSubscription(String queueName, String topicName) throws IOException {
		try {
			Session s = session();
			MessageProducer forward = s.createProducer(s.createQueue(queueName));
			s.createConsumer(s.createTopic(topicName)).setMessageListener(m -> {
				try {
					// A new message is built so that the "topic" property can be added before
					// forwarding into the queue.
					TextMessage copy = s.createTextMessage(((TextMessage) m).getText());
					copy.setStringProperty("topic", topicName);
					forward.send(copy);
				} catch (JMSException e) {
					// A MessageListener cannot throw checked exceptions, so JMS errors are
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			});
		} catch (JMSException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void registerQueueListener(String queueName, MessagingBrokerQueueListener listener) throws IOException {
		// MessageQueueReaderTest expects a failing message to be delivered three times before it
		// is acknowledged.
		connection.registerQueueListener(queueName, listener, TOPIC, 3);
	}

	@Override
	public void registerQueueListener(String queueName,
			com.sap.cds.services.utils.messaging.MessagingBrokerQueueListener handler) {
		// Listeners are registered only through the protected overload above; this one always
		// throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void emitTopicMessage(String topic, String message) {
		connection.emitTopicMessage(topic, message);
	}

	@Override
	public void send(String message, String topic) {
		// Both send overloads delegate to emit, with the topic passed first.
		emit(topic, message);
	}

	@Override
	public void send(Map<String, Object> message, String topic) {
		emit(topic, message);
	}

	@Override
	public void send(Map<String, Object> data, String serviceName, String entityName, String eventName) {
		throw new UnsupportedOperationException();
	}

}
