/*
 * Tests CdsMessage creation, serialization and parsing into CdsMessageEventContext, plus
 * JsonMessage and StringMessage. roundTrip writes a message with Jackson and parses the string
 * back, so each assertion covers both directions. The tests check how type and source are derived
 * from the service name and configuration, how CloudEvent JSON fields map onto the context, and
 * which malformed inputs raise which error status.
 */
package com.sap.cds.services.utils.messaging.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.services.messaging.message.CdsMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

class CdsMessageTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	private static CdsMessageEventContext roundTrip(CdsMessage message) throws Exception {
		return CdsMessage.parse(mapper.writeValueAsString(message)).toCdsMessageEventContext();
	}

	@Test
	void cdsMessageBecomesEventContext() throws Exception {
		CdsProperties.Service configured = new CdsProperties.Service();
		configured.setSource("/sap/app/orders");
		// Gives service my.Orders a source in the configuration reached through
		// Properties.getCds(); the create call below is expected to use it.
		Properties.getCds().getServices().put("my.Orders", configured);

		CdsMessageEventContext context = roundTrip(CdsMessage.create("my.Orders", "created", Map.of("id", 7)));
		assertEquals("created", context.getEvent());
		// The type joins service and event: "my.Orders" + "." + "created".
		assertEquals("my.Orders.created", context.getType());
		assertEquals("/sap/app/orders", context.getSource());
		assertEquals(Map.of("id", 7), context.getData());
		assertNotNull(context.getId());
		assertNotNull(context.getTime());

		// Sets the application name on the PlatformEnvironment singleton, which the fallback
		// source below uses.
		PlatformEnvironment.INSTANCE.getApplicationProperties().setApplicationName("shop");
		// "other" has no configured source, so the expected source falls back to "/default/" +
		// "shop".
		assertEquals("/default/shop", roundTrip(CdsMessage.create("other", "e", Map.of())).getSource());
	}

	@Test
	void cloudEventIsParsedAndBadOneRejected() {
		CdsMessageEventContext context = CdsMessage.parse("{\"type\":\"deleted\",\"source\":\"/s\",\"id\":\"1\","
				+ "\"time\":\"2024-01-02T03:04:05+01:00\",\"data\":{\"k\":\"v\"},\"extra\":true}").toCdsMessageEventContext();
		assertEquals("deleted", context.getEvent());
		// The +01:00 offset is normalized: 03:04:05+01:00 is 02:04:05Z.
		assertEquals(Instant.parse("2024-01-02T02:04:05Z"), context.getTime());
		assertEquals(Map.of("k", "v"), context.getData());
		// Without a "time" field the context time stays null.
		assertNull(CdsMessage.parse("{\"type\":\"deleted\"}").toCdsMessageEventContext().getTime());

		// The closing brace is missing, so parsing fails with INVALID_CDS_MESSAGE.
		ErrorStatusException e = assertThrows(ErrorStatusException.class, () -> CdsMessage.parse("{\"data\": 1"));
		assertEquals(CdsErrorStatuses.INVALID_CDS_MESSAGE, e.getErrorStatus());
	}

	@Test
	void rawJsonAndStringMessagesBecomeEventContexts() {
		assertEquals(Map.of("a", 1), new JsonMessage("{\"a\":1}", "m1").toJsonMessageEventContext().getData());
		assertEquals("m1", new JsonMessage("{\"a\":1}", "m1").toJsonMessageEventContext().getMessageId());
		// A JSON array is not an object, and the constructor rejects it at once.
		ErrorStatusException e = assertThrows(ErrorStatusException.class, () -> new JsonMessage("[1]", "m2"));
		assertEquals(CdsErrorStatuses.INVALID_JSON_MESSAGE, e.getErrorStatus());

		assertEquals("text", new StringMessage("text", "m3").toStringMessageEventContext().getData());
	}

}
