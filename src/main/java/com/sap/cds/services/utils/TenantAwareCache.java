package com.sap.cds.services.utils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Cache that stores items for one or several tenants and is aware of tenant changes. A validator
 * is obtained during cache access and triggers item eviction if the validator differs from the one
 * stored for the entry of the current tenant.<br>
 * There is a factory method that provides tenant-awareness by using the {@link RequestContext}.
 * Besides that there is a factory method that allows to specify the tenant explicitly using a
 * tenant supplier that is called on each cache access.
 *
 * @param <T> The tenant-aware data type. If the value supplier returns multiple values that depend
 *     on the current tenant then you can use a multi-value data type, e.g., an unmodifiable List.
 * @param <V> A data type for elements that are used for validating cache entries, e.g., a
 *     timestamp.
 */
public class TenantAwareCache<T, V> {

  public static <T> TenantAwareCache<T, CdsModel> create(
      Supplier<T> valueSupplier, CdsRuntime runtime) {
    Supplier<String> tenantSupplier =
        () ->
            RequestContext.isActive()
                ? RequestContext.getCurrent(runtime).getUserInfo().getTenant()
                : runtime.getProvidedUserInfo().getTenant();

    var config = runtime.getEnvironment().getCdsProperties().getModel().getProvider().getCache();

    return new TenantAwareCache<>(
        config,
        tenantSupplier,
        valueSupplier,
        () -> RequestContext.getCurrent(runtime).getModel());
  }

  public static <T, V> TenantAwareCache<T, V> create(
      Supplier<String> tenantSupplier, Supplier<T> valueSupplier, Supplier<V> validatorSupplier) {
    return new TenantAwareCache<>(null, tenantSupplier, valueSupplier, validatorSupplier);
  }

  /** Wrapper for the cached tenant-aware items. */
  private static class CacheEntry<T, V> {
    private final T value;
    @SuppressWarnings("java:S1450")
    private final WeakReference<V> validator;

    public CacheEntry(T value, V validator) {
      this.value = value;
      this.validator = new WeakReference<>(validator);
    }
  }

  private final Supplier<String> tenantSupplier;
  private final Supplier<T> valueSupplier;
  private final Supplier<V> validatorSupplier;
  private final Cache<String, CacheEntry<T, V>> cached;

  private TenantAwareCache(
      CdsProperties.Model.Provider.Cache config,
      Supplier<String> tenantSupplier,
      Supplier<T> valueSupplier,
      Supplier<V> validatorSupplier) {
    this.tenantSupplier = tenantSupplier;
    this.valueSupplier = valueSupplier;
    this.validatorSupplier = validatorSupplier;

    var cache = Caffeine.newBuilder();
    if (config != null) {
      if (config.getMaxSize() >= 0) {
        cache.maximumSize(config.getMaxSize());
      }
      if (config.getExpirationTime() >= 0) {
        cache.expireAfterAccess(Duration.ofSeconds(config.getExpirationTime()));
      }
    }
    this.cached = cache.build();
  }

  /**
   * Find the cache entry for the current tenant that contains the cached value for the current
   * tenant and the given validator.
   *
   * @return the cached value.
   */
  public T findOrCreate() {
    // put null tenant values into separate ""-cache entry
    String tenant = tenantSupplier.get();
    if (tenant == null) {
      tenant = "";
    } else {
      tenant = tenant.trim();
    }

    var validator = validatorSupplier.get();

    var current = cached.getIfPresent(tenant);
    if (current != null && !Objects.equals(validator, current.validator.get())) {
      // discard cached item, validator does not match
      cached.invalidate(tenant);
      current = null;
    }

    if (current == null) {
      // no item found or discarded -> create a new entry
      current = cached.get(tenant, n -> new CacheEntry<>(valueSupplier.get(), validator));
    }

    return current.value;
  }
}
