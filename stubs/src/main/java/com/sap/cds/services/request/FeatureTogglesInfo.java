/* Stand-in for the framework's feature toggles of a request. */
package com.sap.cds.services.request;

import java.util.List;
import java.util.stream.Stream;

public class FeatureTogglesInfo {

	private final List<FeatureToggle> toggles;

	public FeatureTogglesInfo(List<FeatureToggle> toggles) {
		this.toggles = toggles;
	}

	public Stream<FeatureToggle> getEnabledFeatureToggles() {
		return toggles.stream().filter(FeatureToggle::isEnabled);
	}

}
