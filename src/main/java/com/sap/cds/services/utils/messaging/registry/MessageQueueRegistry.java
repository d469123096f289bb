/*
 * Builds a map from a service's qualified name to its message queue, once, in the constructor,
 * from the CDS model and the configured service properties. Each model service, and then each
 * configured service that is not in the model, goes through checkService. That method settles the
 * queue's namespace and type, decides whether messaging is enabled for the service and for each of
 * its events, and collects the resulting topics. A queue is stored only if it ends up with at
 * least one topic. Afterwards the registry is read through getServiceQueue and forEachQueue.
 */
package com.sap.cds.services.utils.messaging.registry;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.feature.config.pojo.CdsProperties;
import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.feature.platform.PlatformEnvironment;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.messaging.MessageQueue;
import com.sap.cds.services.messaging.MessageTopic;
import com.sap.cds.services.messaging.message.MessageType;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.messaging.MessagingUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueueRegistry {

  private static final Logger logger = LoggerFactory.getLogger(MessageQueueRegistry.class);

  private Map<String, MessageQueueImpl> registry;

  public MessageQueueRegistry(CdsModel model, ServiceCatalog catalog) {
    registry = new HashMap<>();
    // Records every model service so the second pass skips configured services already handled;
    // without it a service that is both modelled and configured would be checked again with a null
    // service and could replace its queue.
    Set<String> modelCheckedServices = new HashSet<>();
    ApplicationProperties appProperties = PlatformEnvironment.INSTANCE.getApplicationProperties();
    model
        .services()
        // process all services from the model
        .forEach(
            service -> {
              modelCheckedServices.add(service.getQualifiedName());
              // services can only be configured via properties
              CdsProperties.Service config = Properties.getCds().getService(service.getQualifiedName());
              checkService(service, config, appProperties);
            });
    // process all services that are configured but not part of the model
    Properties.getCds().getServices().values().stream()
        .filter(config -> !modelCheckedServices.contains(config.getName()))
        .forEach(config -> checkService(null, config, appProperties));
    dump();
  }

  /**
   * The service is null for services that are only configured; config is dereferenced without a
   * check, so it must be present.
   */
  private void checkService(
      CdsService service, CdsProperties.Service config, ApplicationProperties appProperties) {
    String serviceQualifiedName = (service != null) ? service.getQualifiedName() : config.getName();
    String topicNamespace = determineNamespace(config);
    MessageType messagingType = determineMessagingType(service, config);
    String queueName = MessagingUtils.getQueueName(serviceQualifiedName, appProperties);
    // The namespace flag is true exactly when determineNamespace returned a non-empty prefix, that
    // is, when a topic namespace property is set.
    MessageQueueImpl queue =
        new MessageQueueImpl(
            queueName, serviceQualifiedName, messagingType, (!StringUtils.isEmpty(topicNamespace)));
    // check for service messaging enablement - default from annotation - can be overruled by config
    // annotation may not exist for undefined services but they can still be enabled
    boolean serviceMessagingEnabled = isServiceMessagingEnabled(service, config);
    if (serviceMessagingEnabled) {
      // service might not have events - add topics anyway
      queue.addTopics(getServiceTopics(config, topicNamespace));
    }
    // event registration - requires the presence of a service definition
    if (service != null) {
      service
          .events()
          .forEach(
              event -> {
                // Cuts off the service name and the following dot: for service "my.Srv" and event
                // "my.Srv.Changed", substring(7) gives "Changed".
                String serviceName =
                    event.getQualifiedName().substring(service.getQualifiedName().length() + 1);
                // for event based messaging there is no entity name
                CdsProperties.Definition eventConfig = config.getDefinition(serviceName);
                // check for event messaging enablement - default from service and event annotation
                // - can be overruled by config
                if (isEventMessagingEnabled(
                    service, config, event, eventConfig, serviceMessagingEnabled)) {
                  // A null entity name gives event topics without an entity segment.
                  queue.addTopics(
                      getEventTopics(
                          service.getQualifiedName(), config, null, serviceName, topicNamespace));
                }
              });
    }
    // Services that end up with no topics get no entry, so getServiceQueue returns null for them.
    if (!queue.getTopics().isEmpty()) {
      registry.put(serviceQualifiedName, queue);
    }
  }

  // topics configured for the whole service, prefixed with the namespace
  static Set<MessageTopic> getServiceTopics(CdsProperties.Service config, String topicNamespace) {
    // Prepends the namespace to each configured topic as it stands: namespace "ns/" and topic "a"
    // give "ns/a", and with no namespace the prefix is "" and the topic is unchanged. All these
    // topics share the service-level list of messaging services.
    return config
        .getMessaging()
        .getTopics()
        .stream()
        .map(t -> new MessageTopicImpl(topicNamespace + t, config.getMessaging().getServices()))
        .collect(Collectors.toSet());
  }

  // topics configured for an event, or a derived default topic if none are configured
  public static Set<MessageTopic> getEventTopics(
      String serviceName, CdsProperties.Service config, String entityName, String eventName, String topicNamespace) {
    String entity;
    CdsProperties.Definition eventConfig;
    // entityName is expected to start with serviceName plus a dot: for "my.Srv" and "my.Srv.Books"
    // the entity is "Books", and the event config is read under that entity's definition.
    if (!StringUtils.isEmpty(entityName)) {
      entity = entityName.substring(serviceName.length() + 1);
      eventConfig = config.getDefinition(entity).getDefinition(eventName);
    } else {
      entity = "";
      eventConfig = config.getDefinition(eventName);
    }
    List<String> topics = eventConfig.getMessaging().getTopics();
    // With no configured topics, one topic is derived. For namespace "ns/", entity "Books" and
    // event "created" it is "ns/" + normalizeName("Books") + "/" + normalizeName("created").
    // Without a namespace, MessagingUtils.getTopicPattern builds it from the service and event
    // names.
    if (topics.isEmpty()) {
      String topic;
      if (!StringUtils.isEmpty(topicNamespace)) {
        topic = topicNamespace;
        if (!StringUtils.isEmpty(entity)) {
          topic += MessagingUtils.normalizeName(entity) + '/';
        }
        topic += MessagingUtils.normalizeName(eventName);
      } else {
        topic = MessagingUtils.getTopicPattern(serviceName, (String) null, eventName);
      }
      return Collections.singleton(
          new MessageTopicImpl(topic, eventConfig.getMessaging().getServices()));
    }
    // Configured event topics get the namespace prefix, the same way as in getServiceTopics.
    return topics
        .stream()
        .map(t -> new MessageTopicImpl(topicNamespace + t, eventConfig.getMessaging().getServices()))
        .collect(Collectors.toSet());
  }

  /**
   * Checks run in this order. An explicit enabled=false wins. If no topics, type or namespace is
   * configured and enabled is not explicitly true, the model annotations decide, or false for a
   * configured-only service. Otherwise messaging is on, so a config holding only a topic namespace
   * already enables it.
   */
  private boolean isServiceMessagingEnabled(CdsService service, CdsProperties.Service config) {
    if (Boolean.FALSE.equals(config.getMessaging().isEnabled())) {
      return false;
    }
    if (config.getMessaging().getTopics().isEmpty()
        && StringUtils.isEmpty(config.getMessaging().getType())
        && StringUtils.isEmpty(config.getMessaging().getTopicNamespace())
        && !Boolean.TRUE.equals(config.getMessaging().isEnabled())) {
      if (service != null) {
        return hasMessagingAnnotations(service);
      }
      return false;
    }
    return true;
  }

  private boolean isEventMessagingEnabled(
      CdsService service,
      CdsProperties.Service config,
      CdsEvent event,
      CdsProperties.Definition eventConfig,
      boolean serviceMessagingEnabled) {
    // An explicit false disables the event, and configured topics or an explicit true enable it.
    // Otherwise a skip annotation disables it, and if there is none, the event's own messaging
    // annotations or an enabled service turn it on.
    if (Boolean.FALSE.equals(eventConfig.getMessaging().isEnabled())) {
      return false;
    }
    if (eventConfig.getMessaging().getTopics().isEmpty()
        && !Boolean.TRUE.equals(eventConfig.getMessaging().isEnabled())) {
      boolean skip = CdsAnnotations.MESSAGING_SKIP.getOrDefault(event);
      if (skip) {
        return false;
      }
      return hasMessagingAnnotations(event) || serviceMessagingEnabled;
    }
    return true;
  }

  // check for presence of messaging annotations
  private boolean hasMessagingAnnotations(CdsDefinition def) {
    // Any one of these is enough: a true messaging annotation, any messaging type annotation, or a
    // skip annotation explicitly set to false. The defaults make a missing annotation count as
    // absent.
    return CdsAnnotations.MESSAGING.getOrValue(def, false)
            || CdsAnnotations.MESSAGING_TYPE.getOrValue(def, null) != null
            || !CdsAnnotations.MESSAGING_SKIP.getOrValue(def, true);
  }

  // namespace may be configured by property, otherwise it is empty
  public static String determineNamespace(CdsProperties.Service config) {
    // Trims the value and makes sure it ends in a slash: " orders " becomes "orders/", and
    // "orders/" stays as it is. An unset namespace gives "", so callers can prepend the result
    // without null checks.
    if (!StringUtils.isEmpty(config.getMessaging().getTopicNamespace())) {
      String namespace = config.getMessaging().getTopicNamespace().trim();
      if (!namespace.endsWith("/")) {
        namespace += '/';
      }
      return namespace;
    }
    return "";
  }

  public static MessageType determineMessagingType(CdsService service, CdsProperties.Service config) {
    // The type property takes precedence over the service's annotation; if neither yields a type,
    // CDS is used.
    MessageType type = MessageType.getByType(config.getMessaging().getType());
    // type may be configured by property or by annotation
    if (type == null && service != null) {
      type = MessageType.getByType(CdsAnnotations.MESSAGING_TYPE.getOrDefault(service));
    }
    // fall back to CDS message type
    return type == null ? MessageType.CDS : type;
  }

  private void dump() {
    registry.forEach((srv, queue) -> {
      logger.debug("srv: '{}' queue: '{}' type: '{}'", srv, queue.getName(), queue.getType().name());
      queue.getTopics().forEach(t -> logger.debug("  - {}", t));
    });
  }

  /**
   * Returns null for services that have no registered queue.
   */
  public MessageQueue getServiceQueue(String service) {
    return registry.get(service);
  }

  public void forEachQueue(Consumer<MessageQueue> action) {
    registry.values().forEach(action);
  }
}
