package com.sap.cds.services.utils.model;

import com.google.common.collect.Maps;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.util.DataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A utility class for various CQN specific use cases.
 * </p>
 */
public class CqnUtils {
	
	private CqnUtils() {
	}
	
	/**
	 * Converts the given values to a Map with increasing keys starting on zero: 0, 1, ...
	 * @param paramValues 0 or more values that will be added to the map
	 * @return a map with the given values and their corresponding indices as keys
	 */
	public static Map<String, Object> convertToIndexMap(Object... paramValues) {
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < paramValues.length; i++) {
			parameters.put(String.valueOf(i), paramValues[i]);
		}
		return parameters;
	}
	
	/**
	 * Adds (and) an additional where clause predicate to a Cqn statement
	 * @param cqn the statement for which the predicate should be added
	 * @param pred the predicate to add
	 * @return a copy (shallow) of the statement with the additional predicate
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <S extends CqnStatement> S addWhere(S cqn, CqnPredicate pred) {
		if(pred != null && pred != CqnBoolLiteral.TRUE) {
			// each statement type is copied shallowly, so the given statement stays unchanged
			if(cqn.isSelect()) {
				SelectBuilder s = (SelectBuilder) cqn;
				return (S) SelectBuilder.copyShallow(s).filterSource(pred);
			}
			if(cqn.isUpdate()) {
				UpdateBuilder u = (UpdateBuilder) cqn;
				return (S) UpdateBuilder.copyShallow(u).filter(pred);
			}
			if(cqn.isDelete()) {
				DeleteBuilder d = (DeleteBuilder) cqn;
				return (S) DeleteBuilder.copyShallow(d).filter(pred);
			}
			throw new IllegalStateException("Unexpected statement type: " + cqn.getClass().getCanonicalName());
		}
		return cqn;
	}
	
	/**
	 * @return Delete statement that corresponds to the statement
	 */
	public static Delete<?> toDelete(CqnSelect s){
		Delete<StructuredType<?>> delete = Delete.from(s.ref());
		s.where().ifPresent(delete::where);
		return delete;
	}
	
	/**
	 * @return Select statement on the delete source with corresponding where clause
	 */
	public static Select<?> toSelect(CqnDelete delete){
		Select<?> select = Select.from(delete.ref());
		delete.where().ifPresent(select::where);
		return select;
	}
	
	/**
	 * @return Select statement that returns all entities that would be touched by
	 * the update. The selection is additionally restricted by the key values of the
	 * update entries as specified by the target entity.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Select<?> toSelect(CqnUpdate update, CdsEntity target){
		Select<?> select = Select.from(update.ref());
		update.where().ifPresent(select::where);
		
		CqnPredicate dataCondition = update.entries().stream()
				.map(entry -> DataUtils.keyValues(target, entry))
				.map(keys -> Maps.filterValues(keys, v -> v != null))
				.map(CQL::matching)
				.collect(CQL.withOr());

		return addWhere(select, dataCondition);
	}
	
	/**
	 * @return the innermost source ref of a select or the statement's ref
	 * in case of any other statement
	 */
	public static CqnStructuredTypeRef getTargetRef(CqnStatement statement, boolean allowTableFunctions) {
		if (statement.isSelect()) {
			return getTargetRef(statement.asSelect().from(), allowTableFunctions);
		} else {
			return statement.ref();
		}
	}

	private static CqnStructuredTypeRef getTargetRef(CqnSource source, boolean allowTableFunctions) {
		if (source.isSelect()) {
			return getTargetRef(source.asSelect().from(), allowTableFunctions);
		} else if (source.isTableFunction()) {
			if (!allowTableFunctions)
				throw new ErrorStatusException(CdsErrorStatuses.UNSUPPORTED_TABLE_FUNCTION);

			return getTargetRef(source.asTableFunction().source(), allowTableFunctions);
		} else {
			return source.asRef();
		}
	}
}
