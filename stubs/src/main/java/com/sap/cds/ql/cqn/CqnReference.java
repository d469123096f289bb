/* Stand-in for the framework's CQN reference: a path of segments, each an id with an optional filter. */
package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public interface CqnReference extends CqnToken {

	List<Segment> segments();

	default String firstSegment() {
		return segments().get(0).id();
	}

	default String path() {
		return segments().stream().map(Segment::id).collect(Collectors.joining("."));
	}

	default int size() {
		return segments().size();
	}

	interface Segment {

		String id();

		Optional<CqnPredicate> filter();

	}

}
