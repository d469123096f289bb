/* Stand-in for the security client library's client identity: client id with a secret or a certificate. */
package com.sap.cloud.security.config;

public record ClientIdentity(String id, String secret, String certificate) {

	public boolean isCertificateBased() {
		return certificate != null;
	}

	public String getCertificate() {
		return certificate;
	}

}
