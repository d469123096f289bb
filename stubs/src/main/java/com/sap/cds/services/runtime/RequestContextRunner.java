/* Stand-in for the framework's request context runner: configures a request context and runs code within it. */
package com.sap.cds.services.runtime;

import java.util.function.Consumer;
import java.util.function.Function;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;

/**
 * CAP Java's runner also has user shortcuts such as systemUser(); this has none.
 */
public interface RequestContextRunner {

	RequestContextRunner user(UserInfo user);

	RequestContextRunner parameters(ParameterInfo parameters);

	RequestContextRunner featureToggles(FeatureTogglesInfo featureToggles);

	RequestContextRunner model(CdsModel model);

	<T> T run(Function<RequestContext, T> function);

	default void run(Consumer<RequestContext> consumer) {
		run(c -> {
			consumer.accept(c);
			return null;
		});
	}

}
