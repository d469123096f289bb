/*
 * Serves one application's metadata from classpath resources. The CDS model is read once in the
 * constructor. EDMX documents are loaded lazily per service and language, parsed by the supplied
 * creator, and then kept in a concurrent map for the life of the instance. Only the service name
 * and language of a ModelId are used, and maxAgeSeconds is ignored, so every tenant sees the same
 * metadata; refresh and evict do nothing, and i18n requests get an empty text map.
 */
package com.sap.cds.services.utils.lib.mtx.impl;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetaDataAccessorSingleModelImpl is an implementation of the interface MetaDataAccessor.
 * It accesses the metadata of a (single) application
 * The metadata for the application (CdsModel, EDMX) is stored as resources of  MetaDataAccessorSingleModelImpl.
 */
public class MetaDataAccessorSingleModelImpl<M> implements MetaDataAccessor<M> {

  private static final Logger logger = LoggerFactory.getLogger(MetaDataAccessorSingleModelImpl.class);
  private final CdsModel cdsModel;

  private final String edmxFolder;
  /**
   * Parsed EDMX per service and language. Entries are never removed. If loading throws,
   * computeIfAbsent stores nothing, so the next call for that key tries again.
   */
  private final ConcurrentHashMap<ServiceAndLanguage, M> keyToEdmx = new ConcurrentHashMap<>();
  private final MetaDataAccessorImpl.EdmxModelCreator<M> edmxstrAndServiceToEdmxModel;

  public MetaDataAccessorSingleModelImpl(
      String cdsModelPath,
      String edmxFolder,
      MetaDataAccessorImpl.EdmxModelCreator<M> edmxstrAndServiceToEdmxModel) throws IOException {

    // A null or empty path leaves cdsModel null, so getCdsModel then returns null instead of
    // failing. A path that is not on the classpath fails construction with IOException.
    if (cdsModelPath == null || cdsModelPath.isEmpty()) {
      logger.warn("No model path provided");
      this.cdsModel = null;
    } else {
      try (InputStream is =
          MetaDataAccessorSingleModelImpl.class.getClassLoader().getResourceAsStream(cdsModelPath)) {
        if (is == null) {
          throw new IOException("Cds model " + cdsModelPath + " not found");
        }

        this.cdsModel = CdsModelReader.read(is);
      }
    }

    this.edmxFolder = edmxFolder;
    this.edmxstrAndServiceToEdmxModel = edmxstrAndServiceToEdmxModel;
  }

  @Override
  public M getEdmx(ModelId id, int maxAgeSeconds) throws CdsException {
    // The service name chooses the EDMX file, so it is required; a missing language becomes "",
    // which also leaves the suffix off the file name.
    String serviceName =
        id.getServiceName().orElseThrow(() -> new CdsException("No service name specified"));
    String language = id.getLanguage().orElse("");
    ServiceAndLanguage key = new ServiceAndLanguage(language, serviceName);

    try {
      // Concurrent callers for the same key wait for a single load. Any RuntimeException from
      // reading or parsing, including a wrapped IOException, reaches the caller as CdsException.
      return keyToEdmx.computeIfAbsent(key, this::readEmdxFromResource);
    } catch (RuntimeException e) {
      throw new CdsException(e);
    }
  }

  private M readEmdxFromResource(ServiceAndLanguage key) throws RuntimeException {
    if (edmxstrAndServiceToEdmxModel == null) {
      throw new RuntimeException("No function to convert string into edmx model provided");
    }

    String edmxAsString;
    try (InputStream is =
        MetaDataAccessorSingleModelImpl.class
            .getClassLoader()
            .getResourceAsStream(getResourceName(key.service, key.language))) {
      if (is == null) {
        throw new IOException("Edmx file " + getResourceName(key.service, key.language) + " not found");
      }

      edmxAsString = IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return edmxstrAndServiceToEdmxModel.parse(edmxAsString, key.service);
  }

  /**
   * Builds [edmxFolder/]service[_language].xml and lower-cases the language with English rules.
   * For example, folder "edmx", service "CatalogService" and language "DE" give
   * "edmx/CatalogService_de.xml", and with no language the result is "edmx/CatalogService.xml".
   */
  private String getResourceName(String serviceName, String language) {
    String completePathStr;
    if (edmxFolder == null || edmxFolder.isEmpty()) {
      completePathStr = serviceName;
    } else {
      completePathStr = edmxFolder + "/" + serviceName;
    }
    if (language != null && !language.isEmpty()) {
      completePathStr = completePathStr + "_" + language.toLowerCase(Locale.ENGLISH);
    }

    completePathStr = completePathStr + ".xml";
    return completePathStr;
  }

  @Override
  public I18n getI18n(ModelId modelId, int maxAgeSeconds) {
    // not required in single model setting
    return new I18n(null, Collections.emptyMap());
  }

  @Override
  public CdsModel getCdsModel(ModelId modelId, int maxAgeSeconds) throws CdsException {
    return cdsModel;
  }

  @Override
  public void refresh(String tenantId, int maxAgeSeconds) {
    // Nothing to do in single model mode
  }

  @Override
  public void evict(String tenantId) {
    // Nothing to do in single model mode
  }

  /**
   * Key type for keyToEdmx. equals calls service.equals directly, so service must be non-null,
   * which getEdmx ensures by rejecting ids without a service name.
   */
  private static class ServiceAndLanguage {
    private final String language;
    private final String service;

    public ServiceAndLanguage(String language, String service) {
      this.language = language;
      this.service = service;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ServiceAndLanguage that = (ServiceAndLanguage) o;
      return Objects.equals(this.language, that.language)
          && this.service.equals(that.service);
    }

    @Override
    public int hashCode() {
      return Objects.hash(language, service);
    }
  }
}
