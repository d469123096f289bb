/*
 * Drives AbstractOutboxService through a subclass that just records each enrolled context.
 * Outbound messages reach enroll with a timestamp, whether given as event plus message or emitted
 * as a context. Inbound messages skip enroll and go to the registered on handlers, and an
 * unrelated event is left uncompleted.
 */
package com.sap.cds.services.utils.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.outbox.OutboxMessageEventContext;

class AbstractOutboxServiceTest {

	/**
	 * Records enrolled contexts in call order instead of storing them anywhere.
	 */
	static class StoringOutbox extends AbstractOutboxService {
		final List<OutboxMessageEventContext> enrolled = new ArrayList<>();

		StoringOutbox() {
			super("OutboxService$InMemory");
		}

		@Override
		protected void enroll(OutboxMessageEventContext context) {
			enrolled.add(context);
		}
	}

	@Test
	void enrollStoresOutboundMessage() {
		StoringOutbox outbox = new StoringOutbox();
		outbox.enroll("messaging/em", "{\"a\":1}");

		OutboxMessageEventContext stored = outbox.enrolled.get(0);
		assertEquals("messaging/em", stored.getEvent());
		assertEquals("{\"a\":1}", stored.getMessage());
		// A timestamp is filled in when none was given, and the context ends up completed.
		assertNotNull(stored.getTimestamp());
		assertTrue(stored.isCompleted());

		// A timestamp set by the caller must reach enroll unchanged.
		Instant sent = Instant.parse("2024-01-02T03:04:05Z");
		OutboxMessageEventContext timed = OutboxMessageEventContext.create("messaging/em");
		timed.setTimestamp(sent);
		outbox.emit(timed);
		assertEquals(sent, outbox.enrolled.get(1).getTimestamp());
	}

	@Test
	void inboundMessagesAreHandledAndOnlyNamedOnEventsAutoCompleted() {
		StoringOutbox outbox = new StoringOutbox();
		List<String> handled = new ArrayList<>();
		// Both the exact-event handler and the * handler run for the inbound message, which gives
		// the two messaging/em entries.
		outbox.on("messaging/em", null, c -> handled.add(c.getEvent()));
		outbox.on("*", null, c -> handled.add(c.getEvent()));

		OutboxMessageEventContext inbound = OutboxMessageEventContext.create("messaging/em");
		inbound.setIsInbound(true);
		outbox.emit(inbound);
		// Inbound messages are handled directly and never enrolled.
		assertTrue(outbox.enrolled.isEmpty());
		assertTrue(inbound.isCompleted());

		EventContext other = EventContext.create("other", null);
		outbox.emit(other);
		// The * handler still sees the other event, but that event is not completed.
		assertFalse(other.isCompleted());
		assertEquals(List.of("messaging/em", "messaging/em", "other"), handled);
	}

}
