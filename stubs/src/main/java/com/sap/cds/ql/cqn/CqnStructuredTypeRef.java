/* Stand-in for the framework's CQN entity reference: an entity followed by associations, e.g. S.Orders[ID=1]/items. */
package com.sap.cds.ql.cqn;

public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

}
