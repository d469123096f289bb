package com.sap.cds.services.utils.model;

import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.mt.ExtensibilityService;
import com.sap.cds.services.mt.ModelChangedEventContext;
import com.sap.cds.services.request.FeatureToggle;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.IdentityUtils;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.mtx.impl.CacheParams;
import com.sap.cds.services.utils.lib.mtx.impl.MetaDataAccessorImpl;
import com.sap.cds.services.utils.lib.mtx.impl.ModelProviderAccess;
import com.sap.cds.services.utils.lib.mtx.impl.SidecarAccess;
import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.sdk.cloudplatform.connectivity.BtpServiceOptions;
import com.sap.cloud.sdk.cloudplatform.connectivity.DefaultHttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.OnBehalfOf;
import com.sap.cloud.sdk.cloudplatform.connectivity.ServiceBindingDestinationLoader;
import com.sap.cloud.sdk.cloudplatform.connectivity.ServiceBindingDestinationOptions;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds some utility methods for setting up dynamic models.
 * <p>
 * A dynamic model depends on the current multi-tenant and/or feature toggle context.
 * </p>
 */
public class DynamicModelUtils {

	private static final Logger logger = LoggerFactory.getLogger(DynamicModelUtils.class);

	private final CdsRuntime runtime;
	private final CdsProperties.Model.Provider providerConfig;
	private final CdsProperties.MultiTenancy.Sidecar sidecarConfig;
	private final IdentityUtils identityUtils;

	public DynamicModelUtils(CdsRuntime runtime) {
		this.runtime = runtime;
		providerConfig = runtime.getEnvironment().getCdsProperties().getModel().getProvider();
		sidecarConfig = runtime.getEnvironment().getCdsProperties().getMultiTenancy().getSidecar();
		identityUtils = new IdentityUtils(runtime);
	}

	/**
	 * Determines whether the static runtime model should be used.
	 * <p>
	 * The static runtime model should be used if the extensibility and feature definitions of the model provider shall not be used.
	 * </p>
	 * @return Returns true if the static runtime model should be used.
	 */
	public boolean useStaticModel() {
		RequestContext requestContext = RequestContext.getCurrent(runtime);
		return useStaticModel(requestContext.getUserInfo(), requestContext.getFeatureTogglesInfo());
	}

	/**
	 * Determines whether the static runtime model should be used.
	 * <p>
	 * The static runtime model should be used if the extensibility and feature definitions of the model provider shall not be used.
	 * The provided user info and toggle info are used for this.
	 * </p>
	 * @param userInfo User info which provides the tenant information for extensibility.
	 * @param featureTogglesInfo Feature toggles info which provides the toggle info for features.
	 * @return Returns true if the static runtime model should be used.
	 */
	public boolean useStaticModel(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
		boolean hasAllToggles = featureTogglesInfo.getEnabledFeatureToggles()
				.anyMatch(t -> t.getName().trim().equals("*"));
		return
			(!providerConfig.isExtensibility() || userInfo.getTenant() == null) &&
			(!providerConfig.isToggles() || hasAllToggles);
	}

	/**
	 * Prepares the dynamic model identifier from the given user info and feature toggles info.
	 * @param userInfo User info which provides the tenant information for extensibility. Will be ignored unless extensibility configuration is enabled.
	 * @param featureTogglesInfo Feature toggles info which provides the toggle info for features. Will be ignored unless toggle feature configuration is enabled.
	 * @return Returns a builder for the dynamic model identifier.
	 */
	public ModelId.Builder prepareModelId(UserInfo userInfo, FeatureTogglesInfo featureTogglesInfo) {
		String tenant = providerConfig.isExtensibility() ? userInfo.getTenant() : null;
		Set<String> features = providerConfig.isToggles()
				? featureTogglesInfo.getEnabledFeatureToggles().map(FeatureToggle::getName).collect(Collectors.toSet())
				: Collections.emptySet();

		return ModelId.create(tenant).features(features);
	}

	/**
	 * Determines whether a model provider to be used with extensibility or feature definitions is enabled.
	 * <p>
	 * That means, the model provider URL must be set, and extensibility or feature support is enabled.
	 * </p>
	 * @return Returns true if a model provider to be used with extensibility or feature definitions is enabled.
	 */
	public boolean isModelProviderEnabled() {
		return !StringUtils.isEmpty(getModelProviderUrl()) &&
			(providerConfig.isExtensibility() || providerConfig.isToggles());
	}

	/**
	 * Returns the model provider URL.
	 * <p>
	 * If the model provider URL is not configured, the sidecar URL is used as fallback.
	 * </p>
	 * @return Returns the model provider URL.
	 */
	public String getModelProviderUrl() {
		return !StringUtils.isEmpty(providerConfig.getUrl()) ? providerConfig.getUrl() : sidecarConfig.getUrl();
	}

	/**
	 * Creates a dynamic model accessor for the configured model provider.
	 * @param <T> The type of the EDMX model.
	 * @param strToEdmx Callback to create EDMX from a string
	 * @param strToModel Callback to create a CDS model from a string
	 * @param strToI18n Callback to create translation resources from a string
	 * @return Returns the dynamic model accessor.
	 */
	public <T> MetaDataAccessor<T> createMetadataAccessor(
			MetaDataAccessorImpl.EdmxModelCreator<T> strToEdmx,
			MetaDataAccessorImpl.CdsModelCreator strToModel,
			MetaDataAccessorImpl.I18nResourceCreator strToI18n) {

		SidecarAccess sidecarAccess = new ModelProviderAccess(getResilienceConfig());
		CacheParams cacheParams = getCacheParams(providerConfig.getCache());
		MetaDataAccessor<T> accessor = new MetaDataAccessorImpl<>(
				new MetaDataAccessorImpl.MetaDataAccessorConfig.Builder()
					.sidecarAccess(sidecarAccess)
					.cacheParams(cacheParams)
					.strToEdmx(strToEdmx)
					.strToModel(strToModel)
					.strToI18n(strToI18n)
					.build(),
				null);

		if (accessor != null) {
			// refresh metadata on extensibility events
			ExtensibilityService extService = runtime.getServiceCatalog().getService(
					ExtensibilityService.class,
					"ExtensibilityService$Default");
			if (extService != null) {
				extService.on("MODEL_CHANGED", null, context -> {
					String tenant = context.getUserInfo().getTenant();
					Instant changedAt = context.as(ModelChangedEventContext.class).getTimestamp();
					int maxAge = changedAt == null ? 0 : (int) Duration.between(changedAt, Instant.now()).toSeconds();
					accessor.refresh(tenant, maxAge);
				});
			}
		}

		return accessor;
	}

	private CacheParams getCacheParams(CdsProperties.Model.Provider.Cache cache) {
		long maximumSize = cache.getMaxSize();
		long expirationDuration = cache.getExpirationTime();
		long refreshDuration = cache.getRefreshTime();
		return new CacheParams(maximumSize, Duration.ofSeconds(expirationDuration), Duration.ofSeconds(refreshDuration), false, false);
	}

	public ResilienceConfig getResilienceConfig() {
		return ResilienceConfig.builder()
				.numOfRetries(3)
				.baseWaitTime(Duration.ofMillis(500))
				.waitTimeCalculation(ResilienceConfig.WaitTimeCalculation.LINEAR)
				.build();
	}

	@SuppressWarnings("null")
	public HttpDestination createSidecarDestination(String destinationName, String targetUrl) {
		List<ServiceBinding> uaaBindings = identityUtils.getXsuaaServiceBindings();
		ServiceBinding binding;
		if (!uaaBindings.isEmpty()) {
			binding = uaaBindings.get(0);
		} else {
			if (identityUtils.getIasServiceBindings().isEmpty()) {
				logger.debug("Initializing MTX sidecar destination '{}' without service binding.", destinationName);
				return DefaultHttpDestination.builder(targetUrl)
						.name(destinationName)
						.build();
			}

			binding = identityUtils.getIasServiceBindings().get(0);
		}

		logger.debug("Initializing MTX sidecar destination '{}' using service binding '{}'.", destinationName, binding.getName().get());

		HttpDestination http = ServiceBindingDestinationLoader.defaultLoaderChain()
			.getDestination(
				ServiceBindingDestinationOptions.forService(binding)
					.withOption(BtpServiceOptions.AuthenticationServiceOptions.withTargetUri(targetUrl))
					.onBehalfOf(OnBehalfOf.TECHNICAL_USER_PROVIDER)
					.build());

		return DefaultHttpDestination.fromDestination(http)
				.name(destinationName)
				.build();
	}

}
