package com.sap.cds.services.utils;

import org.slf4j.MDC;

/**
 * Utils to work with the tenant id in the {@link MDC}.<br>
 * The tenant id is stored under the {@link #TENANT_ID_FIELD} key.
 */
public class TenantIdUtils {

  /** The key in which the tenant id is stored in the {@link MDC}. */
  public static final String TENANT_ID_FIELD = "tenant_id";

  /** Constant for an unknown tenant id. */
  public static final String TENANT_ID_UNKNOWN = "-";

  private TenantIdUtils() {}

  /**
   * Checks whether a tenant id is present in the {@link MDC}.
   *
   * @return true if a tenant id is present, false otherwise.
   */
  public static boolean mdcHasEntry() {
    return !isUnknown(getFromMDC());
  }

  /**
   * Stores the tenant id in the {@link MDC}.
   *
   * @param tenantId tenant id to store.
   */
  public static void putInMDC(String tenantId) {
    if (!isUnknown(tenantId)) {
      MDC.put(TENANT_ID_FIELD, tenantId);
    }
  }

  /**
   * Extracts the current tenant id from {@link MDC}.
   *
   * @return current tenant id.
   */
  public static String getFromMDC() {
    return MDC.get(TENANT_ID_FIELD);
  }

  /** Clears (removes) the tenant id field in the {@link MDC}. */
  public static void clearMDC() {
    MDC.remove(TENANT_ID_FIELD);
  }

  private static boolean isUnknown(String tenantId) {
    return StringUtils.isEmpty(tenantId) || TENANT_ID_UNKNOWN.equals(tenantId);
  }
}
