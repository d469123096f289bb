/*
 * Hook that changes an outgoing HTTP request in place; it may throw any exception.
 */
package com.sap.cds.services.utils.lib.tools.api;

import org.apache.http.client.methods.HttpUriRequest;

@FunctionalInterface
public interface RequestEnhancer {
  void enhance(final HttpUriRequest request) throws Exception;
}
