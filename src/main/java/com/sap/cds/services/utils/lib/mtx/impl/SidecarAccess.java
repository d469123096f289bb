package com.sap.cds.services.utils.lib.mtx.impl;

import com.sap.cds.services.utils.lib.mtx.ModelId;

/**
 *
 * The SidecarAccess interface allows to access metadata stored in a sidecar
 */
public interface SidecarAccess {
  /**
   * read the EDMX based on the provided id
   *
   * @param id ModelId to determine service (and language)
   * @param eTag entity tag of the requested model; if the retrieved model has the same
   *          entity tag the returned SidecarResponse has no payload
   * @return response
   */
  SidecarResponse getEdmx(ModelId id, String eTag);

  /**
   * read the CSN based on the provided id
   *
   * @param id ModelId to determine service (and language)
   * @param eTag entity tag of the requested CSN; if the retrieved CSN has the same
   *          entity tag the returned SidecarResponse has no payload
   * @return response
   */
  SidecarResponse getCsn(ModelId id, String eTag);

  /**
   * read the i18n texts based on the provided id
   *
   * @param id ModelId to determine service (and language)
   * @param eTag entity tag of the requested i18n; if the retrieved i18n has the same
   *          entity tag the returned SidecarResponse has no payload
   * @return response
   */
  SidecarResponse getI18n(ModelId id, String eTag);
}
