/*
 * Sends messages through BrokerMessagingService queues on the embedded broker and records in
 * attempts each payload that the handler for topic "t" receives. The first test makes the handler
 * always throw and expects exactly three deliveries, then an empty queue and no further delivery.
 * The second places a BytesMessage directly on a queue and expects it decoded as UTF-8 text.
 */
package com.sap.cds.services.utils.messaging.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.utils.messaging.service.BrokerMessagingService;

class MessageQueueReaderTest {

	private final BlockingQueue<String> attempts = new LinkedBlockingQueue<>();

	private BrokerMessagingService listening(String queue, boolean fail) throws Exception {
		MessagingServiceConfig config = new MessagingServiceConfig(queue);
		config.getQueue().setName(queue);
		// Each call gets a fresh runtime, and the constructor registers the service in that
		// runtime's catalog.
		BrokerMessagingService service = new BrokerMessagingService(config, BrokerMessagingService.runtime());
		service.on("t", null, c -> {
			attempts.add(c.as(TopicMessageEventContext.class).getData());
			if (fail) {
				throw new IllegalStateException("handler failed");
			}
		});
		// connect waits until init has run, so the queue listener exists before anything is
		// emitted.
		service.connect();
		return service;
	}

	@Test
	void failingMessageIsRedeliveredUntilMaxFailedAttemptsThenAcknowledged() throws Exception {
		listening("fail-q", true).emit("t", "bad");
		// Three deliveries match the 3 passed to registerQueueListener in BrokerMessagingService.
		for (int i = 0; i < 3; i++) {
			assertEquals("bad", attempts.poll(5, TimeUnit.SECONDS));
		}
		// The acknowledgement after the last failure is asynchronous, so this polls up to 50 × 100
		// ms = 5 s for the queue to drain.
		for (int i = 0; i < 50 && BrokerMessagingService.waiting("fail-q") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, BrokerMessagingService.waiting("fail-q"));
		// A fourth delivery within 200 ms would mean the message was redelivered after the limit.
		assertNull(attempts.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void bytesMessageIsReadAsUtf8Text() throws Exception {
		listening("bytes-q", false);
		Session session = BrokerMessagingService.session();
		BytesMessage message = session.createBytesMessage();
		// The umlaut and ß are multi-byte in UTF-8, so decoding with another charset would give
		// different text.
		message.writeBytes("grüße".getBytes(StandardCharsets.UTF_8));
		// The TOPIC accessor reads this property to route the message to the handler for "t".
		message.setStringProperty("topic", "t");
		session.createProducer(session.createQueue("bytes-q")).send(message);
		assertEquals("grüße", attempts.poll(5, TimeUnit.SECONDS));
	}

}
