/*
 * Translates CQN statements into read, create, upsert, update and delete event contexts, emits
 * each through the service, and returns the result that handlers left on the context. Positional
 * parameter arrays are converted into an index map, and a named-value map becomes a list of at
 * most one value set for update and delete. The typed overloads delegate to the untyped ones and
 * wrap the plain Result as a CdsResult of the statement's data class. Each event is named by the
 * target entity, resolved against the model of the current request context, so every run call
 * needs a request context open for the runtime.
 */
package com.sap.cds.services.utils.services;

import com.sap.cds.CdsData;
import com.sap.cds.CdsResult;
import com.sap.cds.Result;
import com.sap.cds.ql.LinkedStructuredType;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.impl.FilterableStatementBuilder;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.cds.CqnService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CdsModelUtils;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractCqnService extends ServiceDelegator implements CqnService {

	/**
	 * Used only in getTargetEntity to reach the current request context and its model.
	 */
	protected final CdsRuntime runtime;

	protected AbstractCqnService(String name, CdsRuntime runtime) {
		super(name);

		this.runtime = runtime;
	}

	public Result run(CqnSelect select, Object... paramValues) {
		// Converts positional values with CqnUtils.convertToIndexMap and hands off to the
		// named-value overload, so each select form ends in the same emit path.
		return run(select, CqnUtils.convertToIndexMap(paramValues));
	}

	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> run(Select<T> select, Object... paramValues) {
		// The cast to CqnSelect selects the untyped overload instead of calling this method again;
		// the data class comes from the select's from() type.
		return CdsResult.of(this.run((CqnSelect) select, paramValues), getCdsDataClass(select));
	}

	public Result run(CqnSelect select, Map<String, Object> namedValues) {
		// The context is created with the target entity's qualified name before the statement and
		// values are attached.
		CdsReadEventContext context = CdsReadEventContext.create(getTargetEntity(select));

		context.setCqn(select);
		context.setCqnNamedValues(namedValues);

		// Handlers run during emit; the result is read from the context only after it returns.
		this.emit(context);

		return context.getResult();
	}

	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> run(Select<T> select, Map<String, Object> namedValues) {
		return CdsResult.of(this.run((CqnSelect) select, namedValues), getCdsDataClass(select));
	}

	public Result run(CqnInsert insert) {
		CdsCreateEventContext context = CdsCreateEventContext.create(getTargetEntity(insert));

		context.setCqn(insert);

		this.emit(context);

		return context.getResult();
	}

	public Result run(CqnUpsert upsert) {
		CdsUpsertEventContext context = CdsUpsertEventContext.create(getTargetEntity(upsert));

		context.setCqn(upsert);

		this.emit(context);

		return context.getResult();
	}

	public Result run(CqnUpdate update, Object... paramValues) {
		return run(update, CqnUtils.convertToIndexMap(paramValues));
	}

	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> run(Update<T> update, Object... paramValues) {
		return CdsResult.of(this.run((CqnUpdate) update, paramValues), getCdsDataClass(update));
	}

	public Result run(CqnUpdate update, Map<String, Object> namedValues) {
		// The map is turned into one value set, or into none if it is empty, so update handlers
		// receive values through a single valueSets form.
		return run(update, list(namedValues));
	}

	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> run(Update<T> update, Map<String, Object> namedValues) {
		return CdsResult.of(this.run((CqnUpdate) update, namedValues), getCdsDataClass(update));
	}

	public Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
		CdsUpdateEventContext context = CdsUpdateEventContext.create(getTargetEntity(update));

		context.setCqn(update);
		context.setCqnValueSets(valueSets);

		this.emit(context);

		return context.getResult();
	}

	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> run(Update<T> update, Iterable<Map<String, Object>> valueSets) {
		return CdsResult.of(this.run((CqnUpdate) update, valueSets), getCdsDataClass(update));
	}

	public Result run(CqnDelete delete, Object... paramValues) {
		return run(delete, CqnUtils.convertToIndexMap(paramValues));
	}

	public Result run(CqnDelete delete, Map<String, Object> namedValues) {
		// Delete follows the same conversion as update: a named map becomes a list of at most one
		// value set.
		return run(delete, list(namedValues));
	}

	public Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
		CdsDeleteEventContext context = CdsDeleteEventContext.create(getTargetEntity(delete));

		context.setCqn(delete);
		context.setCqnValueSets(valueSets);

		this.emit(context);

		return context.getResult();
	}

	protected List<Map<String, Object>> list(Map<String, Object> map) {
		// For example {} gives an empty list and {"id": 1} gives [{"id": 1}]; both lists are
		// immutable.
		return map.isEmpty() ? Collections.emptyList() : Collections.singletonList(map);
	}

    protected String getTargetEntity(CqnStatement statement) {
        // RequestContext.getCurrent(runtime) supplies the model, so the result depends on the
        // context active on the calling thread.
        CdsModel model = RequestContext.getCurrent(runtime).getModel();
        // The statement's target reference is resolved to an entity path, and the qualified name
        // of that path's final target type is returned.
        return CdsModelUtils.getEntityPath(CqnUtils.getTargetRef(statement, false), model).target().type().getQualifiedName();
    }

	@SuppressWarnings("unchecked")
	private <D extends CdsData,T extends LinkedStructuredType<D,T>> Class<D> getCdsDataClass(Select<T> select) {
		// The typed select's from() is cast to LinkedStructuredType to read its data class, and
		// the class is then cast to the caller's D.
		return (Class<D>) ((LinkedStructuredType<?, ?>) select.from()).getCdsDataClass();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <D extends CdsData,T extends LinkedStructuredType<D,T>> Class<D> getCdsDataClass(Update<T> update) {
		// Update exposes its type through FilterableStatementBuilder.getType() rather than from(),
		// so the builder cast is needed to read the data class.
		return (Class<D>) ((LinkedStructuredType<?, ?>) ((FilterableStatementBuilder) update).getType()).getCdsDataClass();
	}
}
