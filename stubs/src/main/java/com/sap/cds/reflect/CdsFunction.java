/* Stand-in for the framework's CDS model: a function, bound to an entity or unbound in a service. */
package com.sap.cds.reflect;

public interface CdsFunction extends CdsDefinition {

}
