/*
 * Stand-in for the framework's CDS model: a named definition. The qualifier is the service whose name prefixes
 * the qualified name (else the part before the last dot), the name is the rest.
 */
package com.sap.cds.reflect;

public interface CdsDefinition extends CdsAnnotatable {

	String getName();

	String getQualifiedName();

	String getQualifier();

}
