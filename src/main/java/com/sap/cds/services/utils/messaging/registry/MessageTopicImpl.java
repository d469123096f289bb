/*
 * Pairs a topic name with a list of service names. The constructor copies the given list and
 * getServices returns a new copy on each call, so later changes on either side never reach the
 * stored list.
 */
package com.sap.cds.services.utils.messaging.registry;

import com.sap.cds.services.messaging.MessageTopic;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MessageTopicImpl implements MessageTopic {

  private String name;
  private List<String> services = new ArrayList<>();

  public MessageTopicImpl(String name, List<String> services) {
    this.name = name;
    this.services.addAll(services);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getServices() {
    return services.stream().collect(Collectors.toList());
  }
}
