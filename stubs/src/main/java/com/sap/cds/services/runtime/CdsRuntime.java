/*
 * Stand-in for the framework's runtime: holds the environment, the service catalog, the provided user and
 * the model, and runs code in request contexts whose unset parts default to these.
 */
package com.sap.cds.services.runtime;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

public class CdsRuntime {

	private final CdsEnvironment environment;
	private final ServiceCatalog serviceCatalog;
	private final CdsModel model;
	private UserInfo providedUserInfo = new UserInfo();

	public CdsRuntime(CdsEnvironment environment, ServiceCatalog serviceCatalog, CdsModel model) {
		this.environment = environment;
		this.serviceCatalog = serviceCatalog;
		this.model = model;
	}

	public CdsEnvironment getEnvironment() { return environment; }
	public ServiceCatalog getServiceCatalog() { return serviceCatalog; }
	public CdsModel getCdsModel() { return model; }
	public UserInfo getProvidedUserInfo() { return providedUserInfo; }
	public void setProvidedUserInfo(UserInfo userInfo) { this.providedUserInfo = userInfo; }

	public RequestContextRunner requestContext() {
		return new RequestContextRunner() {
			// Unset parts default to the runtime's provided user, empty parameters and toggles,
			// and its model, even inside an outer request context, whereas CAP Java's runner
			// inherits them from the current request context.
			private UserInfo user = providedUserInfo;
			private ParameterInfo parameters = ParameterInfo.create(Map.of());
			private FeatureTogglesInfo toggles = new FeatureTogglesInfo(List.of());
			private CdsModel runModel = model;

			public RequestContextRunner user(UserInfo user) { this.user = user; return this; }
			public RequestContextRunner parameters(ParameterInfo parameters) { this.parameters = parameters; return this; }
			public RequestContextRunner featureToggles(FeatureTogglesInfo toggles) { this.toggles = toggles; return this; }
			public RequestContextRunner model(CdsModel model) { this.runModel = model; return this; }

			public <T> T run(Function<RequestContext, T> function) {
				RequestContext context = new RequestContext(CdsRuntime.this, user, parameters, toggles, runModel);
				RequestContext previous = RequestContext.bind(context);
				try {
					return function.apply(context);
				} finally {
					RequestContext.bind(previous);
				}
			}
		};
	}

}
