/*
 * Tests MessagingInitializer with BrokerMessagingService instances in one runtime. Starting
 * connections for the catalog must connect the working services even when one has an unreachable
 * URL. An action registered beforehand must run once connections are initialized. Its emit only
 * reaches the subscriber if both working services are connected.
 */
package com.sap.cds.services.utils.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.messaging.service.BrokerMessagingService;

class MessagingInitializerTest {

	@Test
	void connectsAllMessagingServicesDespiteFailuresThenRunsWaitingAction() throws Exception {
		CdsRuntime runtime = BrokerMessagingService.runtime();
		MessagingServiceConfig unreachable = new MessagingServiceConfig("unreachable");
		// This connection URL is expected to fail, to show that one failure does not stop the
		// others.
		unreachable.getConnection().setProperties(Map.of("url", "vm://none?create=false"));
		new BrokerMessagingService(unreachable, runtime);
		BrokerMessagingService pub = new BrokerMessagingService(new MessagingServiceConfig("init.pub"), runtime);
		BrokerMessagingService sub = new BrokerMessagingService(new MessagingServiceConfig("init.sub"), runtime);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		sub.on("i", null, c -> received.add(c.as(TopicMessageEventContext.class).getData()));

		// Registered before initialization; it emits on pub and is expected to run only after
		// connections are set up.
		MessagingInitializer.runAfterConnectionsInitialization("after", () -> pub.emit("i", "ready"));
		MessagingInitializer.initializeConnections(runtime.getServiceCatalog());

		// The bounded poll makes the test fail after 10 seconds instead of hanging if the message
		// never arrives.
		assertEquals("ready", received.poll(10, TimeUnit.SECONDS));
	}

}
