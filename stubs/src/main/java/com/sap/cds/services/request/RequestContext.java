/*
 * Stand-in for the framework's request context: user, parameters, feature toggles, model and service catalog
 * of the request that the current thread runs, bound by RequestContextRunner.run.
 */
package com.sap.cds.services.request;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.runtime.CdsRuntime;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private final CdsRuntime runtime;
	private final UserInfo userInfo;
	private final ParameterInfo parameterInfo;
	private final FeatureTogglesInfo featureTogglesInfo;
	private final CdsModel model;

	public RequestContext(CdsRuntime runtime, UserInfo userInfo, ParameterInfo parameterInfo,
			FeatureTogglesInfo featureTogglesInfo, CdsModel model) {
		this.runtime = runtime;
		this.userInfo = userInfo;
		this.parameterInfo = parameterInfo;
		this.featureTogglesInfo = featureTogglesInfo;
		this.model = model;
	}

	public static boolean isActive() {
		return current.get() != null;
	}

	/**
	 * @return the context bound to this thread, or else one of the runtime's defaults
	 */
	public static RequestContext getCurrent(CdsRuntime runtime) {
		return isActive() ? current.get() : runtime.requestContext().run(c -> c);
	}

	/**
	 * Binds this context to the thread, and returns the one that was bound before.
	 */
	public static RequestContext bind(RequestContext context) {
		RequestContext previous = current.get();
		current.set(context);
		return previous;
	}

	public CdsRuntime getCdsRuntime() { return runtime; }
	public UserInfo getUserInfo() { return userInfo; }
	public ParameterInfo getParameterInfo() { return parameterInfo; }
	public FeatureTogglesInfo getFeatureTogglesInfo() { return featureTogglesInfo; }
	public CdsModel getModel() { return model; }
	public ServiceCatalog getServiceCatalog() { return runtime.getServiceCatalog(); }

}
