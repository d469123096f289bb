/* Stand-in for the framework's entity reference builder: its elements, a filter on the last segment, a path to an association. */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

public interface StructuredType<T extends StructuredType<T>> extends CqnStructuredTypeRef {

	ElementRef get(String element);

	T filter(CqnPredicate predicate);

	StructuredType<?> to(String association);

}
