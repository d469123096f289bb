/* Stand-in for the cloud SDK's loader of destinations from service bindings: a destination to the target URI (else the binding's "url"), without sign-in. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

public interface ServiceBindingDestinationLoader {

	HttpDestination getDestination(ServiceBindingDestinationOptions options);

	static ServiceBindingDestinationLoader defaultLoaderChain() {
		return options -> {
			Object uri = options.targetUri() != null ? options.targetUri()
					: options.serviceBinding().getCredentials().get("url");
			if (uri == null) {
				throw new IllegalArgumentException("No target URI for service binding " + options.serviceBinding().getName().orElse(""));
			}
			return DefaultHttpDestination.builder(uri.toString()).build();
		};
	}

}
