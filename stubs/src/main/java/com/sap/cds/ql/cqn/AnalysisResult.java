/* Stand-in for the framework's ref analysis result: per segment of a ref, the entity it reaches and the key values its filter sets. */
package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsEntity;

import java.util.List;
import java.util.Map;

public final class AnalysisResult {

	private final List<ResolvedSegment> segments;

	AnalysisResult(List<ResolvedSegment> segments) {
		this.segments = List.copyOf(segments);
	}

	public ResolvedSegment target() {
		return segments.get(segments.size() - 1);
	}

	public CdsEntity targetEntity() {
		return target().type();
	}

	public Map<String, Object> targetKeyValues() {
		return target().keyValues();
	}

	public record ResolvedSegment(CqnReference.Segment segment, CdsEntity type, Map<String, Object> keyValues) {
	}

}
