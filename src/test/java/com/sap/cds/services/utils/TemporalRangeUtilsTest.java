/*
 * Checks getTemporalRanges, which turns valid-from, valid-to and valid-at strings into a [from,
 * to] Instant pair. It covers the defaults for missing bounds and the ErrorStatusException for
 * unparsable input.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.TemporalRangeUtils.getTemporalRanges;
import static java.time.Instant.parse;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class TemporalRangeUtilsTest {

	private static void range(String from, String to, Instant[] range) {
		assertArrayEquals(new Instant[] { parse(from), parse(to) }, range);
	}

	@Test
	void fromAndToInEachFormat() {
		// 10:00+02:00 becomes 08:00Z. A date-only upper bound stretches to the last microsecond of
		// that day. valid-at is ignored once from is given.
		range("2020-01-01T08:00:00Z", "2020-02-01T23:59:59.999999Z",
				getTemporalRanges("2020-01-01T10:00:00+02:00", "2020-02-01", "1999-01-01"));
		// A date with an offset starts at that offset's midnight: 2020-01-01+02:00 gives
		// 2019-12-31T22:00Z. A space separator is accepted, and .1234567 is cut to .123456.
		range("2019-12-31T22:00:00Z", "2020-03-01T10:00:00.123456Z",
				getTemporalRanges("2020-01-01+02:00", "2020-03-01 10:00:00.1234567", null));
		// A missing bound defaults to the end of year 9999 or the start of year 0001. An empty
		// string counts as missing.
		range("2020-01-01T00:00:00Z", "9999-12-31T23:59:59.999999Z", getTemporalRanges("2020-01-01", null, null));
		range("0001-01-01T00:00:00Z", "2020-01-01T23:59:59.999999Z", getTemporalRanges("", "2020-01-01", null));
	}

	@Test
	void validAtGivesOneMillisecond() {
		// valid-at alone gives [at, at + 1 ms]. With all three null, the pair starts at the
		// current time.
		range("2020-01-01T00:00:00Z", "2020-01-01T00:00:00.001Z", getTemporalRanges(null, null, "2020-01-01"));
		Instant before = Instant.now().minusMillis(1);
		Instant[] now = getTemporalRanges(null, null, null);
		// before lies 1 ms back, so this only proves now[0] was taken no earlier than just before
		// the call.
		assertFalse(now[0].isBefore(before));
		assertEquals(Duration.ofMillis(1), Duration.between(now[0], now[1]));
	}

	@Test
	void invalidDateIsRejected() {
		// Month 13 fails with INVALID_DATE_VALUE. The message names the valid-to parameter, and
		// the cause is the parse exception.
		ErrorStatusException e = assertThrows(ErrorStatusException.class,
				() -> getTemporalRanges("2020-01-01", "2020-13-01", null));
		assertEquals(CdsErrorStatuses.INVALID_DATE_VALUE, e.getErrorStatus());
		assertTrue(e.getMessage().contains(QueryParameters.VALID_TO));
		assertInstanceOf(DateTimeParseException.class, e.getCause());
		assertThrows(ErrorStatusException.class, () -> getTemporalRanges(null, null, "yesterday"));
	}
}
