/* Stand-in for the framework's model helpers: the structured type that the segments of a ref lead to from a root type. */
package com.sap.cds.util;

import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;

public final class CdsModelUtils {

	private CdsModelUtils() {
	}

	// follows each segment as an association; a first segment that names the root itself (an entity ref) is skipped
	public static CdsStructuredType target(CdsStructuredType root, List<? extends CqnReference.Segment> segments) {
		CdsStructuredType target = root;
		for (int i = 0; i < segments.size(); i++) {
			String id = segments.get(i).id();
			if (i > 0 || !id.equals(root.getQualifiedName())) {
				target = target.getTargetOf(id);
			}
		}
		return target;
	}

}
