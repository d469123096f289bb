/* Stand-in for the framework's CDS model: an event with its elements. */
package com.sap.cds.reflect;

public interface CdsEvent extends CdsStructuredType {

}
