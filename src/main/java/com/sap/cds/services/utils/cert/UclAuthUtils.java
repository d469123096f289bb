/*
 * Connects CertValidator to the runtime configuration. createCertValidator reads the certificate
 * header name and the expected issuer and subject strings from the CDS properties.
 * checkAuthorization applies that validator to the current request unless the user is exempt.
 * AccessStrategy maps the metadata-endpoint authentication setting to one of two protocol
 * identifiers.
 */
package com.sap.cds.services.utils.cert;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UclAuthUtils {

  private static final Logger logger = LoggerFactory.getLogger(UclAuthUtils.class);

  public static CertValidator createCertValidator(CdsRuntime runtime) {
    String clientCertificateHeaderName =
        runtime
            .getEnvironment()
            .getCdsProperties()
            .getSecurity()
            .getAuthentication()
            .getClientCertificateHeader();

    CdsProperties.UnifiedCustomerLandscape.X509 x509 =
        runtime.getEnvironment().getCdsProperties().getUcl().getX509();
    String expectedIssuer = x509.getCertIssuer(); // can be null
    String expectedSubject = x509.getCertSubject(); // can be null

    // A missing issuer or subject only logs a warning; the validator is still built, with an empty
    // expected map for the missing part.
    if (StringUtils.isEmpty(expectedIssuer) || StringUtils.isEmpty(expectedSubject)) {
      logger.warn(CdsErrorStatuses.CERT_ISSUER_SUBJECT_NOT_SET.getDescription());
    }
    return CertValidator.create(clientCertificateHeaderName, expectedIssuer, expectedSubject);
  }

  public static void checkAuthorization(CertValidator certValidator, CdsRuntime runtime) {
    RequestContext requestContext = RequestContext.getCurrent(runtime);
    boolean isInternalUserAccessEnabled =
        runtime
            .getEnvironment()
            .getCdsProperties()
            .getSecurity()
            .getAuthentication()
            .getInternalUserAccess()
            .isEnabled();

    // Skip client authorization checks if:
    // - privileged user
    // - internal user and internal user access was enabled
    if (requestContext.getUserInfo().isPrivileged()
        || (isInternalUserAccessEnabled && requestContext.getUserInfo().isInternalUser())) {
      // Exempt users bypass certificate validation completely. For everyone else the validator
      // throws an ErrorStatusException, either UNAUTHORIZED or FORBIDDEN, which propagates out of
      // this method.
      return;
    }

    // Validate incoming client certificate
    certValidator.validateCertFromRequestContext(requestContext);
  }

  /**
   * Each constant carries the identifier string returned by getValue.
   */
  public enum AccessStrategy {
    MTLS("sap:cmp-mtls:v1"),
    OPEN("open");

    private final String value;

    AccessStrategy(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Authenticated metadata endpoints map to MTLS, and every other setting maps to OPEN.
     */
    public static AccessStrategy fromConfig(CdsRuntime runtime) {
      if (runtime
          .getEnvironment()
          .getCdsProperties()
          .getSecurity()
          .getAuthentication()
          .isAuthenticateMetadataEndpoints()) {
        return MTLS;
      } else {
        return OPEN;
      }
    }
  }
}
