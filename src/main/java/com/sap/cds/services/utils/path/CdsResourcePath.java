/*
 * Read-only view of a CDS definition with its dotted path, public flag, publicly allowed events
 * and nested sub-paths; hasType tests the definition's class.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.reflect.CdsDefinition;

import java.util.stream.Stream;

/**
 * Structure for paths to a CDS definition
 */
public interface CdsResourcePath {

	String getPath();

	boolean isPublic();

	Stream<String> publicEvents();

	Stream<CdsResourcePath> subPaths();

	CdsDefinition getCdsDefinition();

	default <T extends CdsDefinition> boolean hasType(Class<T> clazz) {
		return clazz.isInstance(getCdsDefinition());
	}

}
