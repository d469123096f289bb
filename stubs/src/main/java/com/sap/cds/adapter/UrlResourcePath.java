/* Stand-in for the framework's URL resource path: a path, whether it is public, its public events and sub-paths. */
package com.sap.cds.adapter;

import java.util.stream.Stream;

public interface UrlResourcePath {

	String getPath();

	boolean isPublic();

	Stream<String> publicEvents();

	Stream<UrlResourcePath> subPaths();

}
