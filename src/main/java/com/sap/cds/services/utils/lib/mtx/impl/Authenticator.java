/*
 * Supplies the Authorization header value for requests, or empty when none applies; fetching it
 * may fail.
 */
package com.sap.cds.services.utils.lib.mtx.impl;

import java.io.IOException;
import java.util.Optional;

/**
 * <p>
 * Defines how requests against the MTX API should be authorized.
 */
public interface Authenticator {
  /**
   * Always empty, so no header value is supplied.
   */
  public static final Authenticator NONE = () -> Optional.empty();

  /**
   * Provides the content for the Authorization header set on requests.
   * 
   */
  Optional<String> getAuthorization() throws IOException;
}
