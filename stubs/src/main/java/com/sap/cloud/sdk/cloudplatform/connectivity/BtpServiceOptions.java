/* Stand-in for the cloud SDK's service binding options: only the target URI of an authentication service binding. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

public final class BtpServiceOptions {

	private BtpServiceOptions() {
	}

	public record AuthenticationServiceOptions(String targetUri) {

		public static AuthenticationServiceOptions withTargetUri(String targetUri) {
			return new AuthenticationServiceOptions(targetUri);
		}
	}

}
