/*
 * Checks the client certificate carried in a configurable request header against an expected
 * issuer and subject. The two create factories build the expected attributes from a service
 * binding's credentials, read as JSON objects, or from comma-separated key=value strings. Both
 * factories end in the package-private constructor. validateCertFromRequestContext reads the
 * header, strips an XFCC-style wrapper if there is one, and parses the certificate as PEM,
 * URL-encoded PEM or raw Base64. It then compares the issuer and subject distinguished names
 * attribute by attribute: an absent or unparsable certificate gives UNAUTHORIZED, and a parsed one
 * with the wrong names gives FORBIDDEN.
 */
package com.sap.cds.services.utils.cert;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertValidator {

  private final Logger logger = LoggerFactory.getLogger(CertValidator.class);

  private static final String CERTIFICATE_HEADER = "-----BEGIN CERTIFICATE-----";
  private static final String CERTIFICATE_HEADER_ENCODED = "-----BEGIN%20CERTIFICATE-----";
  private static final String CALLBACK_CERTIFICATE_ISSUER = "callback_certificate_issuer";
  private static final String CALLBACK_CERTIFICATE_SUBJECT = "callback_certificate_subject";
  private static final String X_509 = "X.509";
  private static final ObjectMapper mapper = new ObjectMapper();
  private static final String XFCC_HEADER_CERT_KEY = "cert=";
  /**
   * Created once per instance during construction, so a missing X.509 provider makes construction
   * fail with a ServiceException.
   */
  private final CertificateFactory certFactory = getX509CertFactory();

  /**
   * Keys are distinguished-name attribute types such as C, CN, L, O and OU. Values are strings, or
   * lists where several values were configured.
   */
  private final Map<String, Object> expectedIssuer;
  private final Map<String, Object> expectedSubject;
  private final String clientCertificateHeaderName;

  CertValidator(
      String clientCertificateHeaderName,
      Map<String, Object> expectedIssuer,
      Map<String, Object> expectedSubject) {
    this.clientCertificateHeaderName = clientCertificateHeaderName;
    this.expectedIssuer = expectedIssuer;
    this.expectedSubject = expectedSubject;
  }

  /**
   * Creates a new instance of {@link CertValidator} based on the given {@link ServiceBinding} and
   * the configured client certificate header name.
   *
   * @param clientCertificateHeaderName The name of the header containing the client certificate.
   * @param binding The service binding for the callback service.
   * @return instance of {@link CertValidator}
   */
  public static CertValidator create(String clientCertificateHeaderName, ServiceBinding binding) {
    try {
      // The credential entries are cast to String and must hold JSON object text. A JSON parse
      // failure is rethrown as an unchecked RuntimeException.
      Map<String, Object> expectedIssuer =
          jsonStrToFlatMap(
              (String) binding.getCredentials().get(CALLBACK_CERTIFICATE_ISSUER));
      Map<String, Object> expectedSubject =
          jsonStrToFlatMap(
              (String) binding.getCredentials().get(CALLBACK_CERTIFICATE_SUBJECT));
      return new CertValidator(clientCertificateHeaderName, expectedIssuer, expectedSubject);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a new instance of {@link CertValidator} based on the values of multi-mTLS config.
   *
   * @param clientCertificateHeaderName The name of the header containing the client certificate.
   * @param expectedIssuer The expected issuer of the callback service client certificate. Keys and
   *     values are comma-separated.
   * @param expectedSubject The expected subject of the callback service client certificate. Keys
   *     and values are comma-separated.
   * @return instance of {@link CertValidator}
   */
  public static CertValidator create(
      String clientCertificateHeaderName, String expectedIssuer, String expectedSubject) {
    // Both strings may be null; strToFlatMap then yields an empty map.
    return new CertValidator(
        clientCertificateHeaderName, strToFlatMap(expectedIssuer), strToFlatMap(expectedSubject));
  }

  private static CertificateFactory getX509CertFactory() {
    try {
      return CertificateFactory.getInstance(X_509);
    } catch (CertificateException e) {
      throw new ServiceException("No X.509 certificate provider found", e);
    }
  }

  @VisibleForTesting
  X509Certificate getX509Certificate(String cert) throws Exception {
    ByteArrayInputStream is;
    // The input form is chosen by its prefix. Plain PEM is parsed directly, and
    // "-----BEGIN%20CERTIFICATE-----..." is URL-decoded to PEM first. Anything else is treated as
    // Base64-encoded DER, where malformed Base64 throws IllegalArgumentException to the caller.
    if (cert.startsWith(CERTIFICATE_HEADER)) {
      logger.debug("Certificate starts with {}", CERTIFICATE_HEADER);
      is = new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8));
    } else if (cert.startsWith(CERTIFICATE_HEADER_ENCODED)) {
      logger.debug("Certificate starts with {}", CERTIFICATE_HEADER_ENCODED);
      is =
          new ByteArrayInputStream(
              URLDecoder.decode(cert, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
    } else {
      logger.debug("Certificate is base64 encoded");
      is = new ByteArrayInputStream(Base64.getDecoder().decode(cert));
    }
    return (X509Certificate) certFactory.generateCertificate(is);
  }

  public void validateCertFromRequestContext(RequestContext requestContext) {
    var cert = requestContext.getParameterInfo().getHeader(clientCertificateHeaderName);
    if (cert != null) {
      // A header with several ';'-separated parts, such as an XFCC header 'Hash=...;Cert="..."',
      // is searched for its cert key, case-insensitively, and the quotes are stripped. A header
      // without ';' is used whole. The extracted value then goes through the same prefix
      // detection.
      var parts = cert.split(";");
      if (parts.length > 1) { // extract and decode certificate, e.g. XFCC header
        cert =
            Arrays.stream(parts)
                .filter(p -> p.toLowerCase().startsWith(XFCC_HEADER_CERT_KEY))
                .map(p -> p.substring(XFCC_HEADER_CERT_KEY.length()).replace("\"", ""))
                .findFirst()
                .orElseThrow(
                    () -> {
                      logger.debug(
                          "No key 'cert' found in header '{}' that includes a certificate.",
                          clientCertificateHeaderName);
                      return new ErrorStatusException(ErrorStatuses.UNAUTHORIZED);
                    });
      }

      X509Certificate certificate;
      try {
        // Any parse failure, whether Base64, URL decoding or certificate parsing, is reported as
        // UNAUTHORIZED without the cause.
        certificate = getX509Certificate(cert);
      } catch (Exception e) {
        logger.debug(
            "Header '{}' did not include a valid certificate.", clientCertificateHeaderName);
        throw new ErrorStatusException(ErrorStatuses.UNAUTHORIZED);
      }
      // The issuer is checked before the subject, and both must match for the request to pass.
      if (isValidCertIssuer(certificate.getIssuerX500Principal().toString())
          && isValidCertSubject(certificate.getSubjectX500Principal().toString())) {
        return;
      }
    } else {
      logger.debug("Request did not provide header '{}'.", clientCertificateHeaderName);
      throw new ErrorStatusException(ErrorStatuses.UNAUTHORIZED);
    }

    // Reached only when a certificate was parsed but its issuer or subject did not match, hence
    // FORBIDDEN rather than UNAUTHORIZED.
    logger.debug(
        "Subject or issuer of certificate from header '{}' not as expected.",
        clientCertificateHeaderName);
    throw new ErrorStatusException(ErrorStatuses.FORBIDDEN);
  }

  @VisibleForTesting
  boolean isValidCertSubject(String subjectFromCert) {
    // Each listed attribute must appear in the certificate with exactly the expected value. The
    // only exception is L, where an expected value of "*" accepts any locality. OU is handled
    // separately below.
    var valid =
        hasAttribute(subjectFromCert, "C", expectedSubject.get("C"))
            && hasAttribute(subjectFromCert, "CN", expectedSubject.get("CN"))
            && ("*".equals(expectedSubject.get("L"))
                || hasAttribute(subjectFromCert, "L", expectedSubject.get("L")))
            && hasAttribute(subjectFromCert, "O", expectedSubject.get("O"));

    // OU can be a list when it was configured more than once or given as a JSON array, and then
    // every item must be present. Example: "OU=a,OU=b" becomes [a, b], so the subject needs both
    // OU=a and OU=b.
    if (String.valueOf(expectedSubject.get("OU")).startsWith("[")
        && String.valueOf(expectedSubject.get("OU")).endsWith("]")) {
      var items = (List<String>) expectedSubject.get("OU");
      for (var item : items) {
        valid = valid && hasAttribute(subjectFromCert, "OU", item);
      }
    } else {
      valid = valid && hasAttribute(subjectFromCert, "OU", expectedSubject.get("OU"));
    }

    return valid;
  }

  @VisibleForTesting
  boolean isValidCertIssuer(String issuerFromCert) {
    // The issuer must match C, OU, CN and O, and also L unless L is expected as "*".
    return hasAttribute(issuerFromCert, "C", expectedIssuer.get("C"))
        && hasAttribute(issuerFromCert, "OU", expectedIssuer.get("OU"))
        && hasAttribute(issuerFromCert, "CN", expectedIssuer.get("CN"))
        && ("*".equals(expectedIssuer.get("L"))
            || hasAttribute(issuerFromCert, "L", expectedIssuer.get("L")))
        && hasAttribute(issuerFromCert, "O", expectedIssuer.get("O"));
  }

  /** Whether an attribute of the distinguished name has exactly the given type and value. */
  private static boolean hasAttribute(String distinguishedName, String type, Object value) {
    // The distinguished name is parsed into RDNs, and a match in any RDN suffices, including
    // multi-valued RDNs. A name that cannot be parsed counts as no match instead of raising an
    // error.
    try {
      return new LdapName(distinguishedName).getRdns().stream()
          .map(rdn -> rdn.toAttributes().get(type))
          .anyMatch(attribute -> attribute != null && attribute.contains(value));
    } catch (InvalidNameException e) {
      return false;
    }
  }

  @VisibleForTesting
  static Map<String, Object> jsonStrToFlatMap(String json) throws IOException {
    // Any JSON object is accepted. Nested arrays come back as Lists, which the OU handling relies
    // on.
    return mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {});
  }

  @VisibleForTesting
  static Map<String, Object> strToFlatMap(String input) {
    // Example: "C=DE, O=Org, OU=a, OU=b" becomes {C=DE, O=Org, OU=[a, b]} with trimmed keys and
    // values. A pair that doesn't split into exactly two parts on '=' is dropped, for example
    // "CN=a=b" or an empty string, so null input yields an empty map.
    return Arrays.stream(Objects.toString(input, "").split(","))
        .map(pair -> pair.split("="))
        .filter(keyValue -> keyValue.length == 2)
        .collect(
            Collectors.toMap(
                keyValue -> keyValue[0].trim(),
                keyValue -> keyValue[1].trim(),
                (existing, replacement) -> {
                  // The first duplicate key turns the value into a mutable ArrayList of both
                  // values, and later duplicates are appended to it. An ArrayList is used because
                  // Arrays.asList alone is fixed-size and add would fail.
                  if (existing instanceof List) {
                    ((List<String>) existing).add((String) replacement);
                    return existing;
                  }
                  return new ArrayList<>(Arrays.asList((String) existing, (String) replacement));
                },
                HashMap::new));
  }
}
