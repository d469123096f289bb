/* Stand-in for the cloud SDK's choice of whose behalf a destination acts on; only the technical provider user is used. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

public enum OnBehalfOf {
	TECHNICAL_USER_PROVIDER
}
