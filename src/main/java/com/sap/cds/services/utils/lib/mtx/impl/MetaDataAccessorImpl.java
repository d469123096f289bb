package com.sap.cds.services.utils.lib.mtx.impl;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.Weigher;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The MetaDataAccessorImpl class is an implementation of the MetaDataAccessor interface and is
 * dedicated to access various types of metadata
 * Supported types of metadata are:
 *    - CDS model
 *    - EDMX-model
 *    - I18n
 * Implements caching based on etags
 */

@SuppressWarnings("deprecation")
public class MetaDataAccessorImpl<M> implements MetaDataAccessor<M> {

  private static final String BASEMODEL_ETAG = "\"basemodel\"";
  private static final long NANOS_TO_SECONDS = 1_000_000_000;
  private static final Logger logger = LoggerFactory.getLogger(MetaDataAccessorImpl.class);

  public static final String CACHE_NOT_CONFIGURED = "Cache not configured";

  private final Cache<CdsModel> modelIdToCdsModel;
  private final Cache<M> modelIdToEdmxModel;
  private final Cache<I18n> modelIdToI18n;

  /**
   * EdmxModelCreator is a functional interface to convert a metadata string into a class of the type
   * &lt;M&gt;
   *
   * @param <M> type of class into which string has to be converted
   */
  @FunctionalInterface
  public interface EdmxModelCreator<M> {
    /**
     * Convert a metadata string into an instance of a type &lt;M&gt;
     *
     * @param str metadata as string
     * @param targetServiceName consumption service name used to filter model's services
     * @return the parsed, representation of the string
     */
    M parse(String str, String targetServiceName);

    /**
     * By default, we don't implement base models but this can be overridden. The returned object
     * is used when the sidecar reports the base model as unmodified.
     *
     * @return the base model.
     */
    default M getBaseModel(String serviceName) {
      return null;
    }
  }

  /** Interface for callbacks to convert a CDS definition as string into CdsModel. */
  @FunctionalInterface
  public interface CdsModelCreator {
    /**
     * Convert a CDS definition as string into CdsModel.
     *
     * @param str CDS definition as string
     * @return the parsed CdsModel
     */
    CdsModel parse(String str);

    /**
     * By default, we don't implement base models but this can be overridden. The returned object
     * is used when the sidecar reports the base model as unmodified.
     *
     * @return the base model.
     */
    default CdsModel getBaseModel() {
      return null;
    }
  }

  /** Interface for callbacks to convert a $metadata definition as string into I18n. */
  @FunctionalInterface
  public interface I18nResourceCreator {
    /**
     * Convert a $metadata definition as string into I18n.
     *
     * @param str $metadata definition as string
     * @param targetLanguage language either from request parameter or from session context
     * @return the parsed I18n object
     */
    MetaDataAccessor.I18n parse(String str, String targetLanguage); // NOSONAR

    /**
     * By default, we don't implement base models but this can be overridden. The returned object
     * is used when the sidecar reports the base model as unmodified.
     *
     * @param language the requested language
     * @return the base model.
     */
    default I18n getBaseModel(String language) {
      return null;
    }
  }

  /**
   * MetaDataAccessorConfig is a read-only configuration model for MetaDataAccessor
   *
   */
  public static class MetaDataAccessorConfig {

    private SidecarAccess sidecarAccess;
    private CacheParams cacheParams;
    private EdmxModelCreator<?> strToEdmx;
    private CdsModelCreator strToModel;
    private I18nResourceCreator strToI18n;

    private MetaDataAccessorConfig() {}

    public SidecarAccess getSidecarAccess() {
      return sidecarAccess;
    }

    public CacheParams getCacheParams() {
      return cacheParams;
    }

    public EdmxModelCreator<?> getStrToEdmx() {
      return strToEdmx;
    }

    public CdsModelCreator getStrToModel() {
      return strToModel;
    }

    public I18nResourceCreator getStrToI18n() {
      return strToI18n;
    }

    /**
     * Builder for an instance of MetaDataAccessorConfig
     *
     */
    public static class Builder {

      private SidecarAccess sidecarAccess;
      private CacheParams cacheParams;
      private EdmxModelCreator<?> strToEdmx;
      private CdsModelCreator strToModel;
      private I18nResourceCreator strToI18n;

      public Builder sidecarAccess(SidecarAccess sidecarAccess) {
        this.sidecarAccess = sidecarAccess;
        return this;
      }

      public Builder cacheParams(CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        return this;
      }

      public Builder strToEdmx(EdmxModelCreator<?> strToEdmx) {
        this.strToEdmx = strToEdmx;
        return this;
      }

      public Builder strToModel(CdsModelCreator strToModel) {
        this.strToModel = strToModel;
        return this;
      }

      public Builder strToI18n(I18nResourceCreator strToI18n) {
        this.strToI18n = strToI18n;
        return this;
      }

      /**
       * build an instance of type MetaDataAccessorConfig
       *
       * @return an instance of MetaDataAccessorConfig
       */
      public MetaDataAccessorConfig build() {
        MetaDataAccessorConfig config = new MetaDataAccessorConfig();

        config.sidecarAccess = this.sidecarAccess;
        config.cacheParams = this.cacheParams;

        config.strToEdmx = this.strToEdmx;
        config.strToModel = this.strToModel;
        config.strToI18n = this.strToI18n;

        return config;
      }
    }
  }

  /**
   * Creates an instance of Meta DataAccessor.
   *
   * @param config the meta data accessor configuration
   * @param cacheTicker can be null which implies a system ticker
   */
  public MetaDataAccessorImpl(final MetaDataAccessorConfig config, Ticker cacheTicker) {

    if (cacheTicker == null) {
      cacheTicker = Ticker.systemTicker();
    }

    ExecutorService executorService =
        Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    SidecarAccess sidecarAccess = config.getSidecarAccess();
    CacheParams cacheParams = config.getCacheParams();
    EdmxModelCreator<M> strToEdmx = (EdmxModelCreator<M>) config.getStrToEdmx();
    CdsModelCreator strToModel = config.getStrToModel();
    I18nResourceCreator strToI18n = config.getStrToI18n();

    if (strToModel == null) {
      modelIdToCdsModel = null;
    } else {
      modelIdToCdsModel =
          new CdsCache(sidecarAccess, strToModel, cacheParams, cacheTicker, executorService);
    }

    if (strToEdmx == null) {
      modelIdToEdmxModel = null;
    } else {
      modelIdToEdmxModel =
          new EdmxCache<>(sidecarAccess, strToEdmx, cacheParams, cacheTicker, executorService);
    }

    if (strToI18n == null) {
      modelIdToI18n = null;
    } else {
      modelIdToI18n =
          new I18nCache(sidecarAccess, strToI18n, cacheParams, cacheTicker, executorService);
    }
  }

  public MetaDataAccessorImpl(
      SidecarAccess sidecarAccess,
      CacheParams cacheParams,
      EdmxModelCreator<M> strToEdmx,
      Ticker cacheTicker) {

    this(
        new MetaDataAccessorConfig.Builder()
            .sidecarAccess(sidecarAccess)
            .cacheParams(cacheParams)
            .strToEdmx(strToEdmx)
            .strToModel(
                csn -> CdsModelReader.read(
                    new CdsModelReader.Config.Builder().setIncludeUIAnnotations(true).build(), csn, true))
            .build(),
        cacheTicker);
  }

  @Override
  public CdsModel getCdsModel(ModelId key, int maxAgeSeconds) {
    if (modelIdToCdsModel == null) {
      // cache not configured
      throw new CdsException(CACHE_NOT_CONFIGURED);
    }
    return modelIdToCdsModel.getOrLoadIfStale(key, maxAgeSeconds);
  }

  @Override
  public M getEdmx(ModelId key, int maxAgeSeconds) throws CdsException {
    if (modelIdToEdmxModel == null) {
      // cache not configured
      throw new CdsException(CACHE_NOT_CONFIGURED);
    }
    return modelIdToEdmxModel.getOrLoadIfStale(key, maxAgeSeconds);
  }

  @Override
  public I18n getI18n(ModelId modelId, int maxAgeSeconds) {
    if (modelIdToI18n == null) {
      // cache not configured
      throw new CdsException(CACHE_NOT_CONFIGURED);
    }
    return modelIdToI18n.getOrLoadIfStale(modelId, maxAgeSeconds);
  }

  @Override
  public void evict(String tenantId) {
    if (modelIdToCdsModel != null) {
      modelIdToCdsModel.evict(tenantId);
    }
    if (modelIdToEdmxModel != null) {
      modelIdToEdmxModel.evict(tenantId);
    }
    if (modelIdToI18n != null) {
      modelIdToI18n.evict(tenantId);
    }
  }

  @Override
  public void refresh(String tenantId, int maxAgeSeconds) {
    if (modelIdToCdsModel != null) {
      modelIdToCdsModel.refresh(tenantId, maxAgeSeconds);
    }
    if (modelIdToEdmxModel != null) {
      modelIdToEdmxModel.refresh(tenantId, maxAgeSeconds);
    }
    if (modelIdToI18n != null) {
      modelIdToI18n.refresh(tenantId, maxAgeSeconds);
    }
  }

  private abstract static class Cache<V> {
    private final Ticker ticker;
    private final LoadingCache<ModelId, Entry<V>> cache;
    private final String cacheName = this.getClass().getSimpleName();
    private final boolean isWithBaseModelEtag;

    protected Cache(
        CacheParams params, Ticker ticker, ExecutorService executorService) {
      this.ticker = ticker;
      this.isWithBaseModelEtag = params.isWithBaseModelETag();

      Caffeine<ModelId, Entry<V>> cacheBuilder =
          Caffeine.newBuilder()
              .executor(executorService)
              .ticker(ticker)
              .evictionListener(
                  (ModelId key, Entry<V> value, RemovalCause cause) -> {
                    if (cause.wasEvicted()) {
                      logger.debug("Evicted '{}' in cache '{}' with cause '{}'",key, cacheName, cause);
                    }
                  });

      if (params.getMaximumSize() >= 0) {
        cacheBuilder
            .maximumWeight(params.getMaximumSize())
            .weigher(
                new Weigher<ModelId, Entry<V>>() {
                  @Override
                  public int weigh(ModelId key, Entry<V> value) {
                    if (isWithBaseModelEtag && (BASEMODEL_ETAG.equals(value.getETag()))) {
                      // don't consider if it's a basemodel if it's enabled
                      return 0;
                    } else {
                      return 1;
                    }
                  }
                });
      }

      if (params.getExpirationDuration() >= 0) {
        cacheBuilder.expireAfterAccess(
            params.getExpirationDuration(), params.getExpirationDurationUnit());
      }

      if (params.getRefreshDuration() >= 0) {
        cacheBuilder.refreshAfterWrite(
            params.getRefreshDuration(), params.getRefreshDurationUnit());
      }

      this.cache =
          cacheBuilder.build(
              new CacheLoader<ModelId, Entry<V>>() {
                @Override
                public Entry<V> load(ModelId key) {
                  return Cache.this.load(key, null);
                }

                @Override
                public Entry<V> reload(ModelId key, Entry<V> oldValue) {
                  logger.debug("Reloading '{}' in cache '{}'", key, cacheName);
                  try {
                    return Cache.this.load(key, oldValue);
                  } catch (Exception e) {
                    logger.error("Reloading '{}' failed", key, e);
                    return oldValue;
                  }
                }
              });
    }

    public void evict(String tenantId) {
      logger.debug("Evicting tenant '{}' from cache '{}'",tenantId, cacheName);
      forTenant(tenantId, cache::invalidate);
    }

    public void refresh(String tenantId, int maxAgeSeconds) {
      logger.debug("Refreshing tenant '{}' in cache '{}'", tenantId, cacheName);
      forTenant(tenantId, k -> getOrLoadIfStale(k, maxAgeSeconds));
    }

    private void forTenant(String tenantId, Consumer<ModelId> action) {
      cache.asMap().keySet().stream()
          .filter(k -> Objects.equals(tenantId, k.getTenantId()))
          .forEach(action);
    }

    public V getOrLoadIfStale(ModelId key, final int maxAgeSeconds) {
      long maxAgeNanos = maxAgeSeconds * NANOS_TO_SECONDS;
      Entry<V> entry;
      try {
        entry = cache.get(key);
      } catch (RuntimeException e) {
        throw new CdsException(e);
      }
      if (ticker.read() - entry.refreshed() > maxAgeNanos) {
        Entry<V> loaded = load(key, entry);
        if (loaded != entry) {
          cache.put(key, loaded);
          entry = loaded;
        }
      } else {
        logger.debug("'{}' in cache '{}' is not older than '{}'", key, cacheName, maxAgeSeconds);
      }
      return entry.getEntry();
    }

    private Entry<V> load(ModelId key, Entry<V> oldEntry) {
      logger.debug("Loading '{}' in cache '{}'", key, cacheName);

      String eTag =
          (oldEntry != null)
              ? oldEntry.getETag()
              : (isWithBaseModelEtag) ? BASEMODEL_ETAG : null;

      long beforeAccess = ticker.read();

      SidecarResponse model = access(key, eTag);

      if (oldEntry != null && model.isNotModified()) {
        oldEntry.refresh(beforeAccess);
        logger.debug("Refreshed unchanged '{}' in cache '{}'", key, cacheName);
        return oldEntry;
      }

      V value =
          (BASEMODEL_ETAG.equals(eTag) && model.isNotModified())
              ? getBaseModel(key)
              : parse(key, model.getPayload());

      return new Entry<>(value, model.getETag(), beforeAccess);
    }

    abstract SidecarResponse access(ModelId key, String eTag);

    abstract V parse(ModelId key, String payload);

    abstract V getBaseModel(ModelId key);
  }

  private static class Entry<V> {
    private final V entry;
    private final String eTag;
    private final AtomicLong refreshed;

    public Entry(V entry, String eTag, long refreshed) {
      this.entry = entry;
      this.eTag = (eTag != null) ? eTag.trim() : null;
      this.refreshed = new AtomicLong(refreshed);
    }

    public V getEntry() {
      return entry;
    }

    public String getETag() {
      return eTag;
    }

    public void refresh(long refreshed) {
      this.refreshed.set(refreshed);
    }

    public long refreshed() {
      return refreshed.get();
    }
  }

  private static class EdmxCache<M> extends Cache<M> {
    private final SidecarAccess sidecarAccess;
    private final EdmxModelCreator<M> strToEdmx;

    public EdmxCache(
        SidecarAccess sidecarAccess,
        EdmxModelCreator<M> strToEdmx,
        CacheParams params,
        Ticker ticker,
        ExecutorService executorService) {

      super(params, ticker, executorService);
      this.sidecarAccess = sidecarAccess;
      this.strToEdmx = strToEdmx;
    }

    @Override
    SidecarResponse access(ModelId key, String eTag) {
      return sidecarAccess.getEdmx(key, eTag);
    }

    @Override
    M parse(ModelId key, String model) {
      return strToEdmx.parse(model, key.getServiceName().orElse(null));
    }

    @Override
    M getBaseModel(ModelId key) {
      return strToEdmx.getBaseModel(key.getServiceName().orElse(null));
    }
  }

  private static class CdsCache extends Cache<CdsModel> {
    private final SidecarAccess sidecarAccess;
    private final CdsModelCreator strToModel;

    public CdsCache(
        SidecarAccess sidecarAccess,
        CdsModelCreator strToModel,
        CacheParams params,
        Ticker ticker,
        ExecutorService executorService) {

      super(params, ticker, executorService);
      this.sidecarAccess = sidecarAccess;
      this.strToModel = strToModel;
    }

    @Override
    SidecarResponse access(ModelId key, String eTag) {
      return sidecarAccess.getCsn(key, eTag);
    }

    @Override
    CdsModel parse(ModelId key, String csn) {
      return strToModel.parse(csn);
    }

    @Override
    CdsModel getBaseModel(ModelId key) {
      return strToModel.getBaseModel();
    }
  }

  private static class I18nCache extends Cache<I18n> {
    private final SidecarAccess sidecarAccess;
    private final I18nResourceCreator strToI18n;

    public I18nCache(
        SidecarAccess sidecarAccess,
        I18nResourceCreator strToI18n,
        CacheParams params,
        Ticker ticker,
        ExecutorService executorService) {

      super(params, ticker, executorService);

      this.sidecarAccess = sidecarAccess;
      this.strToI18n = strToI18n;
    }

    @Override
    SidecarResponse access(ModelId key, String eTag) {
      return sidecarAccess.getI18n(key, eTag);
    }

    @Override
    I18n parse(ModelId key, String json) {
      return strToI18n.parse(json, key.getLanguage().orElse(""));
    }

    @Override
    I18n getBaseModel(ModelId key) {
      return strToI18n.getBaseModel(key.getLanguage().orElse(""));
    }
  }
}
