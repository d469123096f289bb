/*
 * Checks how a correlation id is read from request headers, with a UUID generated as fallback. It
 * also checks which values putInMDC stores, and that an id already in the MDC wins over the
 * headers.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.CorrelationIdUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.sap.cds.services.request.ParameterInfo;

class CorrelationIdUtilsTest {

	@AfterEach
	void clear() {
		MDC.clear();
	}

	@Test
	void readsHeadersThenGenerates() {
		// With both spellings present, "x-correlationid" wins. The second case shows that a "-"
		// value is skipped and the next header is used.
		assertEquals("a", getOrGenerateCorrelationId(ParameterInfo.create(Map.of("x-correlationid", "a", "X-Correlation-Id", "b"))));
		assertEquals("b", getOrGenerateCorrelationId(ParameterInfo.create(Map.of("X-CorrelationID", "-", "x-correlation-id", "b"))));
		// An empty header counts as absent. The generated id must parse as a UUID, or fromString
		// throws and the test fails.
		UUID.fromString(getOrGenerateCorrelationId(ParameterInfo.create(Map.of("X-CorrelationID", ""))));
		assertNull(getCorrelationId(ParameterInfo.create(Map.of())));
		assertNull(getCorrelationId(null));
	}

	@Test
	void mdcEntryWinsAndUnknownIsNotStored() {
		// Both "-" and "" are rejected, so the MDC stays empty.
		putInMDC("-");
		putInMDC("");
		assertFalse(mdcHasEntry());
		putInMDC("m");
		assertTrue(mdcHasEntry());
		assertEquals("m", MDC.get(CORRELATION_ID_FIELD));
		// The MDC value "m" wins over the header value "a".
		assertEquals("m", getOrGenerateCorrelationId(ParameterInfo.create(Map.of("X-CorrelationID", "a"))));
		clearMDC();
		assertNull(getFromMDC());
	}
}
