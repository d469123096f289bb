/*
 * Base for broker-specific messaging services. Outgoing events either go into an outbox or run
 * through this service's handlers, and incoming topics are collected into a queue that a broker
 * listener reads. Each event named in on(...) becomes a subscribed topic, so handlers should be
 * registered before init(). init() creates the queue, subscribes its topics and attaches a
 * MessagingBrokerQueueListener. When an event is emitted, cloudEventsFormatter may wrap the
 * payload, then sendMessageEvent passes it to the subclass's emitTopicMessage under the
 * publish-prefixed topic.
 */
package com.sap.cds.services.utils.messaging.service;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.Before;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.messaging.MessagingService;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.messaging.CloudEventUtils;
import com.sap.cds.services.utils.messaging.MessagingOutboxUtils;
import com.sap.cds.services.utils.outbox.OutboxUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessagingService extends ServiceDelegator implements MessagingService {

	private static final Logger logger = LoggerFactory.getLogger(AbstractMessagingService.class);

	protected static final String FORMAT_CLOUDEVENTS = "cloudevents";

	protected final CdsProperties.Messaging.MessagingServiceConfig serviceConfig;
	protected final CdsRuntime runtime;
	protected final MessageQueue queue;

	protected AbstractMessagingService(CdsProperties.Messaging.MessagingServiceConfig serviceConfig, CdsRuntime runtime) {
		super(serviceConfig.getName());
		this.serviceConfig = serviceConfig;
		this.runtime = runtime;
		// getTopicMatcher() is called here, inside the constructor, so an override must not rely
		// on fields that a subclass constructor assigns, because they are still unset at this
		// point.
		this.queue = MessageQueue.create(serviceConfig, getTopicMatcher(), runtime.getEnvironment().getApplicationInfo());
	}

	public void init() {
		createOrUpdateQueuesAndSubscriptions();
	}

	public void stop() {
		// do nothing
	}

	/**
	 * Returns true once the queue was created from a non-empty topic set, even if single
	 * subscriptions or the listener failed, since those failures are only logged. A failure while
	 * creating the queue falls to the outer catch and returns false.
	 */
	protected boolean createOrUpdateQueuesAndSubscriptions() {
		logger.info("Initializing subscriptions of messaging service '{}'", getName());
		final String queueName = toFullyQualifiedQueueName(queue);
		try {
			if (runtime.getEnvironment().getCdsProperties().getMessaging().isResetQueues()) {
				// reset the queue if configured
				try {
					createQueue(queueName, queue.getProperties());
					removeQueue(queueName);
					logger.warn("Reset the queue '{}' of service '{}'", queueName, getName());
				} catch (IOException e) {
					logger.warn("Failed to reset queue '{}' of service '{}'", queueName, getName());
				}
			}
			// With no topics, no queue is created and no listener is registered. Topics added by
			// on(...) after this call are only subscribed if this method runs again.
			if (!queue.getTopics().isEmpty()) {
				createQueue(queueName, queue.getProperties());
				logger.info("Created queue '{}' for service '{}'", queueName, getName());
				for (MessageTopic topic : queue.getTopics()) {
					final String topicName = topic.getBrokerName();
					try {
						createQueueSubscription(queueName, topicName);
						logger.info("Subscribed topic '{}' on queue '{}' for service '{}'", topicName, queueName, getName());
					} catch (IOException e) {
						logger.error("Failed to subscribe topic '{}' on queue '{}' for service '{}'", topicName, queueName, getName(), e);
					}
				}

				try {
					registerQueueListener(queueName, new MessagingBrokerQueueListener(this, queueName, queue, runtime));
				}
				catch (IllegalArgumentException | IOException e) {
					logger.error("Failed to register the listener to the queue '{}' for service '{}'", queueName, getName(), e);
				}
				return true;
			} else {
				logger.warn("There are no queue subscriptions available for the service '{}'", getName());
				return false;
			}
		} catch (Exception e) {
			logger.error("Failed to create queue '{}' for service '{}'", queueName, getName(), e);
			return false;
		} finally {
			logger.debug("Finished initializing subscriptions of service '{}'", getName());
		}
	}

	@Override
	public void emit(EventContext context) {
		boolean persistentOutboxAllowed = serviceConfig.getOutbox().getPersistent().isEnabled();
		OutboxService outbox;
		// The outbox is used only when shouldBeOutboxed holds and chooseOutboxService returns one.
		// The persistent flag tells it whether a persistent outbox may be chosen. Otherwise the
		// event runs through this service's handlers at once.
		if (shouldBeOutboxed(context) && (outbox = OutboxUtils.chooseOutboxService(runtime, persistentOutboxAllowed)) != null) {

			String message = MessagingOutboxUtils.toOutboxMessage(context);

			// Outbox entries are keyed by "messaging/" plus the service name, e.g.
			// "messaging/orders" for a service named orders.
			outbox.enroll("messaging/" + getName(), message);
		} else {
			super.emit(context);
		}
	}

	private boolean shouldBeOutboxed(EventContext context) {
		// Inbound messages and contexts that already hold an IS_OUTBOXED value go straight to the
		// handlers instead of being enrolled again.
		return this.serviceConfig.getOutbox().isEnabled() &&
				context.get("IS_OUTBOXED") == null &&
				!Boolean.TRUE.equals(context.as(TopicMessageEventContext.class).getIsInbound());
	}

	protected boolean isCloudEventsFormat() {
		// The check trims and ignores case, so a format of " CloudEvents " also selects it. A null
		// format keeps payloads unwrapped.
		return serviceConfig.getFormat() != null && serviceConfig.getFormat().trim().equalsIgnoreCase(FORMAT_CLOUDEVENTS);
	}

	public void emit(String topic, String message) {
		TopicMessageEventContext context = TopicMessageEventContext.create(topic);
		context.setData(message);
		emit(context);
	}

	public void emit(String topic, Map<String, Object> message) {
		// The map is serialized to JSON and sent through the string overload, so both overloads
		// take the same outbox decision.
		emit(topic, CloudEventUtils.toJson(message));
	}

	@On
	@HandlerOrder(OrderConstants.On.AUTO_COMPLETE)
	private void autoComplete(EventContext context) {
		// Completes any event that the queue has a topic for, so such an event does not end
		// uncompleted when no other On handler completed it.
		if (queue.hasEvent(context.getEvent())) {
			context.setCompleted();
		}
	}

	@Before
	@HandlerOrder(11000)
	protected void cloudEventsFormatter(final TopicMessageEventContext context) {
		// Only outgoing messages are wrapped. Inbound messages are left as received.
		if (!Boolean.TRUE.equals(context.getIsInbound()) && isCloudEventsFormat()) {
			context.setData(CloudEventUtils.toCloudEvent(context.getData(), context.getEvent(), serviceConfig.getPublishPrefix()));
		}
	}

	@On
	@HandlerOrder(OrderConstants.On.PRIORITY)
	protected void sendMessageEvent(final TopicMessageEventContext context) {
		if (!Boolean.TRUE.equals(context.getIsInbound())) {
			final AbstractMessagingService service = (AbstractMessagingService) context.getService();
			// Outgoing topics use the publish prefix, while checkEvents uses the subscribe prefix,
			// so one event name can map to a different broker topic in each direction.
			final String topic = toFullyQualifiedTopicName(context.getEvent(), false);
			logger.debug("The service event '{}' is going to be emitted on service '{}' to topic '{}'", context.getEvent(), getName(),
					topic);
			service.emitTopicMessage(topic, context.getData());
			context.setCompleted();
		}
	}

	@Override
	public void on(final String[] events, final String[] entities, final int order, final Handler handler) {
		// The handler is registered first. Topic bookkeeping then skips empty names and "*", since
		// neither names a concrete topic.
		super.on(events, entities, order, handler);
		checkEvents(events);
	}

	private void checkEvents(final String[] events) {
		Arrays.stream(events)
				.filter(event -> !StringUtils.isEmpty(event) && !event.equals("*"))
				.forEach(event -> {
					String topic = toFullyQualifiedTopicName(event, true);
					queue.addTopic(new MessageTopic(event, topic));
				});
	}

	protected abstract void removeQueue(String queueName) throws IOException;

	protected abstract void createQueue(String queueName, Map<String, String> properties) throws IOException;

	protected abstract void createQueueSubscription(String queueName, String topicName) throws IOException;

	protected abstract void registerQueueListener(String queueName, MessagingBrokerQueueListener messagingQueueListener) throws IOException;

	protected abstract void emitTopicMessage(final String topicName, final String message);

	protected String toFullyQualifiedQueueName(final MessageQueue queue) {
		return queue.getName();
	}

	/**
	 * For example, subscribe prefix "in/" with event "Created" and inbound true gives
	 * "in/Created". No separator is added, and a null prefix returns the event unchanged.
	 */
	protected String toFullyQualifiedTopicName(String event, boolean inbound) {
		if (inbound) {
			if (serviceConfig.getSubscribePrefix() != null) {
				return serviceConfig.getSubscribePrefix() + event;
			}
		} else {
			if (serviceConfig.getPublishPrefix() != null) {
				return serviceConfig.getPublishPrefix() + event;
			}
		}

		// Default: Unmodified event name
		return event;
	}

	/**
	 * By default an incoming broker topic matches only a topic whose broker name is exactly equal.
	 * Subclasses may override this for looser matching.
	 */
	protected BiPredicate<MessageTopic, String> getTopicMatcher() {
		return (internalTopic, brokerTopic) ->
				Objects.equals(internalTopic.getBrokerName(), brokerTopic);
	}
}
