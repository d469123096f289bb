/*
 * Reads the multi-tenancy settings from the runtime's CDS properties and builds the objects needed
 * to call the sidecar. getSidecarAccess asks createClientCredentialJwtReader for a JWT reader
 * built from the first XSUAA binding's credentials. If there is none, it falls back to
 * Authenticator.NONE, then picks the V1 or V2 sidecar client by the configured version. Cache
 * parameters and Bearer header formatting are derived on their own, from configuration and input
 * only.
 */
package com.sap.cds.services.utils.mtx;

import com.sap.cds.mtx.impl.Authenticator;
import com.sap.cds.mtx.impl.CacheParams;
import com.sap.cds.mtx.impl.ClientCredentialJwtAccess;
import com.sap.cds.mtx.impl.ClientCredentialJwtReader;
import com.sap.cds.mtx.impl.SidecarAccess;
import com.sap.cds.mtx.impl.SidecarAccessV1;
import com.sap.cds.mtx.impl.SidecarAccessV2;
import com.sap.cds.mtx.impl.XsuaaParams;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.ServiceBinding;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.XsuaaUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtxUtils {

	private static final Logger logger = LoggerFactory.getLogger(MtxUtils.class);

	private static final String BEARER_TOKEN_PREFIX = "Bearer ";

	private final CdsRuntime runtime;
	private final XsuaaUtils xsuaaUtils;

	public MtxUtils(CdsRuntime runtime) {
		this.runtime = runtime;
		this.xsuaaUtils = new XsuaaUtils(runtime);
	}

	private String getSidecarUrl() {
		CdsProperties.MultiTenancy config = runtime.getEnvironment().getCdsProperties().getMultiTenancy();
		return config.getSidecar().getUrl();
	}
	
	/**
	 * Checks only for a null deployer URL, unlike mtxEnabled, which goes through
	 * StringUtils.isEmpty on the sidecar URL.
	 */
	public boolean dynamicDeployerEnabled() {
		return runtime.getEnvironment().getCdsProperties().getMultiTenancy().getDeployer().getUrl() != null;
	}

	public boolean mtxEnabled() {
		return !StringUtils.isEmpty(getSidecarUrl());
	}

	/**
	 * Returns null when no sidecar URL is configured, so callers must handle a null result.
	 */
	public SidecarAccess getSidecarAccess() {
		
		if (!mtxEnabled()) {
			return null;
		}
		
		ClientCredentialJwtReader jwtReader = createClientCredentialJwtReader();
		Authenticator authentication;
		if (jwtReader == null) {
			logger.debug("Found no UAA binding: No JWT token can be returned");
			authentication = Authenticator.NONE;
		} else {
			authentication = new ClientCredentialJwtAccess(jwtReader);
		}
		
		// Only version 1 selects SidecarAccessV1; any other value, such as 2 or 3, yields
		// SidecarAccessV2.
		if (runtime.getEnvironment().getCdsProperties().getMultiTenancy().getSidecar().getVersion() == 1) {
			return new SidecarAccessV1(getSidecarUrl(), authentication);
		} else {
			return new SidecarAccessV2(getSidecarUrl(), authentication);
		}
	}

	/**
	 * @return the {@code ClientCredentialJwtReader} instance for the first XSUAA service binding
	 * or null if no such binding exists or multi tenancy was not configured
	 */
	public ClientCredentialJwtReader createClientCredentialJwtReader() {
		
		if (!mtxEnabled()) {
			return null;
		}
		
		List<ServiceBinding> uaaBindings = xsuaaUtils.getXsuaaServiceBindings();
		if (!uaaBindings.isEmpty()) {
			// Only the first XSUAA binding is used; any further bindings are ignored.
			ServiceBinding uaaInstance = uaaBindings.get(0);
			return createClientCredentialJwtReader((uaaUrl, clientId, clientSecret)
					-> new ClientCredentialJwtReader(new XsuaaParams(uaaUrl, clientId, clientSecret)), uaaInstance.getCredentials());
		} else {
			return null;
		}
	}

	/**
	 * Missing credential keys pass null to the creator, and a non-String value makes the cast
	 * throw ClassCastException.
	 */
	public <T> T createClientCredentialJwtReader(ClientCredentialJwtCreator<T> creator, Map<String, Object> credentials) {
		String uaaUrl = (String) credentials.get("url");
		String clientId = (String) credentials.get("clientid");
		String clientSecret = (String) credentials.get("clientsecret");

		return creator.createClientCredentialJwtProvider(uaaUrl, clientId, clientSecret);
	}
	
	public CacheParams getCacheParams() {
		CdsProperties.MultiTenancy.Sidecar.Cache cache = runtime.getEnvironment().getCdsProperties().getMultiTenancy().getSidecar().getCache();
		long maximumSize = cache.getMaxSize();
		long expirationDuration = cache.getExpirationTime();
		long refreshDuration = cache.getRefreshTime();
		
		// Configured times are taken as seconds, so an expiration time of 3600 becomes a one-hour
		// Duration.
		return new CacheParams(maximumSize, Duration.ofSeconds(expirationDuration), Duration.ofSeconds(refreshDuration),
				false);
	}
	
	public String getBearerAuthorizationHeader(String jwt) {
		String authz = jwt;
		// The prefix check is case-sensitive: null is returned unchanged, "abc" becomes "Bearer
		// abc", and "bearer abc" becomes "Bearer bearer abc".
		if ((jwt != null) && !jwt.startsWith(BEARER_TOKEN_PREFIX)) {
			authz = BEARER_TOKEN_PREFIX + authz;
		}
		return authz;
	}
	
	/**
	 * Lets callers choose what is built from the three credential values, as the lambda in
	 * createClientCredentialJwtReader does.
	 */
	@FunctionalInterface
	public interface ClientCredentialJwtCreator<T> {
		T createClientCredentialJwtProvider(String uaaUrl, String clientId, String clientSecret);
	}

}
