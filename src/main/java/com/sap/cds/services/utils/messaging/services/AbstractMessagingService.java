/*
 * Turns each messaging send call into an event emitted on this service. A plain send carries the
 * message string and topic in a SendMessageEventContext. A map send is first serialized to JSON
 * through one shared ObjectMapper and then takes the plain path. A CDS send carries the data plus
 * service, entity and event names in a SendCdsMessageEventContext.
 */
package com.sap.cds.services.utils.messaging.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.messaging.SendCdsMessageEventContext;
import com.sap.cds.services.messaging.SendMessageEventContext;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.messaging.MessagingServiceSPI;

import java.util.Map;

/** Abstract implementation of invocations for MessagingService. */
public abstract class AbstractMessagingService extends ServiceDelegator
    implements MessagingServiceSPI {

  private static final ObjectMapper mapper = new ObjectMapper();

  protected AbstractMessagingService(String name) {
    super(name);
  }

  @Override
  public void send(String message, String topic) {
    SendMessageEventContext context = SendMessageEventContext.create();
    context.setMessage(message);
    context.setTopic(topic);
    emit(context);
  }

  @Override
  public void send(Map<String, Object> message, String topic) {
    send(toJson(message), topic);
  }

  @Override
  public void send(
      Map<String, Object> data, String serviceName, String entityName, String eventName) {
    SendCdsMessageEventContext context = SendCdsMessageEventContext.create();
    context.setData(data);
    context.setServiceName(serviceName);
    context.setEntityName(entityName);
    context.setEventName(eventName);
    emit(context);
  }

  /**
   * A serialization failure becomes a server-error ErrorStatusException, so callers see an
   * unchecked error instead of Jackson's checked exception.
   */
  private String toJson(Object object) {
    try {
      return mapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new ErrorStatusException(ErrorStatuses.SERVER_ERROR, e);
    }
  }
}
