/* Stand-in for the framework's older static configuration access: the CDS properties a caller set. */
package com.sap.cds.feature.config;

import com.sap.cds.feature.config.pojo.CdsProperties;

public class Properties {

	private static final CdsProperties cds = new CdsProperties();

	private Properties() {
	}

	public static CdsProperties getCds() {
		return cds;
	}

}
