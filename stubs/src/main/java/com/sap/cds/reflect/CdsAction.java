/* Stand-in for the framework's CDS model: an action, bound to an entity or unbound in a service. */
package com.sap.cds.reflect;

public interface CdsAction extends CdsDefinition {

}
