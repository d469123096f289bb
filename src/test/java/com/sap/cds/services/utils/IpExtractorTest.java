/*
 * Checks that the client IP is the first entry of X-Forwarded-For, trimmed, and otherwise
 * X-Real-IP. Header names match in any case. The result is null when neither header is present.
 */
package com.sap.cds.services.utils;

import static com.sap.cds.services.utils.IpExtractor.getClientIp;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.request.ParameterInfo;

class IpExtractorTest {

	@Test
	void forwardedForFirstEntryThenRealIp() {
		assertEquals("1.1.1.1", getClientIp(ParameterInfo.create(Map.of("X-Forwarded-For", " 1.1.1.1 , 2.2.2.2", "x-real-ip", "3.3.3.3"))));
		assertEquals("1.1.1.1", getClientIp(ParameterInfo.create(Map.of("x-forwarded-for", " 1.1.1.1 "))));
		assertEquals("3.3.3.3", getClientIp(ParameterInfo.create(Map.of("X-Real-IP", "3.3.3.3"))));
		assertNull(getClientIp(ParameterInfo.create(Map.of())));
	}
}
