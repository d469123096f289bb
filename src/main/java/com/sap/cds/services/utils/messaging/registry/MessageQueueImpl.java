/*
 * Holds one service's message queue: a queue name, the owning service, a message type, a flag for
 * whether a topic namespace was configured, and a topic set that starts empty and only grows
 * through addTopic and addTopics. The topics live in a HashSet, so duplicates collapse only as far
 * as the topics' own equality allows.
 */
package com.sap.cds.services.utils.messaging.registry;

import com.sap.cds.services.messaging.MessageQueue;
import com.sap.cds.services.messaging.MessageTopic;
import com.sap.cds.services.messaging.message.MessageType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class MessageQueueImpl implements MessageQueue {

  private String name;
  private String service;

  private Set<MessageTopic> topics;

  private MessageType messageType;

  private boolean ownNameSpace;

  public MessageQueueImpl(String name, String service, MessageType type, boolean ownNameSpace) {
    this.name = name;
    this.service = service;
    messageType = type;
    topics = new HashSet<>();
    this.ownNameSpace = ownNameSpace;
  }

  public boolean hasOwnNamespace() {
    return ownNameSpace;
  }

  @Override
  public List<MessageTopic> getTopics() {
    // Copies the set into a new list, so callers cannot change the queue's topics through the
    // result; the order follows HashSet iteration and is not defined.
    return topics.stream().collect(Collectors.toList());
  }

  @Override
  public void forEachTopic(Consumer<MessageTopic> action) {
    topics.forEach(action);
  }

  public void addTopics(Set<MessageTopic> newTopics) {
    topics.addAll(newTopics);
  }

  public void addTopic(MessageTopic topic) {
    topics.add(topic);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getService() {
    return service;
  }

  @Override
  public MessageType getType() {
    return messageType;
  }
}
