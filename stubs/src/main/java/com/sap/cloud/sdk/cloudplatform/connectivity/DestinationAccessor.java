/* Stand-in for the cloud SDK's destination lookup by name: a registry that callers fill with named destinations. */
package com.sap.cloud.sdk.cloudplatform.connectivity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class DestinationAccessor {

	private static final Map<String, HttpDestination> DESTINATIONS = new ConcurrentHashMap<>();

	private DestinationAccessor() {
	}

	/** Registers the destination under its name, replacing one of the same name. */
	public static void register(HttpDestination destination) {
		String name = destination.getName()
				.orElseThrow(() -> new IllegalArgumentException("A registered destination needs a name"));
		DESTINATIONS.put(name, destination);
	}

	public static Optional<HttpDestination> getDestination(String name) {
		return Optional.ofNullable(DESTINATIONS.get(name));
	}

}
