/*
 * Stand-in for the framework's ref analyzer: follows a ref from its root entity through the associations of the
 * model and collects, per segment, the values that its filter compares with "=" to key elements of the entity.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CqnAnalyzer {

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		List<AnalysisResult.ResolvedSegment> resolved = new ArrayList<>();
		CdsEntity entity = null;
		for (CqnReference.Segment segment : ref.segments()) {
			entity = entity == null ? model.getEntity(segment.id()) : entity.getTargetOf(segment.id());
			Map<String, Object> keyValues = new LinkedHashMap<>();
			CdsEntity target = entity;
			segment.filter().ifPresent(f -> f.accept(new CqnVisitor() {
				@Override
				public void visit(CqnComparisonPredicate comparison) {
					if (comparison.operator() == CqnComparisonPredicate.Operator.EQ) {
						put(comparison.left(), comparison.right());
						put(comparison.right(), comparison.left());
					}
				}

				private void put(CqnValue key, CqnValue value) {
					if (key instanceof CqnElementRef element && element.size() == 1
							&& target.findElement(element.firstSegment()).filter(CdsElement::isKey).isPresent()) {
						if (value instanceof CqnLiteral<?> literal) {
							keyValues.put(element.firstSegment(), literal.value());
						} else if (value instanceof CqnNullValue) {
							keyValues.put(element.firstSegment(), null);
						}
					}
				}
			}));
			resolved.add(new AnalysisResult.ResolvedSegment(segment, entity, keyValues));
		}
		return new AnalysisResult(resolved);
	}

}
