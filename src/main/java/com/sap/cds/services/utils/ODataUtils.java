/*
 * Builds OData names and target paths from CDS names and CQN references. toODataTarget picks a
 * prefix, then walks the reference's segments and appends each segment id. For a segment with a
 * filter, it visits the filter's EQ and IS comparisons, turns them into key=value pairs, orders
 * them with the comparators below and wraps them in parentheses. Segments are separated by
 * slashes.
 */
package com.sap.cds.services.utils;

import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ODataUtils {

	/**
	 * Every dot becomes an underscore, so "my.Books" yields "my_Books".
	 */
	public static String toODataName(String cdsEntityName) {
		return cdsEntityName.replace(".", "_");
	}

	public static enum TargetSerialization {
		V2,
		V4_ERROR,
		V4_HEADER,
		V4_STABLE
	}

	public static String toODataTarget(String bindingParameter, String parameter, CqnReference ref, TargetSerialization serialization) {
		// A null or empty reference returns the parameter as is, even when the parameter is null.
		List<? extends CqnReference.Segment> segments = ref == null ? Collections.emptyList() : ref.segments();
		if (segments.isEmpty()) {
			return parameter;
		}
		String prefix;
		if("cqn".equals(parameter)) {
			prefix = bindingParameter;
		} else {
			prefix = parameter;
		}
		StringBuilder target = new StringBuilder(StringUtils.isEmpty(prefix) 
				? "" 
				: (serialization == TargetSerialization.V4_HEADER ? "$Parameter/" + prefix : prefix));
		// Adds the separator only when a prefix exists and does not already end in a slash.
		if (!segments.isEmpty() && target.length() > 0 && target.charAt(target.length() - 1) != '/') {
			target.append("/");
		}
		
		for (CqnReference.Segment segment : segments) {
			target.append(segment.id());
			if (segment.filter().isPresent()) {
				target.append("(");
				List<Comparison> comparisons = new ArrayList<>();
				segment.filter().get().accept(new CqnVisitor() {

					@Override
					public void visit(CqnComparisonPredicate predicate) {
						// Only EQ and IS comparisons contribute pairs. The element-ref side gives
						// the key (its first segment only) and the other side gives the value.
						if(predicate.operator() == CqnComparisonPredicate.Operator.EQ || predicate.operator() == CqnComparisonPredicate.Operator.IS) {
							CqnValue left = predicate.left();
							CqnValue right = predicate.right();
							CqnValue value = null;
							String key = null;
							if(left instanceof CqnElementRef ref) {
								key = ref.firstSegment();
								value = right;
							} else if (right instanceof CqnElementRef ref) {
								key = ref.firstSegment();
								value = left;
							}
							if(key != null) {
								Object theValue = null;
								if(value instanceof CqnLiteral<?> literal) {
									theValue = literal.value();
									if(theValue instanceof String string){
										// A non-UUID string is quoted with inner quotes doubled,
										// so O'Neil becomes 'O''Neil'. A UUID stays bare, except
										// under V2, where it is wrapped as guid'...'.
										if(!isUUID(string)) {
											theValue = "'" + string.replace("'", "''") + "'";
										} else if(serialization == TargetSerialization.V2) {
											theValue = "guid'" + theValue + "'";
										}
									}
								} else if(value instanceof CqnNullValue) {
									theValue = "null";
								} else if(value instanceof CqnPlain plain) {
									theValue = plain.plain();
								}
								// Values that are not literals, nulls or plain expressions are
								// dropped from the key list.
								if(theValue != null) {
									comparisons.add(new Comparison(key, theValue));
								}
							}
						}
					}
				});
				Stream<Comparison> stream = comparisons.stream();
				if(serialization == TargetSerialization.V4_STABLE) {
					// Sorting is stable on this ordered stream, so STRICT's key order survives the
					// ODATA sort, which only moves IsActiveEntity to the end.
					stream = stream.sorted(STRICT);
				}
				target.append(stream.sorted(ODATA).map(Comparison::toString).collect(Collectors.joining(",")));
				
				target.append(")");
			}
			// Each segment ends with a slash, and the last slash is removed below. With prefix
			// "in", segment Books filtered by ID=1, and then author, the result is
			// "in/Books(ID=1)/author".
			target.append("/");
		}
		if(!segments.isEmpty()) {
			target.deleteCharAt(target.length() -1);
		}
		return target.toString();
	}

	private static boolean isUUID(String s) {
		try {
			UUID.fromString(s);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	private static record Comparison(String key, Object value) {
		@Override
		public final String toString() {
			return key + "=" + value;
		}
	}
	
	private static Comparator<Comparison> ODATA = new IsActiveEntityLast();
	private static Comparator<Comparison> STRICT = new StrictComparison();
	
	private static class IsActiveEntityLast implements Comparator<Comparison> {

		@Override
		public int compare(Comparison o1, Comparison o2) {
			// All keys other than IsActiveEntity compare equal here, so their incoming order is
			// kept.
			boolean o1e = o1.key.equals("IsActiveEntity");
			boolean o2e = o2.key.equals("IsActiveEntity");
			if(o1e && !o2e) {
				return 1;
			}
			if(o2e && !o1e) {
				return -1;
			}
			return 0;
		}
	} 

	private static class StrictComparison implements Comparator<Comparison> {

		@Override
		public int compare(Comparison o1, Comparison o2) {
			return o1.key.compareTo(o2.key);
		}
	}
}
