package com.sap.cds.services.utils.lib.mtx;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Identifies a model variant at the model provider: the tenant (null for none), the enabled
 * feature toggles and, optionally, a service and a language. Ids with equal parts are equal, so
 * they serve as cache keys.
 */
public final class ModelId {

	private final String tenantId;
	private final Set<String> features;
	private final String serviceName;
	private final String language;

	private ModelId(Builder builder) {
		this.tenantId = builder.tenantId;
		this.features = Collections.unmodifiableSet(new TreeSet<>(builder.features));
		this.serviceName = builder.serviceName;
		this.language = builder.language;
	}

	/**
	 * @param tenantId the tenant, or null for none
	 * @return a builder for a model id of this tenant
	 */
	public static Builder create(String tenantId) {
		return new Builder(tenantId);
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * @return the names of the enabled feature toggles, sorted
	 */
	public Set<String> getFeatures() {
		return features;
	}

	public Optional<String> getServiceName() {
		return Optional.ofNullable(serviceName);
	}

	public Optional<String> getLanguage() {
		return Optional.ofNullable(language);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelId other && Objects.equals(tenantId, other.tenantId)
				&& features.equals(other.features) && Objects.equals(serviceName, other.serviceName)
				&& Objects.equals(language, other.language);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, features, serviceName, language);
	}

	@Override
	public String toString() {
		return "ModelId[tenant=" + tenantId + ", features=" + features + ", service=" + serviceName
				+ ", language=" + language + "]";
	}

	public static final class Builder {

		private final String tenantId;
		private Collection<String> features = Collections.emptySet();
		private String serviceName;
		private String language;

		private Builder(String tenantId) {
			this.tenantId = tenantId;
		}

		/**
		 * @param features the enabled feature toggles; null means none
		 * @return this builder
		 */
		public Builder features(Collection<String> features) {
			this.features = features != null ? features : Collections.emptySet();
			return this;
		}

		public Builder service(String serviceName) {
			this.serviceName = serviceName;
			return this;
		}

		public Builder language(String language) {
			this.language = language;
			return this;
		}

		public ModelId build() {
			return new ModelId(this);
		}
	}
}
