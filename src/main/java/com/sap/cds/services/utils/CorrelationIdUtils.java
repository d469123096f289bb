package com.sap.cds.services.utils;

import com.sap.cds.services.request.ParameterInfo;

import java.util.UUID;
import java.util.function.UnaryOperator;

import org.slf4j.MDC;

public class CorrelationIdUtils {

	public static final String CORRELATION_ID_HEADER_KEY = "X-CorrelationID";
	public static final String CORRELATION_ID_HEADER_KEY_ALIAS = "X-Correlation-Id";
	public static final String CORRELATION_ID_FIELD = "correlation_id";
	public static final String CORRELATION_ID_UNKNOWN = "-";

	private CorrelationIdUtils() {
	}

	/**
	 * Returns true if the MDC of the running thread contains the correlation id mapping {@link #CORRELATION_ID_FIELD}.
	 * 
	 * @return true if a valid correlation-id is mapped
	 */
	public static boolean mdcHasEntry() {
		return !isUnknown(getFromMDC());
	}

	/**
	 * Sets the {@code correlationId} in the MDC, unless it is empty or unknown.
	 * @param correlationId to be set
	 */
	public static void putInMDC(String correlationId) {
		if (!isUnknown(correlationId)) {
			MDC.put(CORRELATION_ID_FIELD, correlationId);
		}
	}

	/**
	 * Gets the correlationId stored in the MDC.
	 *
	 * @return correlationId or <code>null</code> if not present
	 */
	public static String getFromMDC() {
		return MDC.get(CORRELATION_ID_FIELD);
	}

	/**
	 * Removes the correlation id from MDC.
	 */
	public static void clearMDC() {
		MDC.remove(CORRELATION_ID_FIELD);
	}
	
	/**
	 * Returns the correlation ID from the MDC or the request headers. It generates a new UUID if
	 * neither contains a valid ID.
	 *
	 * @return new / reused correlation id
	 */
	public static String getOrGenerateCorrelationId(ParameterInfo parameterInfo) {
		return getCorrelationId(parameterInfo, correlationId -> isUnknown(correlationId) ? UUID.randomUUID().toString() : correlationId);
	}

	/**
	 * Gets the correlationId from the MDC or, if not present there, from the request headers.
	 * @return correlationId
	 */
	public static String getCorrelationId(ParameterInfo parameterInfo) {
		return getCorrelationId(parameterInfo, UnaryOperator.identity());
	}
	
	private static String getCorrelationId(ParameterInfo parameterInfo, UnaryOperator<String> correlationIdProvider) {
		String correlationId = getFromMDC();
		if(isUnknown(correlationId) && parameterInfo != null) {
			correlationId = parameterInfo.getHeader(CorrelationIdUtils.CORRELATION_ID_HEADER_KEY);

			if(isUnknown(correlationId)) {
				correlationId = parameterInfo.getHeader(CorrelationIdUtils.CORRELATION_ID_HEADER_KEY_ALIAS);
			}
		}
		return correlationIdProvider.apply(correlationId);
	}

	private static boolean isUnknown(String correlationId) {
		return org.apache.commons.lang3.StringUtils.isEmpty(correlationId) || CorrelationIdUtils.CORRELATION_ID_UNKNOWN.equals(correlationId);
	}
}
