/*
 * Tests CloudEventUtils. toCloudEvent wraps a JSON message in CloudEvents fields and derives the
 * source from the namespace. toCloudEventMessageContext reads such JSON back into a context under
 * a new event name. Non-JSON text is passed through unchanged but rejected as a CloudEvent.
 */
package com.sap.cds.services.utils.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.messaging.CloudEventMessageEventContext;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

class CloudEventUtilsTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cloudEvent(String message, String namespace) throws Exception {
		return mapper.readValue(CloudEventUtils.toCloudEvent(message, "sap.type", namespace), Map.class);
	}

	@Test
	void messageBecomesCloudEventAndBackIntoContext() throws Exception {
		// The namespace sap/app/ce/ gives source /sap/app. The given id is kept. specversion,
		// datacontenttype and time are filled in.
		Map<String, Object> event = cloudEvent("{\"data\":{\"a\":1},\"id\":\"my-id\"}", "sap/app/ce/");
		assertEquals("my-id", event.get("id"));
		assertEquals("1.0", event.get("specversion"));
		assertEquals("application/json", event.get("datacontenttype"));
		assertEquals("sap.type", event.get("type"));
		assertEquals("/sap/app", event.get("source"));
		assertEquals(Map.of("a", 1), event.get("data"));
		assertNotNull(Instant.parse((String) event.get("time")));

		TopicMessageEventContext received = TopicMessageEventContext.create("topic");
		received.setData(mapper.writeValueAsString(event));
		// Reading back sets the new event name and turns time into an Instant; source and data
		// come through unchanged.
		CloudEventMessageEventContext context = CloudEventUtils.toCloudEventMessageContext(received, "changed");
		assertEquals("changed", context.getEvent());
		assertEquals(Instant.parse((String) event.get("time")), context.get("time"));
		assertEquals("/sap/app", context.get("source"));
		assertEquals(Map.of("a", 1), context.get("data"));
	}

	@Test
	void sourceFromTwoOrThreeLevelNamespaceElseDefault() throws Exception {
		// Surrounding spaces are ignored. A three-level namespace before -/ce gives /a/b/c, and a
		// two-level one before - gives /a/b.
		assertEquals("/a/b/c", cloudEvent("{}", " /a/b/c/-/ce/ ").get("source"));
		assertEquals("/a/b", cloudEvent("{}", "a/b/-").get("source"));
		// A source already in the message wins over the namespace.
		assertEquals("/given", cloudEvent("{\"source\":\"/given\"}", "a/b").get("source"));
		// One or four levels, or no namespace, give a default source: /default/sap.cap/ followed
		// by digits.
		for (String namespace : new String[] { "a", "a/b/c/d", null }) {
			assertTrue(((String) cloudEvent("{}", namespace).get("source")).matches("/default/sap\\.cap/\\d+"), namespace);
		}
	}

	@Test
	void nonJsonIsPassedThroughButNotAcceptedAsCloudEvent() {
		// Text that is not JSON comes back unchanged instead of failing.
		assertEquals("plain text", CloudEventUtils.toCloudEvent("plain text", "t", "a/b"));

		TopicMessageEventContext received = TopicMessageEventContext.create("topic");
		received.setData("plain text");
		ErrorStatusException e = assertThrows(ErrorStatusException.class,
				() -> CloudEventUtils.toCloudEventMessageContext(received, "changed"));
		// The same text received as a message is rejected with INVALID_CLOUDEVENTS_MESSAGE.
		assertEquals(CdsErrorStatuses.INVALID_CLOUDEVENTS_MESSAGE, e.getErrorStatus());
	}

}
