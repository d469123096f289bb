/*
 * Tests how UclAuthUtils builds a CertValidator from the UCL X.509 settings and when
 * checkAuthorization skips the certificate check. It also tests how AccessStrategy is read from
 * config. The PEM, DN strings, runtime builder and status helper come from CertValidatorTest.
 */
package com.sap.cds.services.utils.cert;

import static com.sap.cds.services.utils.cert.CertValidatorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.cert.UclAuthUtils.AccessStrategy;

class UclAuthUtilsTest {

	private final CdsProperties properties = new CdsProperties();
	/**
	 * The runtime shares properties, so later setters change what createCertValidator and
	 * fromConfig see.
	 */
	private final CdsRuntime runtime = runtime(properties);

	private void check(CertValidator validator, UserInfo user, Map<String, String> headers) {
		runtime.requestContext().user(user).parameters(ParameterInfo.create(headers)).run(c -> {
			UclAuthUtils.checkAuthorization(validator, runtime);
		});
	}

	@Test
	void checksCertificateUnlessPrivilegedOrAllowedInternalUser() {
		properties.getSecurity().getAuthentication().setClientCertificateHeader("X-Cert");
		properties.getUcl().getX509().setCertIssuer(ISSUER);
		CertValidator withoutSubject = UclAuthUtils.createCertValidator(runtime);
		// With an issuer set but no subject, even the valid certificate is rejected with 403.
		status(403, () -> check(withoutSubject, new UserInfo(), Map.of("x-cert", PEM)));
		properties.getUcl().getX509().setCertSubject(SUBJECT);
		CertValidator validator = UclAuthUtils.createCertValidator(runtime);
		check(validator, new UserInfo(), Map.of("x-cert", PEM));
		status(401, () -> check(validator, new UserInfo(), Map.of()));
		// A privileged user passes without any certificate.
		check(validator, new UserInfo().setPrivileged(true), Map.of());
		// An internal user still needs a certificate until internal user access is enabled.
		status(401, () -> check(validator, new UserInfo().setInternalUser(true), Map.of()));
		properties.getSecurity().getAuthentication().getInternalUserAccess().setEnabled(true);
		check(validator, new UserInfo().setInternalUser(true), Map.of());
	}

	@Test
	void accessStrategyFromConfig() {
		// The default is MTLS. Turning off authentication of metadata endpoints gives OPEN.
		assertEquals(AccessStrategy.MTLS, AccessStrategy.fromConfig(runtime));
		properties.getSecurity().getAuthentication().setAuthenticateMetadataEndpoints(false);
		assertEquals(AccessStrategy.OPEN, AccessStrategy.fromConfig(runtime));
	}
}
