/* Stand-in for the framework's CDS model: the value of one annotation. */
package com.sap.cds.reflect;

public interface CdsAnnotation<T> {

	T getValue();

}
