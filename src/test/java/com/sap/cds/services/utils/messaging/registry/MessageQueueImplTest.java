/*
 * Checks that MessageQueueImpl keeps each topic once, whether added singly or within a set. It
 * also expects that clearing the collection returned by getTopics leaves the queue's topics
 * intact, and that a MessageTopicImpl does not see later changes to the service list passed in.
 */
package com.sap.cds.services.utils.messaging.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.messaging.MessageTopic;
import com.sap.cds.services.messaging.message.MessageType;

class MessageQueueImplTest {

	@Test
	void queueCollectsEachTopicOnce() {
		List<String> services = new ArrayList<>(List.of("Svc"));
		MessageTopic topic = new MessageTopicImpl("ns/changed", services);
		// The topic was built before this add; the final assertion expects it to still list only
		// "Svc".
		services.add("Other");
		MessageQueueImpl queue = new MessageQueueImpl("q", "Svc", MessageType.CDS, true);
		queue.addTopic(topic);
		queue.addTopics(Set.of(topic, new MessageTopicImpl("ns/deleted", List.of())));
		// forEachTopic still yields both topics afterwards, so getTopics does not hand out the
		// queue's own set.
		queue.getTopics().clear();

		List<String> names = new ArrayList<>();
		queue.forEachTopic(t -> names.add(t.getName()));
		assertEquals(Set.of("ns/changed", "ns/deleted"), Set.copyOf(names));
		// The topic added twice counts once: two distinct names, two callbacks.
		assertEquals(2, names.size());
		assertEquals(List.of("Svc"), topic.getServices());
	}

}
