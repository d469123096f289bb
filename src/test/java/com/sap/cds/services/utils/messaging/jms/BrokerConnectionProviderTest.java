/*
 * Drives BrokerConnectionProvider through BrokerMessagingService.Provider, whose
 * createBrokerConnection builds an ActiveMQ factory from the "url" property. The connect helper
 * builds a named configuration, starts asynchronous initialization and waits for the connection
 * handed to the callback. The first test expects shared connections with equal properties to be
 * one object named by a counter, and dedicated ones to be separate and named after the
 * configuration. The second expects an unparsable URL to fail on the calling thread and an
 * unreachable broker to be handed over unconnected.
 */
package com.sap.cds.services.utils.messaging.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.messaging.service.BrokerMessagingService;

class BrokerConnectionProviderTest {

	private final BrokerConnectionProvider<?> provider = new BrokerMessagingService.Provider();

	private BrokerConnection connect(String name, boolean dedicated, String key, String url) throws InterruptedException {
		MessagingServiceConfig config = new MessagingServiceConfig(name);
		config.getConnection().setDedicated(dedicated);
		config.getConnection().setProperties(Map.of(key, url));
		BlockingQueue<BrokerConnection> handedOver = new LinkedBlockingQueue<>();
		provider.asyncConnectionInitialization(config, handedOver::add);
		// poll returns null if no connection is handed over within five seconds, which makes the
		// later assertions fail.
		return handedOver.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void sharedConnectionsAreReusedForEqualPropertiesDedicatedOnesAreNot() throws Exception {
		BrokerConnection a = connect("a", false, "url", BrokerMessagingService.URL);
		// The key differs from a's only in case, yet the test expects the same object back as for
		// a.
		BrokerConnection b = connect("b", false, "URL", BrokerMessagingService.URL);
		BrokerConnection c = connect("c", true, "url", BrokerMessagingService.URL);
		// A different URL needs a second shared connection, so the counter moves from 0 to 1:
		// "shared-amq-1".
		BrokerConnection d = connect("d", false, "url", "vm://five");

		assertSame(a, b);
		assertNotSame(a, c);
		assertEquals("shared-amq-0", a.getName());
		assertEquals("c", c.getName());
		assertEquals("shared-amq-1", d.getName());
		assertTrue(a.isConnected() && c.isConnected() && d.isConnected());
	}

	@Test
	void invalidConfigurationIsRejectedAndFailedConnectionIsHandedOverUnconnected() throws Exception {
		// "::" cannot be parsed as a broker URL; the exception escapes connect directly instead of
		// arriving through the callback.
		ServiceException e = assertThrows(ServiceException.class, () -> connect("bad", true, "url", "::"));
		assertEquals(CdsErrorStatuses.INVALID_BROKER_CONFIGURATION, e.getErrorStatus());
		assertTrue(e.getMessage().contains("'bad'"));

		// With create=false the VM transport starts no broker named "missing", so the connection
		// attempt fails but is still handed over.
		assertFalse(connect("missing", true, "url", "vm://missing?create=false").isConnected());
	}

}
