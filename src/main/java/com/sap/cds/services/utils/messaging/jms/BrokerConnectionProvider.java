/*
 * Creates and caches BrokerConnections for messaging service configurations. A dedicated
 * configuration gets its own connection, named after the service. Any other configuration reuses a
 * cached connection whose properties match case-insensitively, or else creates one and caches it.
 * Connecting happens on a daemon thread, and afterwards the caller's consumer receives the
 * connection. Subclasses build the actual connection in createBrokerConnection.
 */
package com.sap.cds.services.utils.messaging.jms;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.rest.client.JsonRestClientConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrokerConnectionProvider<T extends JsonRestClientConfiguration> {
	private static final Logger logger = LoggerFactory.getLogger(BrokerConnectionProvider.class);

	private final T brokerConfiguration;
	/**
	 * Keyed by the connection properties map, but lookups compare keys with equalsMapIgnoreCase
	 * rather than through map hashing.
	 */
	private Map<Map<String, String>, BrokerConnection> configuredConnections = new HashMap<>();

	public BrokerConnectionProvider(T brokerConfiguration) {
		this.brokerConfiguration = brokerConfiguration;
	}

	public T getBrokerConfiguration() {
		return brokerConfiguration;
	}

	/**
	 * Synchronized so that concurrent calls cannot create two shared connections for the same
	 * properties. The connect itself runs on a separate thread.
	 */
	public synchronized void asyncConnectionInitialization(CdsProperties.Messaging.MessagingServiceConfig config,
			Consumer<BrokerConnection> consumer) {
		try {
			BrokerConnection connection = createConnection(config);
			run(() -> {
				// Locking the connection stops two initializer threads for one shared connection
				// from both calling connect; the second one sees it is already connected.
				synchronized (connection) {
					if (!connection.isConnected()) {
						logger.info("Initializing messaging connection '{}'", connection.getName());
						try {
							connection.connect();
							logger.debug("Finished initializing messaging connection '{}'", connection.getName());
						} catch (Throwable th1) {
							logger.warn("Could not initialize messaging connection '{}'", connection.getName(), th1);
						}
					}
				}
				// The consumer is called even when connect failed, and the connection has then
				// already scheduled its own reconnect.
				consumer.accept(connection);
			});
		} catch (Throwable th) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_BROKER_CONFIGURATION, config.getName(), th);
		}
	}

	private BrokerConnection createConnection(CdsProperties.Messaging.MessagingServiceConfig config) {
		try {
			if (config.getConnection().isDedicated()) {
				return createBrokerConnection(config.getName(), config.getConnection().getProperties());
			} else {
				BrokerConnection connection = configuredConnections.entrySet().stream()
						.filter(e -> StringUtils.equalsMapIgnoreCase(e.getKey(),
								config.getConnection().getProperties()))
						.map(e -> e.getValue()).findFirst().orElse(null);

				if (connection == null) {
					// The cache size serves as the index, so the first shared connection of a
					// broker is named shared-<broker name>-0 and the next is shared-<broker
					// name>-1.
					String connectionName = "shared-" + brokerConfiguration.getName() + "-"
							+ configuredConnections.size();
					connection = createBrokerConnection(connectionName, config.getConnection().getProperties());
					configuredConnections.put(config.getConnection().getProperties(), connection);
				}

				return connection;
			}
		} catch (Throwable th) {
			throw new ErrorStatusException(CdsErrorStatuses.INVALID_BROKER_CONFIGURATION,
					brokerConfiguration.getName(), th);
		}
	}

	private void run(Runnable action) {
		Thread runner = new Thread(action, brokerConfiguration.getName() + " - Initializer");
		runner.setDaemon(true);
		runner.start();
	}

	protected abstract BrokerConnection createBrokerConnection(String name, Map<String, String> properties)
			throws Exception;

}
