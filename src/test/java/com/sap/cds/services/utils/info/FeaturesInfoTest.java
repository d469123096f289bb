/*
 * Checks that FeaturesInfo is named "features" and that, at LOW detail, its list contains the name
 * of the TestFeature declared here.
 */
package com.sap.cds.services.utils.info;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.feature.Feature;

class FeaturesInfoTest {

	/**
	 * Feature implementation whose only job is to report the name the test looks for.
	 */
	public static class TestFeature implements Feature {
		@Override
		public String getFeatureName() {
			return "test-feature";
		}
	}

	@Test
	void reportsLoadedFeatureNames() {
		FeaturesInfo info = new FeaturesInfo();
		assertEquals("features", info.name());
		assertTrue(((List<?>) info.info(CdsInfo.Details.LOW)).contains("test-feature"));
	}
}
