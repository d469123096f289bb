/*
 * Decides whether a CQN select may run by visiting it and throwing a private Violation at the
 * first disallowed token. check first rejects non-reference sources, locks and hints, and then
 * visits the statement. The first entity reference fixes the root entity, and later references,
 * filters, expands and inlines are resolved against it. Nested parts are checked by fresh
 * validators bound to their target type. isSafe passes only selects for which check found nothing.
 */
package com.sap.cds.services.utils.cqn;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.util.CdsModelUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CqnValidator implements CqnVisitor {

  private final CdsModel model;
  /**
   * Stays null until the first structured type reference is visited. After that it holds the type
   * that element references resolve against, so each instance serves one scope.
   */
  private CdsStructuredType root = null;

  private CqnValidator(CdsModel model) {
    this.model = model;
  }

  private CqnValidator(CdsModel model, CdsStructuredType root) {
    this.root = root;
    this.model = model;
  }

  /**
   * Denies features and partial selects that handlers or user code might not consider.
   *
   * @param model CDS model
   * @param select CQN query
   * @return unsupported token, or <code>null</code> if the query is confirmed to be safe
   */
  @VisibleForTesting
  static CqnToken check(CdsModel model, CqnSelect select) {
    // The checks run in order: non-reference source, then lock, then hints, and the first hit
    // returns a token naming the reason. For hints, that token is a constant holding one hint key.
    if (!select.from().isRef()) {
      return select.from();
    } else if (select.getLock().isPresent()) {
      return CQL.constant("$lock");
    } else if (!select.hints().isEmpty()) {
      return CQL.constant(select.hints().keySet().stream().findFirst().orElseThrow());
    } else {
      try {
        // Only a Violation is turned into a returned token. Other exceptions, such as
        // ErrorStatusException for an unknown entity, propagate.
        select.accept(new CqnValidator(model));
        return null;
      } catch (Violation e) {
        return e.getToken();
      }
    }
  }

  public static boolean isSafe(CdsModel model, CqnStatement statement) {
    if (statement.isSelect()) {
      return check(model, statement.asSelect()) == null;
    } else {
      return false; // no writes allowed
    }
  }

  public void visit(CqnStructuredTypeRef typeRef) {
    // The first structured reference, the query source, sets the root. Any later one is only
    // inspected against that root.
    if (root == null) {
      var entityName = typeRef.firstSegment();
      this.root =
          model
              .findEntity(entityName)
              .orElseThrow(
                  () ->
                      new ErrorStatusException(
                          CdsErrorStatuses.ENTITY_NOT_FOUND,
                          entityName));
      if (model.findService(root.getQualifier()).isEmpty() || isExcludedFromApi(root)) {
        throw new Violation(typeRef);
      }
      // The first segment is the entity itself, so only its filter is visited, against the entity.
      // The remaining segments are walked by inspect, and root then moves to the path's final
      // target so that select items resolve there.
      var iterator = typeRef.segments().iterator();
      iterator.next().filter().ifPresent(f -> f.accept(this));
      inspect(typeRef, iterator);
      this.root = CdsModelUtils.target(root, typeRef.segments());
    } else {
      inspect(typeRef);
    }
  }

  public void visit(CqnMatchPredicate match) {
    match.ref().accept(this);
    // The predicate is checked by a new validator rooted at the path's target, so its element
    // references resolve against the associated entity.
    match
        .predicate()
        .ifPresent(p -> p.accept(new CqnValidator(model, CdsModelUtils.target(root, match.ref().segments()))));
  }

  public void visit(CqnInline inline) {
    inline.ref().accept(this);
    // The inlined items, and the expanded items below, are checked by one new validator rooted at
    // the reference's target.
    visit(CdsModelUtils.target(root, inline.ref().segments()), inline.items());
  }

  public void visit(CqnExpand expand) {
    expand.ref().accept(this);
    visit(CdsModelUtils.target(root, expand.ref().segments()), expand.items());
  }

  public void visit(CqnElementRef elementRef) {
    // $etag and $key are let through unchecked, while any reference starting with $user is
    // rejected.
    if (SYMBOLIC_REFS.contains(elementRef.path())) {
      return; // symbolic references are not checked here
    } else if (RESTRICTED_SEGMENTS.contains(elementRef.firstSegment())) {
      throw new Violation(elementRef);
    }
    inspect(elementRef);
  }

  public void visit(CqnWindowFunc func) {
    visit((CqnFunc) func);
  }

  public void visit(CqnFunc func) {
    // Only the function name is compared against the allow list.
    if (!ALLOWED_FUNCTIONS.contains(func.func())) {
      throw new Violation(func);
    }
  }

  public void visit(CqnSubquery subquery) {
    throw new Violation(subquery);
  }

  public void visit(CqnPlain plain) {
    throw new Violation(plain);
  }

  public void visit(CqnScalarSubquery scalar) {
    throw new Violation(scalar);
  }

  private void visit(CdsStructuredType target, List<CqnSelectListItem> items) {
    var next = new CqnValidator(model, target);
    items.forEach(i -> i.accept(next));
  }

  private void inspect(CqnReference reference) {
    inspect(reference, reference.segments().iterator());
  }

  /**
   * Unknown elements are reported with a token for the segment id, while API-ignored elements and
   * associations report the whole reference. An association is followed only if its target has the
   * same qualifier as the current type, so it cannot leave the service. Each segment's filter is
   * checked against the type reached after that segment.
   */
  private void inspect(CqnReference reference, Iterator<CqnReference.Segment> segments) {
    var next = root;
    while (segments.hasNext()) {
      var segment = segments.next();
      var element = next.findElement(segment.id());
      if (element.isEmpty()) {
        throw new Violation(CQL.get(segment.id()));
      } else if (isExcludedFromApi(element.get())) {
        throw new Violation(reference);
      } else if (element.get().getType().isAssociation()) {
        var target = element.get().getType().as(CdsAssociationType.class).getTarget();
        if (!target.getQualifier().equals(next.getQualifier())) {
          throw new Violation(reference);
        } else {
          next = target;
        }
      }
      var filter = segment.filter();
      if (filter.isPresent()) {
        filter.get().accept(new CqnValidator(model, next));
      }
    }
  }

  private boolean isExcludedFromApi(CdsAnnotatable annotatable) {
    return CdsAnnotations.API_IGNORE.isTrue(annotatable);
  }

  /**
   * Unchecked so that it can unwind the visitor callbacks. The token is transient, so it is left
   * out if the exception is serialized.
   */
  private static class Violation extends RuntimeException {

    private final transient CqnToken token;

    private Violation(CqnToken token) {
      this.token = token;
    }

    public CqnToken getToken() {
      return token;
    }
  }

  private static final Set<String> RESTRICTED_SEGMENTS = Set.of("$user");

  private static final Set<String> SYMBOLIC_REFS = Set.of("$etag", "$key");

  private static final Set<String> ALLOWED_FUNCTIONS;

  static {
    // These placeholder arguments exist only so the CQL builders produce function nodes; just each
    // function's name is kept in the allow list.
    var s = CQL.val("");
    var n = CQL.val(0);
    ALLOWED_FUNCTIONS =
        Stream.<SelectableValue>of(
                CQL.length(s),
                CQL.trim(s),
                CQL.toLower(s),
                CQL.toUpper(s),
                CQL.contains(s, s, false),
                CQL.startsWith(s, s, false),
                CQL.endsWith(s, s, false),
                CQL.indexOf(s, s),
                CQL.substring(s, 0, 0),
                CQL.matchesPattern(s, s),
                CQL.ceiling(n),
                CQL.floor(n),
                CQL.round(n),
                CQL.average(n),
                CQL.min(n),
                CQL.max(n),
                CQL.sum(n),
                CQL.count(),
                CQL.date(n),
                CQL.time(n),
                CQL.year(s),
                CQL.month(s),
                CQL.day(s),
                CQL.hour(s),
                CQL.minute(s),
                CQL.second(s),
                CQL.secondsBetween(n, n),
                CQL.daysBetween(n, n),
                CQL.monthsBetween(n, n),
                CQL.yearsBetween(n, n))
            .map(f -> f.asFunction().func())
            .collect(Collectors.toSet());
  }
}
