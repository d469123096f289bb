/* Stand-in for the cloud SDK's options of a destination made from a service binding: the binding, a target URI, on whose behalf. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

public record ServiceBindingDestinationOptions(ServiceBinding serviceBinding, String targetUri, OnBehalfOf onBehalfOf) {

	public static Builder forService(ServiceBinding binding) {
		return new Builder(binding);
	}

	public static final class Builder {

		private final ServiceBinding binding;
		private String targetUri;
		private OnBehalfOf onBehalfOf = OnBehalfOf.TECHNICAL_USER_PROVIDER;

		private Builder(ServiceBinding binding) {
			this.binding = binding;
		}

		public Builder withOption(BtpServiceOptions.AuthenticationServiceOptions option) {
			this.targetUri = option.targetUri();
			return this;
		}

		public Builder onBehalfOf(OnBehalfOf onBehalfOf) {
			this.onBehalfOf = onBehalfOf;
			return this;
		}

		public ServiceBindingDestinationOptions build() {
			return new ServiceBindingDestinationOptions(binding, targetUri, onBehalfOf);
		}
	}

}
