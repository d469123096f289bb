package com.sap.cds.services.utils.messaging.service;

import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsProperties.Messaging.MessagingServiceConfig;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.messaging.MessagingUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

/**
 * The queue of a messaging service with the topics it is subscribed to.
 */
public class MessageQueue {

	private final String name;
	private final Map<String, String> properties;
	private final BiPredicate<MessageTopic, String> topicMatcher;
	private final Set<MessageTopic> topics = new CopyOnWriteArraySet<>();

	private MessageQueue(String name, Map<String, String> properties, BiPredicate<MessageTopic, String> topicMatcher) {
		this.name = name;
		this.properties = properties;
		this.topicMatcher = topicMatcher;
	}

	/**
	 * Creates the queue of a messaging service. Its name is the configured one, or else computed from the
	 * application and the service name.
	 *
	 * @param config       the messaging service configuration
	 * @param topicMatcher tells whether a topic of the queue matches a topic of a received message
	 * @param appInfo      the application info
	 * @return the queue
	 */
	public static MessageQueue create(MessagingServiceConfig config, BiPredicate<MessageTopic, String> topicMatcher,
			ApplicationInfo appInfo) {
		String name = config.getQueue().getName();
		if (StringUtils.isEmpty(name)) {
			name = MessagingUtils.getQueueName(config.getName(), appInfo);
		}
		return new MessageQueue(name, config.getQueue().getProperties(), topicMatcher);
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Set<MessageTopic> getTopics() {
		return topics;
	}

	public void addTopic(MessageTopic topic) {
		topics.add(topic);
	}

	public boolean hasEvent(String event) {
		return topics.stream().anyMatch(t -> t.getEvent().equals(event));
	}

	/**
	 * @param brokerTopic the topic of a received message
	 * @return the topics of this queue that match it
	 */
	public Stream<MessageTopic> getMatchingTopics(String brokerTopic) {
		return topics.stream().filter(t -> topicMatcher.test(t, brokerTopic));
	}

}
