/*
 * Tests CertValidator with a PEM client certificate from test resources. The certificate is passed
 * as parameter "x-cert", while the validator is created for "X-Cert". Issuer and subject come
 * either from a service binding's JSON or from DN strings. Failures show up as HTTP 401 for a
 * missing or unreadable certificate and 403 for a mismatch.
 */
package com.sap.cds.services.utils.cert;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.environment.*;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

class CertValidatorTest {

	/**
	 * With the \A delimiter the Scanner returns the whole resource as one token.
	 */
	static final String PEM = new Scanner(CertValidatorTest.class.getResourceAsStream("client.pem"), "UTF-8").useDelimiter("\\A").next();
	static final String ISSUER = "C=DE, L=Berlin, O=Acme, OU=Clients, CN=client";
	/**
	 * The subject mixes OU order, uses L=* and has no spaces, while the issuer is written with
	 * spaces after commas.
	 */
	static final String SUBJECT = "CN=client,OU=Test,OU=Clients,O=Acme,L=*,C=DE";

	private final CdsRuntime runtime = runtime(new CdsProperties());

	static CdsRuntime runtime(CdsProperties properties) {
		return new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("a", "1"), List.of()), new ServiceCatalog(), null);
	}

	static void status(int code, Executable executable) {
		// Returns nothing. It asserts that the call throws a ServiceException whose error status
		// has the given HTTP code.
		assertEquals(code, assertThrows(ServiceException.class, executable).getErrorStatus().getHttpStatus());
	}

	private void validate(CertValidator validator, String cert) {
		// A null certificate leaves the header out entirely.
		runtime.requestContext().parameters(ParameterInfo.create(cert == null ? Map.of() : Map.of("x-cert", cert)))
				.run(validator::validateCertFromRequestContext);
	}

	private static ServiceBinding binding(String issuer, String subject) {
		Map<String, Object> credentials = Map.of("callback_certificate_issuer", issuer, "callback_certificate_subject", subject);
		// Every method of the proxy returns the credentials map, whatever its name.
		return (ServiceBinding) Proxy.newProxyInstance(ServiceBinding.class.getClassLoader(), new Class<?>[] { ServiceBinding.class },
				(p, m, a) -> credentials);
	}

	@Test
	void acceptsEachHeaderFormatFromBinding() {
		// The OU array lists Clients before Test, unlike SUBJECT, and is still accepted.
		CertValidator validator = CertValidator.create("X-Cert", binding(
				"{\"C\":\"DE\",\"L\":\"Berlin\",\"O\":\"Acme\",\"OU\":\"Clients\",\"CN\":\"client\"}",
				"{\"C\":\"DE\",\"L\":\"*\",\"O\":\"Acme\",\"OU\":[\"Clients\",\"Test\"],\"CN\":\"client\"}"));
		// URLEncoder writes spaces as "+". Replacing them with %20 yields the percent-encoded
		// form.
		String encoded = URLEncoder.encode(PEM, StandardCharsets.UTF_8).replace("+", "%20");
		validate(validator, PEM);
		validate(validator, encoded);
		// Removes the BEGIN/END lines and all whitespace, leaving bare base64.
		validate(validator, PEM.replaceAll("-----[A-Z ]+-----|\\s", ""));
		// A semicolon-separated key=value header with the URL-encoded certificate in a quoted Cert
		// field.
		validate(validator, "Hash=1;Cert=\"" + encoded + "\";Subject=\"CN=client\"");
	}

	@Test
	void rejectsMissingOrUnreadableCertificate() {
		CertValidator validator = CertValidator.create("X-Cert", ISSUER, SUBJECT);
		validate(validator, PEM);
		status(401, () -> validate(validator, null));
		// A structured header without a Cert field gives 401, just as an absent header or
		// unparsable text does.
		status(401, () -> validate(validator, "By=x;Hash=1"));
		status(401, () -> validate(validator, "garbage"));
	}

	@Test
	void rejectsWrongSubjectOrIssuer() {
		// An OU missing from the certificate gives 403.
		status(403, () -> validate(CertValidator.create("X-Cert", ISSUER, SUBJECT + ",OU=Other"), PEM));
		// "*" matches any L, but a literal Munich does not match Berlin.
		status(403, () -> validate(CertValidator.create("X-Cert", ISSUER, SUBJECT.replace("*", "Munich")), PEM));
		status(403, () -> validate(CertValidator.create("X-Cert", ISSUER.replace("Acme", "Other"), SUBJECT), PEM));
		// CN must match in full, so the prefix "clie" fails.
		status(403, () -> validate(CertValidator.create("X-Cert", ISSUER, SUBJECT.replace("CN=client", "CN=clie")), PEM));
	}
}
