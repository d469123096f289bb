/* Stand-in for the framework's application info: the application's name and id. */
package com.sap.cds.services.environment;

public record ApplicationInfo(String getName, String getId) {
}
