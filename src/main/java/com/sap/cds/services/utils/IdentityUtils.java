package com.sap.cds.services.utils;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.List;

/**
 * Finds the service bindings of the identity services in the runtime's environment.
 */
public class IdentityUtils {

	private static final String XSUAA = "xsuaa";
	private static final String IAS = "identity";

	private final CdsRuntime runtime;

	public IdentityUtils(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * @return the bindings of the service {@code xsuaa}, in the order of the environment
	 */
	public List<ServiceBinding> getXsuaaServiceBindings() {
		return getServiceBindings(XSUAA);
	}

	/**
	 * @return the bindings of the service {@code identity}, in the order of the environment
	 */
	public List<ServiceBinding> getIasServiceBindings() {
		return getServiceBindings(IAS);
	}

	private List<ServiceBinding> getServiceBindings(String serviceName) {
		return runtime.getEnvironment().getServiceBindings()
				.filter(b -> b.getServiceName().map(serviceName::equals).orElse(false))
				.toList();
	}

}
