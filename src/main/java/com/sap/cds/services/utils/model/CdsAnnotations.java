package com.sap.cds.services.utils.model;

import com.sap.cds.impl.parser.ExprParser;
import com.sap.cds.ql.BooleanValue;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** Convenience enum for commonly used annotations. */
public enum CdsAnnotations {
	
	RESTRICT(null, "restrict"),  // type: List<Map<String, Object>>
	REQUIRES(null, "requires"),  // type: String or List<String>
	READONLY(false, "readonly"),
	INSERTONLY(false, "insertonly"),
	INSERTABLE(true, "Capabilities.Insertable", "Capabilities.InsertRestrictions.Insertable"),
	UPDATABLE(true, "Capabilities.Updatable", "Capabilities.UpdateRestrictions.Updatable"),
	DELETABLE(true, "Capabilities.Deletable", "Capabilities.DeleteRestrictions.Deletable"),
	READABLE(true, "Capabilities.Readable", "Capabilities.ReadRestrictions.Readable"),
	UPDATABLE_DELTA(false, "Capabilities.UpdateRestrictions.DeltaUpdateSupported"),
	EXPAND_MAX_LEVELS(-1, "@Capabilities.ExpandRestrictions.MaxLevels"),
	EXPANDABLE(true, "@Capabilities.ExpandRestrictions.Expandable"),
	NON_EXPANDABLE_PROPERTIES(List.of(), "@Capabilities.ExpandRestrictions.NonExpandableProperties"),
	REQUIRED_FILTER_PROPERTIES(List.of(), "@Capabilities.FilterRestrictions.RequiredProperties"),
	NON_FILTERABLE_PROPERTIES(List.of(),"@Capabilities.FilterRestrictions.NonFilterableProperties"),
	FILTERABLE(true, "@Capabilities.FilterRestrictions.Filterable"),
	REQUIRES_FILTER(false, "@Capabilities.FilterRestrictions.RequiresFilter"),
	AUTOEXPOSED(false, "cds.autoexposed"),
	AUTOEXPOSE(false, "cds.autoexpose"),
	ON_INSERT(null, "cds.on.insert", "odata.on.insert"),
	ON_UPDATE(null, "cds.on.update", "odata.on.update"),
	INAPPLICABLE(false, "inapplicable", "disabled"),
	INAPPLICABLE_MESSAGE(null, "inapplicable.message", "disabled.message"),
	MANDATORY(false, "mandatory", "Common.FieldControl.Mandatory", "FieldControl.Mandatory"),
	MANDATORY_MESSAGE(null, "mandatory.message"),
	FIELD_CONTROL_READONLY(false, "Common.FieldControl.ReadOnly", "FieldControl.ReadOnly"),
	COMMON_FIELDCONTROL(null, "Common.FieldControl"),
	ASSERT_RANGE(false, "assert.range"),
	ASSERT_RANGE_MESSAGE(null, "assert.range.message"),
	ASSERT_FORMAT(false, "assert.format"),
	ASSERT_FORMAT_MESSAGE(null, "assert.format.message"),
	ASSERT_NOTNULL(true, "assert.notNull"),
	ASSERT_CONSTRAINT(false, "assert.constraint"),
	ASSERT(null, "assert"),
	ASSERT_TARGET(false, "assert.target"),
	QUERY_LIMIT_DEFAULT(null, "cds.query.limit.default", "cds.query.limit"),
	QUERY_LIMIT_MAX(null, "cds.query.limit.max"),
	DEFAULT_ORDER(null, "cds.default.order",  "odata.default.order"),
	CORE_COMPUTED(false, "Core.Computed"),
	CORE_IMMUTABLE(false, "Core.Immutable"),
	CORE_MEDIA_TYPE(null, "Core.MediaType"),
	CORE_CONTENT_DISPOSITION_FILENAME(null, "Core.ContentDisposition.Filename"),
	CORE_CONTENT_DISPOSITION_TYPE(null, "Core.ContentDisposition.Type"),
	SINGLETON(false, "odata.singleton", "odata.singleton.nullable"),
	DRAFT_ANNOTATION(false, "odata.draft.enabled"),
	DRAFT_ROOT_NEW_ACTION(null, "Common.DraftRoot.NewAction"),
	DRAFT_PREPARE_ANNOTATION(null, "Common.DraftNode.PreparationAction"),
	DRAFT_PERSISTENCE_ANNOTATION(null, "odata.draft.persistence"),
	DRAFT_GC_ENABLED(true, "odata.draft.gc"),
	ODATA_FOREIGN_KEY_FOR(null, "odata.foreignKey4"), 
	ODATA_APPLY_TRANSFORMATIONS(false, "odata.apply.transformations"),
	PATH(null, "endpoints.path", "path"),
	PROTOCOLS(null, "endpoints.protocol", "protocols", "protocol"),
	PROTOCOL_ODATA_V4(null, "odata", "odata.v4", "protocol.odata", "protocol.odata.v4"),
	PROTOCOL_ODATA_V2(null, "odata.v2", "protocol.odata.v2"),
	PROTOCOL_REST(null, "rest", "protocol.rest"),
	PROTOCOL_HCQL(null, "hcql", "protocol.hcql"),
	PROTOCOL_DATA_PRODUCT(null, "data.product", "protocol.data.product"),
	PROTOCOL_MCP(null, "mcp", "protocol.mcp"),
	ENDPOINTS(null, "endpoints"),
	IGNORE(false, "cds.ignore"),
	API_IGNORE(false, "cds.api.ignore"),
	SERVE_IGNORE(false, "cds.serve.ignore"),
	TOPIC(null, "topic"),
	KAFKA_TOPIC(null, "kafka.topic"),
	ETAG(false, "odata.etag"),
	AGGREGATION_DEFAULT(null, "Aggregation.default"),
	SEMANTICS_CURRENCY_CODE(false, "Semantics.currencyCode"),
	SEMANTICS_UNIT_OR_CURRENCY_REF(null, "Semantics.amount.currencyCode", "Semantics.quantity.unitOfMeasure"),
	SEMANTICS_UNIT_OF_MEASURE(false, "Semantics.unitOfMeasure"),
	PERSONALDATA_ENTITYSEMANTICS(null, "PersonalData.EntitySemantics"),
	PERSONALDATA_DATASUBJECTROLE(null, "PersonalData.DataSubjectRole"),
	PERSONALDATA_FIELDSEMANTICS(null, "PersonalData.FieldSemantics"),
	PERSONALDATA_POTENTIALLYPERSONAL(null, "PersonalData.IsPotentiallyPersonal"),
	PERSONALDATA_POTENTIALLYSENSITIVE(null, "PersonalData.IsPotentiallySensitive"),
	CASCADE_DELETE(null, "cascade.delete"),
	INTERNAL_OPERATION_TYPE(false, "cds.internal.operationType"),
	COMMON_LABEL("", "Common.Label"),
	TITLE("", "title"),
	DESCRIPTION("", "Core.Description", "description"),
	CHANGELOG(false, "changelog"),
	CHANGELOG_INTERNAL_STORAGE(false, "changelog.internal.storage"),
	CHANGELOG_INTERNAL_SEMANTICS("", "changelog.internal.semantics"),
	CHANGELOG_INTERNAL_ENRICH(false, "changelog.internal.enrich"),
	COMMON_TEXT(Map.of(), "Common.Text"),
	HTTP_CACHE_CONTROL_MAX_AGE(null, "http.CacheControl.maxAge"),
	FLOW_STATUS(null, "flow.status"),
	FLOW_FROM(null, "flow.from", "from"),
	FLOW_TO(null, "flow.to", "to"),
	ABSTRACT(false, "abstract")
	;

	private final String[] names;
	private final Object defaultValue;

	CdsAnnotations(Object defaultValue, String... names) {
		this.defaultValue = defaultValue;
		this.names = names;
	}
	
	/**
	 * Allows to get an annotation value that is casted to a typed value. The cast is done with type information
	 * only. A classcast exception may be triggered if used unwisely.
	 * 
	 * @param <T> the type to return annotation value with
	 * @return the annotation value to the defined type, or the default value in case no annotation exists
	 * 
	 * @throws ClassCastException if the type information is wrong
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(CdsAnnotatable cdsModelElement) {
		return (T) getOrValue(cdsModelElement, defaultValue);
	}
	
	public boolean isTrue(CdsAnnotatable cdsModelElement) {
		Object value = getOrDefault(cdsModelElement);
		return Boolean.TRUE.equals(value) || CQL.TRUE.equals(value);
	}
	
	public boolean isTruthy(CdsAnnotatable cdsModelElement) {
		Object value = getOrDefault(cdsModelElement);
		return value != null && !Boolean.FALSE.equals(value) && !CQL.FALSE.equals(value);
	}
	
	/** Checks if the annotation value is an expression, but not a boolean value. */
	public boolean isExpression(CdsAnnotatable cdsModelElement) {
		Object value = getOrDefault(cdsModelElement);
		return value instanceof CqnValue && !(value instanceof BooleanValue);
	}
	
	public CqnPredicate asPredicate(CdsAnnotatable cdsModelElement) {
		return new ExprParser().parsePredicate(((CqnValue)getOrDefault(cdsModelElement)).tokens());
	}

	/**
	 * Allows to get an annotation value that is casted to a list of a typed value. The cast is done with type information
	 * only. A classcast exception may be triggered if used unwisely.
	 *  
	 *  If there is a list, it will be returned. Otherwise, the annotation will be casted to list with a single value
	 * @param <T> the type to return annotation value with
	 * @return the annotation value to the defined type, or single value {@link List} in case of single values. 
	 * 	Null in case no annotation exists and the default value is null
	 * 
	 * @throws ClassCastException if the type information is wrong
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getListOrDefault(CdsAnnotatable cdsModelElement) {
		return getListOrValue(cdsModelElement, (T) defaultValue);
	}

	/**
	 * Allows to get an annotation value that is casted to a list of a typed value. The cast is done with type information
	 * only. A classcast exception may be triggered if used unwisely.
	 *  
	 *  If there is a list, it will be returned. Otherwise, the annotation will be casted to list with a single value
	 * @param <T> the type to return annotation value with
	 * @param value the value to return in case the annotation is not present
	 * @return the annotation value to the defined type or the provided value, or a single value {@link List} in case 
	 * 	of single values. 
	 * 	Null in case no annotation exists and value is null  
	 * 
	 * @throws ClassCastException if the type information is wrong
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getListOrValue(CdsAnnotatable cdsModelElement, T value) {
		Object annotationValue = getOrValue(cdsModelElement, value);
		if(annotationValue != null) {
			if(annotationValue instanceof List)
				return (List<T>) annotationValue;
			return (List<T>) Arrays.asList(annotationValue);
		}
		return null;
	}
	
	/**
	 * Allows to get an annotation value that is casted to a typed value. The cast is done with type information
	 * only. A classcast exception may be triggered if used unwisely.
	 * 
	 * @param <T> the type to return annotation value with
	 * @param value the value to return if the annotation is not defined
	 * @return the annotation value to the defined type, or the provided value. Null in case no annotation exists and
	 * value is null. 
	 * 
	 * @throws ClassCastException if the type information is wrong
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOrValue(CdsAnnotatable cdsModelElement, T value) {
		for (String name : names) {
			Optional<CdsAnnotation<T>> annotation = cdsModelElement.findAnnotation(name);
			if (annotation.isPresent()) {
				T annotationValue = annotation.get().getValue();
				 if (annotationValue != null && !annotationValue.equals(value)) {
					return annotationValue;
				}
			}
		}
		return value;
	}

	public Collection<String> asCollectionOfValues(CdsAnnotatable cdsModelElement) {
		Collection<Object> values = getListOrDefault(cdsModelElement);
		return values.stream().map(this::getMapValue).collect(Collectors.toSet());
	}

	private String getMapValue(Object value) {
		return (value instanceof Map map ? map.get("=") : value).toString();
	}
}
