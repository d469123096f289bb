/* Stand-in for the framework's feature loader: the features that java.util.ServiceLoader finds. */
package com.sap.cds.feature;

import java.util.ServiceLoader;
import java.util.stream.Stream;

public class FeatureLoader {

	private FeatureLoader() {
	}

	public static Stream<Feature> loadedFeatures() {
		return ServiceLoader.load(Feature.class).stream().map(ServiceLoader.Provider::get);
	}

}
