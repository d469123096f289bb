/*
 * Maps each CQN run overload onto a read, create, upsert, update or delete event context, emits it
 * on this service, and returns the Result held in the context afterwards. Positional parameters
 * become an index map, and a single named-value map becomes a value-set list for update and
 * delete, so each statement kind ends in one overload. The target entity is resolved against the
 * model of the current request context, which needs the runtime given at construction.
 */
package com.sap.cds.services.utils.services;

import com.sap.cds.Result;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.cds.CdsUpsertEventContext;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CdsModelUtils;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Abstract implementation of invocations for CdsService. */
public abstract class AbstractCdsService extends ServiceDelegator implements CdsService {

  private final CdsRuntime runtime;

  protected AbstractCdsService(String name, CdsRuntime runtime) {
    super(name);
    this.runtime = runtime;
  }

  @Override
  public Result run(CqnSelect select, Object... paramValues) {
    // Positional values are turned into an index map by CqnUtils.convertToIndexMap, then the
    // named-values overload does the work.
    return run(select, CqnUtils.convertToIndexMap(paramValues));
  }

  @Override
  public Result run(CqnSelect select, Map<String, Object> namedValues) {
    CdsReadEventContext context = CdsReadEventContext.create(getTargetEntity(select));
    context.setCqn(select);
    context.setCqnNamedValues(namedValues);
    emit(context);
    // The result is whatever the handlers set on the context during emit.
    return context.getResult();
  }

  @Override
  public Result run(CqnInsert insert) {
    CdsCreateEventContext context = CdsCreateEventContext.create(getTargetEntity(insert));
    context.setCqn(insert);
    emit(context);
    return context.getResult();
  }

  @Override
  public Result run(CqnUpsert upsert) {
    CdsUpsertEventContext context = CdsUpsertEventContext.create(getTargetEntity(upsert));
    context.setCqn(upsert);
    emit(context);
    return context.getResult();
  }

  @Override
  public Result run(CqnUpdate update, Object... paramValues) {
    return run(update, CqnUtils.convertToIndexMap(paramValues));
  }

  @Override
  public Result run(CqnUpdate update, Map<String, Object> namedValues) {
    return run(update, list(namedValues));
  }

  @Override
  public Result run(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
    CdsUpdateEventContext context = CdsUpdateEventContext.create(getTargetEntity(update));
    context.setCqn(update);
    context.setCqnValueSets(valueSets);
    emit(context);
    return context.getResult();
  }

  @Override
  public Result run(CqnDelete delete, Object... paramValues) {
    return run(delete, CqnUtils.convertToIndexMap(paramValues));
  }

  @Override
  public Result run(CqnDelete delete, Map<String, Object> namedValues) {
    return run(delete, list(namedValues));
  }

  @Override
  public Result run(CqnDelete delete, Iterable<Map<String, Object>> valueSets) {
    CdsDeleteEventContext context = CdsDeleteEventContext.create(getTargetEntity(delete));
    context.setCqn(delete);
    context.setCqnValueSets(valueSets);
    emit(context);
    return context.getResult();
  }

  protected List<Map<String, Object>> list(Map<String, Object> map) {
    // An empty map gives an empty value-set list rather than a list holding one empty map: {}
    // gives [], and {id=1} gives [{id=1}].
    return map.isEmpty() ? Collections.emptyList() : Collections.singletonList(map);
  }

  protected String getTargetEntity(CqnStatement statement) {
    // For a select that reads from a subquery, this recurses into the inner select until it
    // reaches one that reads from a ref, so the target is the innermost entity.
    if (statement.isSelect() && statement.asSelect().from().isSelect()) {
      return getTargetEntity(statement.asSelect().from().asSelect());
    }
    // Needs a current request context for this runtime; the statement's ref is resolved to an
    // entity path in that request's model, and the qualified name of the path's target entity is
    // returned.
    CdsModel model = RequestContext.getCurrent(runtime).getModel();
    return CdsModelUtils.getEntityPath(statement.ref(), model).targetEntity().getQualifiedName();
  }
}
