/*
 * Models one access privilege as a list of grants and roles plus an optional where condition,
 * which is kept as raw CQL text, a parsed predicate and its JSON (CXN) form. The map constructor
 * passes "grant" and "to" through addGrant/addRole and the "where"/"_where" entries through
 * readWhere. Both setWhereXpr and setCxnWhereCondition set the predicate and the JSON together, so
 * those two stay in step, while whereCQL is stored on its own. Predicates are copied through
 * modifiers that seal literals and, for expressions given directly, rewrite $user.id to $user.
 */
package com.sap.cds.services.utils.model;

import com.google.common.base.Strings;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.util.ConstantLiteralSealingModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Privilege {

	/**
	 * Shared single-segment reference that replaces each two-segment $user.id reference during
	 * normalization.
	 */
	private static final CqnElementRef $USER_REF = CQL.get("$user");
	private static final Modifier LITERAL_SEALING_MODIFIER = new ConstantLiteralSealingModifier();
	private static final Modifier WHERE_MODIFIER = new UserIdNormalizationModifier();

	public static enum PredefinedGrant {
		ALL("*"), WRITE("WRITE");

		private final String grant;

		PredefinedGrant(String grant) {
			this.grant = grant;
		}

		public boolean is(String grant) {
			return Privilege.is(this.grant, grant);
		}

		@Override
		public String toString() {
			return grant;
		}
	}

	public static enum PredefinedRole {
		ANY_USER("any"),
		AUTHENTICATED_USER("authenticated-user"),
		SYSTEM_USER("system-user"),
		INTERNAL_USER("internal-user");

		private final String role;

		PredefinedRole(String role) {
			this.role = role;
		}

		public boolean is(String role) {
			return Privilege.is(this.role, role);
		}

		@Override
		public String toString() {
			return role;
		}
	}

	private List<String> grants = new ArrayList<>();
	private List<String> roles = new ArrayList<>();
	private String whereCQL;
	private CqnPredicate whereXpr;
	private String cxnWhereCondition;

	public Privilege() {
	}

	@SuppressWarnings("unchecked")
	public Privilege(Map<String, Object> privilege, String entityName) {
		Object grant = privilege.get("grant");
		// "grant" and "to" may each be one string or a list. Any other type, or a missing key,
		// adds nothing, and a list element that is not a String raises ClassCastException.
		if (grant instanceof String g) {
			addGrant(g);
		}
		else if (grant instanceof List grantList) {
			grantList.forEach(g -> addGrant((String) g));
		}

		Object to = privilege.get("to");
		if (to instanceof String t) {
			addRole(t);
		}
		else if (to instanceof List toList) {
			toList.forEach(t -> addRole((String) t));
		}

		readWhere(privilege, entityName);
	}

	public Privilege copy() {
		Privilege privilege = new Privilege();
		privilege.grants.addAll(getGrants());
		privilege.roles.addAll(getRoles());
		privilege.whereCQL = getWhereCQL();
		privilege.whereXpr = CQL.copy(whereXpr);
		privilege.cxnWhereCondition = cxnWhereCondition;
		return privilege;
	}

	public List<String> getGrants() {
		return Collections.unmodifiableList(grants);
	}

	public Privilege addGrant(PredefinedGrant grant) {
		return addGrant(grant.toString());
	}

	public Privilege addGrant(String grant) {
		Objects.requireNonNull(StringUtils.notEmpty(grant));
		// Stored trimmed, so " admin " is kept as "admin" and compares equal to a plain "admin".
		grants.add(grant.trim());
		return this;
	}

	public List<String> getRoles() {
		return Collections.unmodifiableList(roles);
	}

	public Privilege addRole(PredefinedRole role) {
		return addRole(role.toString());
	}

	public Privilege addRole(String role) {
		Objects.requireNonNull(StringUtils.notEmpty(role));
		roles.add(role.trim());
		return this;
	}

	public String getWhereCQL() {
		return whereCQL;
	}

	public void setWhereCQL(String whereCQL) {
		this.whereCQL = whereCQL;
	}

	public CqnPredicate getWhereXpr() {
		return whereXpr;
	}

	public void setWhereXpr(CqnPredicate where) {
		// The JSON is built from the normalized copy, so it shows $user rather than $user.id.
		this.whereXpr = CQL.copy(where, WHERE_MODIFIER);
		this.cxnWhereCondition = this.whereXpr.toJson();
	}

	public boolean hasWhere() {
		return whereXpr != null;
	}

	public String getCxnWhereCondition() {
		return cxnWhereCondition;
	}

	public void setCxnWhereCondition(String cxnWhereCondition) {
		// The input is parsed and then re-serialized, so the stored string is the JSON of the
		// sealed copy rather than the caller's text.
		CqnPredicate where = ExpressionParser.parsePredicate(cxnWhereCondition);
		this.whereXpr = CQL.copy(where, LITERAL_SEALING_MODIFIER);
		this.cxnWhereCondition = this.whereXpr.toJson();
	}

	public boolean hasWhereUsing(String xpr) {
		// Plain substring search on the CXN JSON; a missing condition is searched as an empty
		// string.
		return Strings.nullToEmpty(cxnWhereCondition).contains(xpr);
	}

	public static boolean is(String left, String right) {
		// Null-safe equality: two nulls count as equal, and a single null never matches.
		return left == right || (left != null && right != null && left.equals(right));
	}

	private void readWhere(Map<String, Object> priv, String entityName) {
		Object where = priv.get("where");
		// A String where is accepted only together with "_where", and the CXN overrides it. A
		// String without "_where", or any other type, reaches the exception after whereCQL was
		// already set. A missing where leaves the privilege unrestricted.
		if (where != null) {
			if (where instanceof String w) {
				setWhereCQL(w);
				Object whereCxn = priv.get("_where");
				if (whereCxn != null) {
					setCxnWhereCondition(whereCxn.toString());
					return;
				}
			}
			else if (where instanceof CqnExpression xpr) {
				setWhereXpr(xpr.asPredicate());
				return;
			}

			throw new ErrorStatusException(
					CdsErrorStatuses.INVALID_WHERE_CONDITION,
					where, entityName, "", "");
		}
	}

	static class UserIdNormalizationModifier extends ConstantLiteralSealingModifier {

		@Override
		public CqnValue ref(CqnElementRef ref) {
			// Only the exact two-segment path $user.id is rewritten; $user.name or longer paths
			// get the superclass's literal sealing.
			if (ref.size() == 2 && ref.path().equals("$user.id")) {
				return $USER_REF; // $user, which implicitly refers to the $user.id
			}

			return super.ref(ref);
		}

		@SuppressWarnings("unchecked")
		public <S extends CqnSubquery> S subquery(S subquery) {
			// ensure that the modifier is also applied inside subqueries
			return (S) CQL.copy(subquery, this);
		}

		/**
		 * Any in-subquery predicate fails the whole setWhereXpr call.
		 */
		public CqnPredicate in(CqnInSubquery inSubquery) {
			throw new UnsupportedOperationException("Unsupported predicate: " + inSubquery);
		}

		public CqnPredicate match(CqnMatchPredicate match) {
			// The modifier is applied inside the match filter as well, and an absent filter stays
			// null.
			Predicate filter = (Predicate) match.predicate().map(p -> CQL.copy(p, this)).orElse(null);
			return CQL.match(match.ref(), filter, match.quantifier());
		}
	}
}
