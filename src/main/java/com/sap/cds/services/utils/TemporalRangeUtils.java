package com.sap.cds.services.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;

public class TemporalRangeUtils {
	public static final Instant MIN_VALID_FROM = Instant.parse("0001-01-01T00:00:00Z");
	public static final Instant MAX_VALID_TO = Instant.parse("9999-12-31T23:59:59.999999999Z");

	/**
	 * Converts a validAtQueryParam to a temporal range of 1 ms for time traveling.
	 * @param validAtQueryParam The query parameter.
	 * @return an array of length 2 containing temporal lower and upper bounds.
	 */
	public static Instant[] getTemporalRanges(Instant validAtQueryParam) {
		Instant commitedAt = validAtQueryParam;
		if (commitedAt == null) {
			commitedAt = Instant.now();
		}
		return truncatedRange(new Instant[] {
				commitedAt,
				commitedAt.plusMillis(1)
		});
	}
	
	/**
	 * Converts from/to temporal query parameters to a temporal range.
	 * @param validFromQueryParam sap-valid-from query parameter in ISO8601 format
	 * @param validToQueryParam sap-valid-to query parameter in ISO8601 format
	 * @param validAtQueryParam sap-valid-at query parameter in ISO8601 format
	 * @return an array of length 2 containing temporal lower and upper bounds. If from/to are absent then defaults to a range of 1 ms for time traveling based on the validAt query parameter.
	 */
	public static Instant[] getTemporalRanges(String validFromQueryParam, String validToQueryParam, String validAtQueryParam) {
		Instant validFromRequestParam = parseDate(validFromQueryParam, QueryParameters.VALID_FROM);
		Instant validToRequestParam = parseDate(validToQueryParam, QueryParameters.VALID_TO);
		
		// fallback to validAt query parameter for time traveling
		if (validFromRequestParam == null && validToRequestParam == null) {
			Instant validAtRequestParam = parseDate(validAtQueryParam, QueryParameters.VALID_AT);
			return getTemporalRanges(validAtRequestParam);
		}

		if (validFromRequestParam == null) {
			validFromRequestParam = MIN_VALID_FROM;
		}
		if (validToRequestParam == null) {
			validToRequestParam = MAX_VALID_TO;
		}
		
		return truncatedRange(new Instant[] {
				validFromRequestParam,
				validToRequestParam
		});
	}
	
	
	// parses a query parameter as date time with offset, as date or as timestamp
	// dates and timestamps without offset are interpreted in UTC
	// e.g. 2017-01-01 vs. 2017-01-31T23:59:59-04:00
	private static Instant parseDate(String dateQueryParam, String hint) {
		if (!StringUtils.isEmpty(dateQueryParam)) {
			try {
				TemporalAccessor t1 = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(dateQueryParam);
				return Instant.from(t1);
			} catch (DateTimeParseException e1) {
				// try date format
				try {
					TemporalAccessor t2 = DateTimeFormatter.ISO_DATE.parse(dateQueryParam);
					ZoneOffset zoneOffset = getZoneOffset(t2);
					LocalTime localTime = getLocalTime(hint);
					LocalDateTime dt = LocalDate.from(t2).atTime(localTime);
					return dt.toInstant(zoneOffset);
				} catch (DateTimeParseException e2) {
					// try JDBC timestamp format
					try {
						return Timestamp.valueOf(dateQueryParam).toLocalDateTime().toInstant(ZoneOffset.UTC);
					} catch (IllegalArgumentException e3) {
						throw new ErrorStatusException(CdsErrorStatuses.INVALID_DATE_VALUE, hint, e1);
					}
				}
			}
		}
		return null;
	}
	
	private static ZoneOffset getZoneOffset(TemporalAccessor t2) {
			if (t2.isSupported(ChronoField.OFFSET_SECONDS)) {
				return ZoneOffset.ofTotalSeconds(t2.get(ChronoField.OFFSET_SECONDS));
			}
			// defaulting to UTC
			return ZoneOffset.UTC;
	}

	private static LocalTime getLocalTime(String hint) {
		switch (hint) {
		case QueryParameters.VALID_FROM:
		case QueryParameters.VALID_AT:
			return LocalTime.MIN;
		case QueryParameters.VALID_TO:
			return LocalTime.MAX;
		default:
			return LocalTime.MIN;
		}
	}
	
	private static Instant[] truncatedRange(Instant[] validRange) {
		Instant[] truncatedRange = new Instant[validRange.length];
		for (int i = 0; i < validRange.length; i++) {
			truncatedRange[i] = validRange[i].truncatedTo(ChronoUnit.MICROS);
		}
		return truncatedRange;
	}
}
