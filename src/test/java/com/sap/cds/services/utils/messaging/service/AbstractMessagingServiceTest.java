/*
 * Runs AbstractMessagingService end to end through BrokerMessagingService on the embedded broker,
 * with every service of a test sharing one runtime. subscriber registers an on-handler that
 * records "event:isInbound:data" into received and then connects, and next waits up to five
 * seconds for the next record. The tests cover the CloudEvents format with publish and subscribe
 * prefixes, outboxing of emitted messages, and the resetting of queues on connect.
 */
package com.sap.cds.services.utils.messaging.service;

import static com.sap.cds.services.utils.messaging.service.BrokerMessagingService.runtime;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.outbox.AbstractOutboxService;

class AbstractMessagingServiceTest {

	private final CdsRuntime runtime = runtime();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	private BrokerMessagingService subscriber(MessagingServiceConfig config, String event) throws Exception {
		BrokerMessagingService service = new BrokerMessagingService(config, runtime);
		service.on(event, null, c -> {
			TopicMessageEventContext ctx = c.as(TopicMessageEventContext.class);
			received.add(c.getEvent() + ":" + ctx.getIsInbound() + ":" + ctx.getData());
		});
		service.connect();
		return service;
	}

	private String next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void emittedCloudEventReachesOnHandlerOfSubscribedServiceWithPrefixes() throws Exception {
		MessagingServiceConfig pubConfig = new MessagingServiceConfig("ce.pub");
		// Surrounding spaces and mixed case here, lowercase on the subscriber; the test expects
		// both to select CloudEvents.
		pubConfig.setFormat(" CloudEvents ");
		pubConfig.setPublishPrefix("ns/app/");
		BrokerMessagingService pub = new BrokerMessagingService(pubConfig, runtime);
		pub.connect();
		MessagingServiceConfig subConfig = new MessagingServiceConfig("ce.sub");
		subConfig.setFormat("cloudevents");
		subConfig.setSubscribePrefix("ns/app/");
		subscriber(subConfig, "e");

		pub.emit("e", Map.of("x", 1));
		// A limit of 3 keeps any colons inside the JSON data in the third part, e.g.
		// "e:true:{\"x\":1,…}" → ["e", "true", "{…}"].
		String[] got = next().split(":", 3);
		assertEquals(List.of("e", "true"), List.of(got[0], got[1]));
		Map<?, ?> event = new ObjectMapper().readValue(got[2], Map.class);
		assertEquals(1, event.get("x"));
		assertEquals("e", event.get("type"));
		// The source is expected to come from the publish prefix "ns/app/" as "/ns/app", with a
		// leading slash and no trailing one.
		assertEquals("/ns/app", event.get("source"));
		assertEquals("1.0", event.get("specversion"));

		Session session = BrokerMessagingService.session();
		// The topic is prefix plus event, "ns/app/e"; a plain JSON body without the envelope is
		// expected to reach the handler unchanged.
		session.createProducer(session.createTopic("ns/app/e")).send(session.createTextMessage("{\"y\":2}"));
		assertEquals("e:true:{\"y\":2}", next());
	}

	@Test
	void outboxedEmitIsEnrolledInsteadOfSentAndInboundIsNeverOutboxed() throws Exception {
		List<OutboxMessageEventContext> enrolled = new ArrayList<>();
		// Registered under this name so that an outbox-enabled service finds it; enroll only
		// records the context instead of storing it.
		runtime.getServiceCatalog().register(new AbstractOutboxService("OutboxService$InMemory") {
			@Override
			protected void enroll(OutboxMessageEventContext context) {
				enrolled.add(context);
			}
		});
		MessagingServiceConfig config = new MessagingServiceConfig("outboxed");
		config.getOutbox().setEnabled(true);
		BrokerMessagingService service = subscriber(config, "o");

		service.emit("o", "first");
		TopicMessageEventContext replay = TopicMessageEventContext.create("o");
		replay.setData("{\"n\":2}");
		// Marks the context as already taken through the outbox, so this emit is expected to be
		// sent to the broker rather than enrolled again.
		replay.put("IS_OUTBOXED", true);
		service.emit(replay);

		// The first record is the replay, because "first" went to the outbox and was never sent.
		assertEquals("o:true:{\"n\":2}", next());
		assertEquals(1, enrolled.size());
		// The outbox event is "messaging/" followed by the service name "outboxed".
		assertEquals("messaging/outboxed", enrolled.get(0).getEvent());
		// The enrolled message is JSON carrying the original event name and data.
		assertEquals(Map.of("event", "o", "data", "first"), new ObjectMapper().readValue(enrolled.get(0).getMessage(), Map.class));
	}

	@Test
	void resetQueueDropsWaitingMessages() throws Exception {
		// Set before the subscriber connects; the test expects the queue's waiting messages to be
		// dropped during connection.
		runtime.getEnvironment().getCdsProperties().getMessaging().setResetQueues(true);
		Session session = BrokerMessagingService.session();
		TextMessage stale = session.createTextMessage("stale");
		// With the topic property the stale message would reach the handler for "r" and arrive
		// first if it were not dropped.
		stale.setStringProperty("topic", "r");
		session.createProducer(session.createQueue("reset-q")).send(stale);
		MessagingServiceConfig config = new MessagingServiceConfig("reset");
		config.getQueue().setName("reset-q");
		BrokerMessagingService service = subscriber(config, "r");

		service.emit("r", "fresh");
		assertEquals("r:true:fresh", next());
	}

}
