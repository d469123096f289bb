package com.sap.cds.services.utils;

import static io.opentelemetry.api.common.AttributeKey.booleanKey;
import static io.opentelemetry.api.common.AttributeKey.longKey;
import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static io.opentelemetry.api.trace.SpanKind.INTERNAL;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.INFO;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.util.CqnStatementUtils;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.context.Context;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Utility class to provide convenience methods for creation and updating of OpenTelemetry
 * <code>Spans</code> and <code>Metrics</code>. Spans will be exported only, if a tracer provider and
 * exporter(s) are present. By default this utility will use the tracer of the global OpenTelemetry
 * instance, metrics will work only if appropriate runtime dependency is present on the classpath.
 */
public class OpenTelemetryUtils {

  public static final AttributeKey<String> CDS_TENANT = stringKey("cds.tenant");
  public static final AttributeKey<String> CDS_SERVICE = stringKey("cds.service");
  public static final AttributeKey<String> CDS_EVENT_NAME = stringKey("cds.event_name");
  public static final AttributeKey<String> CDS_ENTITY_NAME = stringKey("cds.entity_name");
  public static final AttributeKey<String> CDS_OUTBOX_TARGET = stringKey("cds.outbox.target");
  public static final AttributeKey<String> CDS_CQN_STATEMENT = stringKey("cds.cqn.statement");
  public static final AttributeKey<String> CDS_CQN_TARGET_ENTITY =
      stringKey("cds.cqn.target_entity");
  public static final AttributeKey<String> CDS_CQN_TO_PROTOCOL = stringKey("cds.cqn.to_protocol");
  public static final AttributeKey<Boolean> CDS_ODATA_IS_BATCH = booleanKey("cds.odata.is_batch");
  public static final AttributeKey<Boolean> CDS_ODATA_IS_CHANGESET =
      booleanKey("cds.odata.is_changeset");
  public static final AttributeKey<Boolean> CDS_OUTBOX_LOCK_TIMEOUT =
      booleanKey("cds.outbox.lockTimeout");
  public static final AttributeKey<Boolean> CDS_OUTBOX_UNKNOWN_TENANT =
      booleanKey("cds.outbox.unknownTenant");

  public static final AttributeKey<Long> HTTP_STATUS_CODE = longKey("http.status_code");
  public static final AttributeKey<String> HTTP_METHOD = stringKey("http.method");
  public static final AttributeKey<String> HTTP_SCHEME = stringKey("http.scheme");
  public static final AttributeKey<String> HTTP_TARGET = stringKey("http.target");

  private static final String CDS_INSTRUMENTATION_SCOPE = "com.sap.cds";

  private static Tracer tracer = GlobalOpenTelemetry.get().getTracer(CDS_INSTRUMENTATION_SCOPE);

  /**
   * Defines the level of well known spans. As multiple levels of spans may be created during
   * dispatches or controller interactions, each level has a separate logger for special
   * configuration.
   */
  @SuppressWarnings("unused")
  public enum CdsSpanType {
    /** related to the creation of a <code>RequestContext</code> */
    REQUEST_CONTEXT(DEBUG, "RequestContext"),
    /** related to the creation of a <code>ChangeSetContext</code> */
    CHANGESET_CONTEXT(DEBUG, "ChangeSetContext"),
    /** related to the be emitted CDS event message */
    EMIT(DEBUG, "Emit"),
    /** related to a complete OData Batch request */
    ODATA_BATCH(INFO, "ODataBatch"),
    /** related to a CQN query executed by an ORM engine */
    CQN(INFO, "CQN"),
    /** related to the Outbox's Message Collector */
    OUTBOX(INFO, "OutboxCollector"),
    /** related to the draft garbage collection */
    DRAFT_GC(INFO, "DraftGarbageCollection");

    private final Level logLevel;
    private final Logger logger;

    CdsSpanType(Level logLevel, String localName) {
      this.logLevel = logLevel;
      this.logger = LoggerFactory.getLogger("com.sap.cds.otel.span." + localName);
    }

    public Logger getLogger() {
      return logger;
    }

    public boolean isEnabledForLogging() {
      return logger.isEnabledForLevel(logLevel);
    }
  }

  private OpenTelemetryUtils() {}

  /**
   * Convenience method to access a <code>Meter</code> of the global OpenTelemetry instance.
   *
   * @param instrumentationName the name of the instrumentation library, not the name of the
   *     instrumented library or application, must not be null.
   * @return a meter instance
   */
  public static Meter getMeter(String instrumentationName) {
    return GlobalOpenTelemetry.get().getMeter(instrumentationName);
  }

  /**
   * Create a new Span with the provided <code>CdsSpanType</code>, the Span will not be created if
   * logging is not enabled for the span type. This can be overwritten by using
   * {@link #createSpan(CdsSpanType, SpanKind, boolean)}.
   *
   * @param type the type of the span to create for naming and logging purposes, must not be null.
   * @return a new Span instance if created, otherwise empty.
   */
  public static Optional<Span> createSpan(CdsSpanType type) {
    return createSpan(type, INTERNAL);
  }

  /**
   * Create a new Span with the provided <code>CdsSpanType</code> and <code>SpanKind</code>. The
   * Span will not be created if logging is not enabled for the span type. This can be overwritten
   * by using {@link #createSpan(CdsSpanType, SpanKind, boolean)}.
   *
   * @param type the type of the span to create for naming and logging purposes, must not be null.
   * @param kind the kind of span to be created, must not be null.
   * @return a new Span instance if created, otherwise empty.
   */
  public static Optional<Span> createSpan(CdsSpanType type, SpanKind kind) {
    return createSpan(type, kind, false);
  }

  /**
   * Create a new Span with the provided <code>CdsSpanType</code> and <code>SpanKind</code>. The
   * Span will not be created depending of the <code>forceCreation</code> option and the logging
   * configuration specific for this span type.
   *
   * @param type the type of span to create for naming and logging purposes, must not be null.
   * @param kind the kind of span to be created, must not be null.
   * @param forceCreation if set force creation of the span regardless of the logging level
   *     configured.
   * @return a new Span instance if created, otherwise empty.
   */
  public static Optional<Span> createSpan(
      CdsSpanType type, SpanKind kind, boolean forceCreation) {
    // spans are only created if forced or if the logging level is enabled
    if (forceCreation || type.isEnabledForLogging()) {
      final SpanBuilder spanBuilder = tracer.spanBuilder(type.toString()).setSpanKind(kind);
      return Optional.of(spanBuilder.startSpan());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Ensures that a valid Context is provided to be used for Span creation. A default Context is
   * invalid and Spans cannot be connected. A valid Context is necessary for Span linking, that's
   * used in multi-threaded environments. By default the Context is only returned if the current
   * Context is not valid. To return the Context even if the current Context is valid the
   * <code>forceContext</code> parameter can be set. An invalid Context is never returned.
   *
   * @param context to be used for Span creation, can be null
   * @param forceContext if set, return the Context even if the current Context is valid
   * @return the context instance to be used for Span creation
   */
  public static Optional<Context> ensureContext(Context context, boolean forceContext) {
    if (!forceContext && isValidContext(Context.current())) {
      // context not required and valid current context present
      return Optional.empty();
    }

    if (!isValidContext(context)) {
      return Optional.empty();
    }
    // return the context for Span creation
    return Optional.of(context);
  }

  @VisibleForTesting
  public static boolean isValidContext(Context ctx) {
    if (ctx == null) {
      return false;
    }
    final Span span = Span.fromContext(ctx);
    return TraceId.isValid(span.getSpanContext().getTraceId())
        && SpanId.isValid(span.getSpanContext().getSpanId());
  }

  /**
   * Updates the provided Span with attributes from the CDS Service. The Span name is compiled from
   * the CDS Service and event name, and the CDS Service, event and entity name are stored as
   * attributes. This method will not do anything if the Span is empty. If the captured Span could
   * not be created the update will not be applied.
   *
   * @param span to update the attributes on
   * @param service name of the CDS event is emitted to
   * @param event name of the CDS event will emitted
   * @param entity qualified name of the entity the CDS event is emitted for
   */
  public static void updateSpan(
      Optional<Span> span, String service, String event, String entity) {
    span.ifPresent(
        s -> {
          s.updateName(service + " (" + event + ")");
          s.setAttribute(OpenTelemetryUtils.CDS_SERVICE, String.valueOf(service));
          s.setAttribute(OpenTelemetryUtils.CDS_EVENT_NAME, String.valueOf(event));
          s.setAttribute(OpenTelemetryUtils.CDS_ENTITY_NAME, String.valueOf(entity));
        });
  }

  /**
   * Updates the provided Span with attributes from the <code>RequestContext</code>. This method
   * will not do anything if the Span is empty. If the captured Span could not be created the
   * update will not be applied.
   *
   * @param span the optional span provided by <code>RequestContext</code> creation.
   * @param requestContextId identifier of the <code>RequestContext</code> used in the Span name.
   * @param context the <code>RequestContext</code> instance with access to user and parameter
   *     information.
   */
  public static void updateSpan(
      Optional<Span> span, String requestContextId, RequestContext context) {
    span.ifPresent(
        s -> {
          s.updateName("RequestContext " + requestContextId);
          s.setAttribute("cds.tenant", String.valueOf(context.getUserInfo().getTenant()));
          s.setAttribute("cds.systemUser", String.valueOf(context.getUserInfo().isSystemUser()));
          s.setAttribute(
              "cds.internalUser", String.valueOf(context.getUserInfo().isInternalUser()));
          s.setAttribute(
              "cds.privilegedUser", String.valueOf(context.getUserInfo().isPrivileged()));
          s.setAttribute("cds.locale", String.valueOf(context.getParameterInfo().getLocale()));
          s.setAttribute(
              "cds.validFrom", String.valueOf(context.getParameterInfo().getValidFrom()));
          s.setAttribute("cds.validTo", String.valueOf(context.getParameterInfo().getValidTo()));
        });
  }

  /**
   * Updates the provided Span with attributes of <code>ChangeSetContext</code>. Update is done only
   * if the Span is created.
   *
   * @param span the optional span provided by <code>ChangeSetContext</code> creation.
   * @param changeSetContext the <code>ChangeSetContext</code> instance with access to change set
   *     data.
   */
  public static void updateSpan(Optional<Span> span, ChangeSetContext changeSetContext) {
    span.ifPresent(s -> s.updateName("ChangeSetContext " + changeSetContext.getId()));
  }

  /**
   * Updates the provided Span with attributes of the CQN execution. Adds CQN query information and
   * the CQN operation name to the Span name.
   *
   * @param span the optional span provided by <code>Statement</code> execution BEFORE trace.
   * @param runtime the <code>CdsRuntime</code> with access to the environment and security data.
   * @param operation the CQN operation name to be performed.
   * @param target the <code>CdsEntity</code> the operation will be applied to.
   * @param query the <code>CqnStatement</code> containing query data.
   * @param protocol the ORM protocols referring to the persistence source.
   */
  public static void updateSpan(
      Optional<Span> span,
      CdsRuntime runtime,
      String operation,
      CdsEntity target,
      CqnStatement query,
      String protocol) {
    span.ifPresent(
        s -> {
          final boolean logValues =
              runtime.getEnvironment().getCdsProperties().getSecurity().isLogPotentiallySensitive();
          if (query != null && CdsSpanType.CQN.getLogger().isDebugEnabled()) {
            final String statement =
                logValues
                    ? query.toJson()
                    : CqnStatementUtils.anonymizeStatement(query).toJson();
            s.setAttribute(CDS_CQN_STATEMENT, statement);
          }
          final StringBuilder name = new StringBuilder();
          name.append("CQN " + operation);

          if (target != null) {
            name.append(" " + target.getName());
            s.setAttribute(CDS_CQN_TARGET_ENTITY, target.getQualifiedName());
          }
          s.setAttribute(CDS_CQN_TO_PROTOCOL, protocol);
          s.updateName(name.toString());
        });
  }

  /**
   * Links the provided Span with the provided enclosing <code>Span</code> in both directions. If
   * the captured Span could not be created {@link #createSpan(CdsSpanType, SpanKind, boolean)} or
   * the enclosing Span is missing or invalid this will not apply the linking.
   *
   * @param span enclosed span to be linked
   * @param linked enclosing span to be linked
   */
  public static void linkSpans(Optional<Span> span, Span linked) {
    if (span.isPresent() && linked != null && linked.getSpanContext().isValid()) {
      Attributes attributes =
          Attributes.builder().put("description", "Enclosed span after restored context").build();
      linked.addLink(span.get().getSpanContext(), attributes);
      attributes =
          Attributes.builder().put("description", "Enclosing span before restored context").build();
      span.get().addLink(linked.getSpanContext(), attributes);
    }
  }

  /**
   * Ends provided Span when called. If Span was not created, the call will be no-op.
   *
   * @param span the Span to end
   */
  @SuppressWarnings("java:S1854")
  public static void endSpan(Optional<Span> span) {
    span.ifPresent(Span::end);
  }

  /**
   * Records exception on a scoped <code>Span</code> instance if present.
   *
   * @param span the optional scoped <code>Span</code> to record exception
   * @param e the exception to link
   */
  public static void recordException(Optional<Span> span, Exception e) {
    span.ifPresent(
        s -> {
          s.recordException(e);
          s.setStatus(StatusCode.ERROR);
        });
  }

  @VisibleForTesting
  public static void setTracerProvider(TracerProvider tracerProvider) {
    if (tracerProvider == null) {
      tracer = GlobalOpenTelemetry.get().getTracer(CDS_INSTRUMENTATION_SCOPE);
    } else {
      tracer =
          tracerProvider
              .tracerBuilder(CDS_INSTRUMENTATION_SCOPE)
              .setInstrumentationVersion("1.0.0")
              .build();
    }
  }
}
