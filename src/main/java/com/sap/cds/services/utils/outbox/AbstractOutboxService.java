package com.sap.cds.services.utils.outbox;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.handler.Handler;
import com.sap.cds.services.handler.annotations.HandlerOrder;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.outbox.OutboxMessageEventContext;
import com.sap.cds.services.outbox.OutboxService;
import com.sap.cds.services.utils.OrderConstants;
import com.sap.cds.services.utils.StringUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractOutboxService extends ServiceDelegator implements OutboxService {

  private final Set<String> eventsWithOnHandler = ConcurrentHashMap.newKeySet();

  public AbstractOutboxService(String name) {
    super(name);
  }

  /**
   * Enroll a message, inserting it into the outbox. When this method returns successfully the
   * message is considered successfully delegated, thus it is marked via {@link
   * OutboxMessageEventContext#setCompleted()}.
   *
   * @param context an {@link OutboxMessageEventContext} containing the message
   */
  protected abstract void enroll(OutboxMessageEventContext context);

  public void enroll(String targetEvent, String message) {
    OutboxMessageEventContext context = OutboxMessageEventContext.create(targetEvent);
    context.setMessage(message);
    emit(context);
  }

  @On
  @HandlerOrder(OrderConstants.On.PRIORITY) // catch emitted events first
  private void handleOutboxEvent(OutboxMessageEventContext context) {
    if (Boolean.FALSE.equals(context.getIsInbound())) { // only for outbound events
      // set event timestamp, if not set via client
      if (context.getTimestamp() == null) {
        context.setTimestamp(Instant.now());
      }
      enroll(context);
      context.setCompleted();
    }
  }

  @On
  @HandlerOrder(OrderConstants.On.AUTO_COMPLETE)
  private void autoComplete(EventContext context) {
    if (eventsWithOnHandler.contains(context.getEvent())) {
      context.setCompleted();
    }
  }

  /**
   * Aggregates all on-events and sets them as completing
   *
   * @param events The events for which the handler will be invoked
   * @param entities The entities for which the handler will be invoked
   * @param order The order value of the handler
   * @param handler The handler
   */
  @Override
  public void on(String[] events, String[] entities, int order, Handler handler) {
    super.on(events, entities, order, handler);
    Arrays.stream(events)
        .filter(event -> !StringUtils.isEmpty(event) && !event.equals("*"))
        .forEach(eventsWithOnHandler::add);
  }
}
