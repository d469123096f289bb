/* Stand-in for the framework's feature toggle: a name and whether it is enabled. */
package com.sap.cds.services.request;

public record FeatureToggle(String getName, boolean isEnabled) {
}
