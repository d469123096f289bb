/* Stand-in for the security client library's SSL context factory: it returns the JDK's default context (no client certificate is loaded). */
package com.sap.cloud.security.mtls;

import com.sap.cloud.security.config.ClientIdentity;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public final class SSLContextFactory {

	private static final SSLContextFactory INSTANCE = new SSLContextFactory();

	public static SSLContextFactory getInstance() {
		return INSTANCE;
	}

	public SSLContext create(ClientIdentity identity) throws GeneralSecurityException, IOException {
		return SSLContext.getDefault();
	}

}
