/*
 * Reports the names of all loaded features as the "features" info entry, returning the same list
 * for every requested detail level.
 */
package com.sap.cds.services.utils.info;

import com.sap.cds.feature.Feature;
import com.sap.cds.feature.FeatureLoader;

import java.util.List;
import java.util.stream.Collectors;

public class FeaturesInfo implements CdsInfo {

  @Override
  public String name() {
    return "features";
  }

  @Override
  public List<String> info(Details flavor) {

    // If no features are loaded, the result is an empty list.
    return FeatureLoader.loadedFeatures().map(Feature::getFeatureName).collect(Collectors.toList());
  }
}
