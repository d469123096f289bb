/*
 * Runs OpenTelemetryUtils against the in-memory SDK of OpenTelemetryExtension and reads finished
 * spans back from it. It covers CQN span names and attributes, masking of statement values, span
 * types created only when forced, links in both directions, exception recording and ensureContext.
 * The tracer provider and the CQN logger level are set once before all tests and reset after them.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.OpenTelemetryUtils.*;
import static io.opentelemetry.api.trace.SpanKind.INTERNAL;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.testing.junit5.OpenTelemetryExtension;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OpenTelemetryUtilsTest {

	@RegisterExtension
	static final OpenTelemetryExtension otel = OpenTelemetryExtension.create();
	/**
	 * This logger's level is raised to FINE before all tests and set back to null afterwards, so
	 * it inherits its parent's level again.
	 */
	static final Logger CQN_LOG = Logger.getLogger("com.sap.cds.otel.span.CQN");

	final CdsProperties properties = new CdsProperties();
	/**
	 * The runtime shares properties with the test, so a later setter such as
	 * setLogPotentiallySensitive takes effect without building a new runtime. model.json supplies
	 * the S.Books entity.
	 */
	final CdsRuntime runtime = new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("a", "1"), List.of()),
			new ServiceCatalog(), CdsModelReader.read(getClass().getResourceAsStream("/cds/model.json")));

	@BeforeAll
	static void tracer() {
		// The tests read spans from index 0, so they rely on the extension clearing finished spans
		// before each test.
		setTracerProvider(otel.getOpenTelemetry().getTracerProvider());
		CQN_LOG.setLevel(Level.FINE);
	}

	@AfterAll
	static void reset() {
		setTracerProvider(null);
		CQN_LOG.setLevel(null);
	}

	@Test
	void cqnSpanHidesValuesUnlessSensitiveLoggingIsOn() {
		var select = Select.from("S.Books").where(CQL.get("title").eq("secret"));
		var span = createSpan(CdsSpanType.CQN);
		// With an entity given, the span name ends in the simple name "Books" and the target
		// attribute holds the qualified name. Sensitive logging is still off, so "secret" appears
		// as "***" in the statement.
		updateSpan(span, runtime, "READ", runtime.getCdsModel().getEntity("S.Books"), select, "hana");
		endSpan(span);
		properties.getSecurity().setLogPotentiallySensitive(true);
		span = createSpan(CdsSpanType.CQN, SpanKind.CLIENT);
		// A null entity stops the name after the event and leaves out the target attribute.
		// Sensitive logging is now on, so the statement is recorded unmasked.
		updateSpan(span, runtime, "READ", null, select, "hana");
		endSpan(span);
		SpanData hidden = otel.getSpans().get(0), shown = otel.getSpans().get(1);
		assertEquals("CQN READ Books", hidden.getName());
		assertEquals("S.Books", hidden.getAttributes().get(CDS_CQN_TARGET_ENTITY));
		assertEquals("hana", hidden.getAttributes().get(CDS_CQN_TO_PROTOCOL));
		assertEquals(select.toJson().replace("secret", "***"), hidden.getAttributes().get(CDS_CQN_STATEMENT));
		assertEquals("CQN READ", shown.getName());
		assertEquals(SpanKind.CLIENT, shown.getKind());
		assertNull(shown.getAttributes().get(CDS_CQN_TARGET_ENTITY));
		assertEquals(select.toJson(), shown.getAttributes().get(CDS_CQN_STATEMENT));
	}

	@Test
	void debugSpansOnlyWhenForcedAndNamed() {
		// Without the force flag no REQUEST_CONTEXT span is created, and an empty Optional comes
		// back.
		assertTrue(createSpan(CdsSpanType.REQUEST_CONTEXT).isEmpty());
		var request = createSpan(CdsSpanType.REQUEST_CONTEXT, INTERNAL, true);
		// updateSpan takes tenant and system-user flag from the context's user. The lambda returns
		// null to match the Function form of run.
		runtime.requestContext().user(new UserInfo().setTenant("t1").setSystemUser(true)).run(ctx -> {
			updateSpan(request, "r1", ctx);
			return null;
		});
		var changeSet = createSpan(CdsSpanType.CHANGESET_CONTEXT, INTERNAL, true);
		// The supplied number is appended to the name, giving "ChangeSetContext 7".
		updateSpan(changeSet, () -> 7);
		var emit = createSpan(CdsSpanType.EMIT, INTERNAL, true);
		updateSpan(emit, "S", "READ", "S.Books");
		List.of(request, changeSet, emit).forEach(OpenTelemetryUtils::endSpan);
		List<SpanData> spans = otel.getSpans();
		// Spans appear in the order they ended.
		assertEquals(List.of("RequestContext r1", "ChangeSetContext 7", "S (READ)"), spans.stream().map(SpanData::getName).toList());
		assertEquals("t1", spans.get(0).getAttributes().get(AttributeKey.stringKey("cds.tenant")));
		assertEquals("true", spans.get(0).getAttributes().get(AttributeKey.stringKey("cds.systemUser")));
		assertEquals("S.Books", spans.get(2).getAttributes().get(CDS_ENTITY_NAME));
		assertEquals("READ", spans.get(2).getAttributes().get(CDS_EVENT_NAME));
	}

	@Test
	void linksBothWaysAndRecordsErrors() {
		var outer = createSpan(CdsSpanType.CQN);
		var inner = createSpan(CdsSpanType.CQN);
		// One call links both spans, each to the other. Linking to the invalid span adds nothing,
		// so each span holds exactly one link.
		linkSpans(inner, outer.get());
		linkSpans(inner, Span.getInvalid());
		// Records an "exception" event and sets the status to ERROR.
		recordException(inner, new IllegalStateException("x"));
		endSpan(inner);
		endSpan(outer);
		// inner ended first, so it sits at index 0.
		SpanData in = otel.getSpans().get(0), out = otel.getSpans().get(1);
		assertEquals(List.of(out.getSpanContext()), in.getLinks().stream().map(l -> l.getSpanContext()).toList());
		assertEquals(List.of(in.getSpanContext()), out.getLinks().stream().map(l -> l.getSpanContext()).toList());
		assertEquals(StatusCode.ERROR, in.getStatus().getStatusCode());
		assertEquals("exception", in.getEvents().get(0).getName());
	}

	@Test
	void contextOnlyWhenValidAndNeeded() {
		Span span = createSpan(CdsSpanType.CQN).get();
		Context ctx = Context.root().with(span);
		// With no span current, a context holding a valid span is returned for false. A root
		// context or null gives empty for true.
		assertEquals(Optional.of(ctx), ensureContext(ctx, false));
		assertTrue(ensureContext(Context.root(), true).isEmpty());
		assertTrue(ensureContext(null, true).isEmpty());
		try (var scope = span.makeCurrent()) {
			// Once the span is current the results flip: false gives empty, and true returns ctx.
			assertTrue(ensureContext(ctx, false).isEmpty());
			assertEquals(Optional.of(ctx), ensureContext(ctx, true));
		}
		span.end();
	}
}
