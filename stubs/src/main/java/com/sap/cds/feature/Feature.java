/* Stand-in for the framework's feature: a named plug-in found through java.util.ServiceLoader. */
package com.sap.cds.feature;

public interface Feature {

	String getFeatureName();

}
