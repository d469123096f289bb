/*
 * Tests the send methods of AbstractMessagingService in the services package through Broker, a
 * stub whose On handler captures send events and completes them while its broker methods do
 * nothing. The test calls the three send overloads and expects the string and map forms to become
 * SendMessageEventContext events with message and topic, the map serialized to JSON text. The
 * four-argument form is expected to become a SendCdsMessageEventContext carrying the data and the
 * service, entity and event names.
 */
package com.sap.cds.services.utils.messaging.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.messaging.SendCdsMessageEventContext;
import com.sap.cds.services.messaging.SendMessageEventContext;
import com.sap.cds.services.utils.messaging.MessagingBrokerQueueListener;

class AbstractMessagingServiceTest {

	static class Broker extends AbstractMessagingService {
		final List<EventContext> sent = new ArrayList<>();

		Broker() {
			super("messaging");
		}

		@On(event = { SendMessageEventContext.EVENT, SendCdsMessageEventContext.EVENT })
		void onSend(EventContext context) {
			sent.add(context);
			// Completing the context ends the On phase, so the send is handled here and nothing
			// reaches a broker.
			context.setCompleted();
		}

		public void connect() {}
		public boolean isConnected() { return true; }
		public String getNamespace() { return "ns"; }
		public void removeQueue(String queueName) {}
		public void createQueue(String queueName, boolean durable) {}
		public void createQueueSubscription(String queueName, String topicPattern) {}
		public void registerQueueListener(String queueName, MessagingBrokerQueueListener handler) {}
		public void emitTopicMessage(String topic, String message) {}
	}

	@Test
	void sendEmitsMessageToTopicAndCdsData() {
		Broker broker = new Broker();
		broker.send("hello", "t1");
		broker.send(Map.of("a", 1), "t2");
		broker.send(Map.of("b", 2), "Svc", "Books", "changed");

		assertEquals(List.of(SendMessageEventContext.EVENT, SendMessageEventContext.EVENT, SendCdsMessageEventContext.EVENT),
				broker.sent.stream().map(EventContext::getEvent).toList());
		SendMessageEventContext text = broker.sent.get(0).as(SendMessageEventContext.class);
		assertEquals(List.of("hello", "t1"), List.of(text.getMessage(), text.getTopic()));
		// Map.of("a", 1) is expected to arrive serialized as "{\"a\":1}".
		assertEquals("{\"a\":1}", broker.sent.get(1).as(SendMessageEventContext.class).getMessage());
		SendCdsMessageEventContext cds = broker.sent.get(2).as(SendCdsMessageEventContext.class);
		assertEquals(List.of(Map.of("b", 2), "Svc", "Books", "changed"),
				List.of(cds.getData(), cds.getServiceName(), cds.getEntityName(), cds.getEventName()));
	}

}
