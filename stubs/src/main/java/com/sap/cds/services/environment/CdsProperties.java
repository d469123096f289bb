/*
 * Stand-in for the framework's configuration properties: plain nested classes with the defaults the
 * library expects, the getters it calls and setters so a caller can configure them.
 */
package com.sap.cds.services.environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the framework, which fills these properties from the application's configuration, this
 * stub starts every value at its field default and changes it only through the setters a caller
 * invokes.
 */
public class CdsProperties {

	private final Locales locales = new Locales();
	private final Security security = new Security();
	private final UnifiedCustomerLandscape ucl = new UnifiedCustomerLandscape();
	private final Model model = new Model();
	private final MultiTenancy multiTenancy = new MultiTenancy();
	private final Application application = new Application();
	private final Outbox outbox = new Outbox();
	private final Messaging messaging = new Messaging();

	public Locales getLocales() { return locales; }
	public Security getSecurity() { return security; }
	public UnifiedCustomerLandscape getUcl() { return ucl; }
	public Model getModel() { return model; }
	public MultiTenancy getMultiTenancy() { return multiTenancy; }
	public Application getApplication() { return application; }
	public Outbox getOutbox() { return outbox; }
	public Messaging getMessaging() { return messaging; }

	public static class Enablement {
		private boolean enabled;

		public Enablement(boolean enabled) { this.enabled = enabled; }
		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
	}

	public static class Locales {
		private final Normalization normalization = new Normalization();

		public Normalization getNormalization() { return normalization; }

		public static class Normalization {
			private boolean defaults = true;
			private List<String> includeList = new ArrayList<>();

			public boolean isDefaults() { return defaults; }
			public void setDefaults(boolean defaults) { this.defaults = defaults; }
			public List<String> getIncludeList() { return includeList; }
			public void setIncludeList(List<String> includeList) { this.includeList = includeList; }
		}
	}

	public static class Security {
		private final Authentication authentication = new Authentication();
		private boolean logPotentiallySensitive;

		public Authentication getAuthentication() { return authentication; }
		public boolean isLogPotentiallySensitive() { return logPotentiallySensitive; }
		public void setLogPotentiallySensitive(boolean value) { this.logPotentiallySensitive = value; }

		public static class Authentication {
			private String mode = "model-strict";
			private String clientCertificateHeader = "X-Forwarded-Client-Cert";
			private boolean authenticateMetadataEndpoints = true;
			private final Enablement internalUserAccess = new Enablement(false);

			public String getMode() { return mode; }
			public void setMode(String mode) { this.mode = mode; }
			public String getClientCertificateHeader() { return clientCertificateHeader; }
			public void setClientCertificateHeader(String header) { this.clientCertificateHeader = header; }
			public boolean isAuthenticateMetadataEndpoints() { return authenticateMetadataEndpoints; }
			public void setAuthenticateMetadataEndpoints(boolean value) { this.authenticateMetadataEndpoints = value; }
			public Enablement getInternalUserAccess() { return internalUserAccess; }
		}
	}

	public static class UnifiedCustomerLandscape {
		private final X509 x509 = new X509();

		public X509 getX509() { return x509; }

		public static class X509 {
			private String certIssuer;
			private String certSubject;

			public String getCertIssuer() { return certIssuer; }
			public void setCertIssuer(String certIssuer) { this.certIssuer = certIssuer; }
			public String getCertSubject() { return certSubject; }
			public void setCertSubject(String certSubject) { this.certSubject = certSubject; }
		}
	}

	public static class Model {
		private final Provider provider = new Provider();

		public Provider getProvider() { return provider; }

		public static class Provider {
			private String url;
			private boolean extensibility;
			private boolean toggles;
			private final Cache cache = new Cache();

			public String getUrl() { return url; }
			public void setUrl(String url) { this.url = url; }
			public boolean isExtensibility() { return extensibility; }
			public void setExtensibility(boolean extensibility) { this.extensibility = extensibility; }
			public boolean isToggles() { return toggles; }
			public void setToggles(boolean toggles) { this.toggles = toggles; }
			public Cache getCache() { return cache; }

			public static class Cache {
				private int maxSize = 20;
				private int expirationTime = 600;
				private int refreshTime = 60;

				public int getMaxSize() { return maxSize; }
				public void setMaxSize(int maxSize) { this.maxSize = maxSize; }
				public int getExpirationTime() { return expirationTime; }
				public void setExpirationTime(int seconds) { this.expirationTime = seconds; }
				public int getRefreshTime() { return refreshTime; }
				public void setRefreshTime(int seconds) { this.refreshTime = seconds; }
			}
		}
	}

	public static class MultiTenancy {
		private final Sidecar sidecar = new Sidecar();

		public Sidecar getSidecar() { return sidecar; }

		public static class Sidecar {
			private String url;

			public String getUrl() { return url; }
			public void setUrl(String url) { this.url = url; }
		}
	}

	public static class Application {
		private final Map<String, ApplicationServiceConfig> services = new HashMap<>();

		public ApplicationServiceConfig getService(String name) {
			return services.computeIfAbsent(name, ApplicationServiceConfig::new);
		}

		public static class ApplicationServiceConfig {
			private final String name;
			private final Serve serve = new Serve();

			public ApplicationServiceConfig(String name) { this.name = name; }
			public String getName() { return name; }
			public Serve getServe() { return serve; }
		}

		public static class Serve {
			private boolean ignore;
			private String path;
			private List<String> protocols = new ArrayList<>();
			private List<Endpoint> endpoints = new ArrayList<>();

			public boolean isIgnore() { return ignore; }
			public void setIgnore(boolean ignore) { this.ignore = ignore; }
			public String getPath() { return path; }
			public void setPath(String path) { this.path = path; }
			public List<String> getProtocols() { return protocols; }
			public void setProtocols(List<String> protocols) { this.protocols = protocols; }
			public List<Endpoint> getEndpoints() { return endpoints; }
			public void setEndpoints(List<Endpoint> endpoints) { this.endpoints = endpoints; }
		}

		public static class Endpoint {
			private final String protocol;
			private final String path;

			public Endpoint(String protocol, String path) { this.protocol = protocol; this.path = path; }
			public String getProtocol() { return protocol; }
			public String getPath() { return path; }
		}
	}

	public static class Outbox {
		private final Persistent persistent = new Persistent();

		public Persistent getPersistent() { return persistent; }

		public static class Persistent {
			private final Enablement providerTenant = new Enablement(false);

			public Enablement getProviderTenant() { return providerTenant; }
		}
	}

	/**
	 * Unlike the framework's messaging properties, which also look up per-service configurations
	 * by name, this stub keeps no such collection, so a MessagingServiceConfig exists only where a
	 * caller constructs one.
	 */
	public static class Messaging {
		private boolean resetQueues;

		public boolean isResetQueues() { return resetQueues; }
		public void setResetQueues(boolean resetQueues) { this.resetQueues = resetQueues; }

		public static class MessagingServiceConfig {
			private final String name;
			private String format;
			private String publishPrefix;
			private String subscribePrefix;
			private final Connection connection = new Connection();
			private final MessagingOutbox outbox = new MessagingOutbox();
			private final Queue queue = new Queue();

			public MessagingServiceConfig(String name) { this.name = name; }
			public String getName() { return name; }
			public String getFormat() { return format; }
			public void setFormat(String format) { this.format = format; }
			public String getPublishPrefix() { return publishPrefix; }
			public void setPublishPrefix(String prefix) { this.publishPrefix = prefix; }
			public String getSubscribePrefix() { return subscribePrefix; }
			public void setSubscribePrefix(String prefix) { this.subscribePrefix = prefix; }
			public Connection getConnection() { return connection; }
			public MessagingOutbox getOutbox() { return outbox; }
			public Queue getQueue() { return queue; }
		}

		public static class Connection {
			private boolean dedicated;
			private Map<String, String> properties = new HashMap<>();

			public boolean isDedicated() { return dedicated; }
			public void setDedicated(boolean dedicated) { this.dedicated = dedicated; }
			public Map<String, String> getProperties() { return properties; }
			public void setProperties(Map<String, String> properties) { this.properties = properties; }
		}

		public static class MessagingOutbox extends Enablement {
			private final Enablement persistent = new Enablement(true);

			public MessagingOutbox() { super(false); }
			public Enablement getPersistent() { return persistent; }
		}

		public static class Queue {
			private String name;
			private Map<String, String> properties = new HashMap<>();

			public String getName() { return name; }
			public void setName(String name) { this.name = name; }
			public Map<String, String> getProperties() { return properties; }
			public void setProperties(Map<String, String> properties) { this.properties = properties; }
		}
	}

}
