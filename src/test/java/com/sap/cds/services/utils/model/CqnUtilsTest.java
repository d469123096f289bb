/*
 * Checks the CqnUtils statics by rebuilding each expected statement from scratch and comparing it
 * by equality. The cases cover adding a where to each statement kind, converting between Select,
 * Delete and Update, and resolving the innermost target ref of nested sources.
 */
package com.sap.cds.services.utils.model;

import static com.sap.cds.services.utils.model.CqnUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CqnUtilsTest {

	/**
	 * Minimal table-function source wrapping another source. Its JSON and visitor methods do
	 * nothing, because only getTargetRef's handling of the wrapped source is exercised.
	 */
	record Function(CqnSource source) implements CqnSource.TableFunction {
		public String toJson() {
			return "";
		}

		public void accept(CqnVisitor visitor) {
		}
	}

	/**
	 * Shared predicates: t is the existing filter and k is the one that addWhere is expected to
	 * AND after it.
	 */
	final com.sap.cds.ql.Predicate t = CQL.get("title").eq("x");
	final com.sap.cds.ql.Predicate k = CQL.get("ID").eq("u");

	@Test
	void addWhereAndsToEachStatementKind() {
		var select = Select.from("S.Books").columns(CQL.get("title")).where(t);
		assertEquals(Select.from("S.Books").columns(CQL.get("title")).where(t.and(k)), addWhere(select, k));
		// addWhere must leave its input untouched, so the original select still carries only t.
		assertEquals(Select.from("S.Books").columns(CQL.get("title")).where(t), select);
		var update = Update.entity("S.Books").data(Map.of("title", "y")).where(t);
		assertEquals(Update.entity("S.Books").data(Map.of("title", "y")).where(t.and(k)), addWhere(update, k));
		assertEquals(Delete.from("S.Books").where(k), addWhere(Delete.from("S.Books"), k));
		// A null or constant-true predicate returns the very same instance, not a copy.
		assertSame(select, addWhere(select, null));
		assertSame(select, addWhere(select, CQL.TRUE));
		// Insert has no where clause, so addWhere is expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> addWhere(Insert.into("S.Books"), k));
	}

	@Test
	void convertsBetweenStatements() {
		// Positional values become a map keyed by their index as a string, so ("a", 2) gives
		// {"0":"a","1":2}.
		assertEquals(Map.of("0", "a", "1", 2), convertToIndexMap("a", 2));
		assertEquals(Delete.from("S.Books").where(t), toDelete(Select.from("S.Books").columns(CQL.get("title")).where(t)));
		assertEquals(Select.from("S.Books").where(t), toSelect(Delete.from("S.Books").where(t)));
		var books = CdsModelReader.read(getClass().getResourceAsStream("/cds/model.json")).getEntity("S.Books");
		var update = Update.entity("S.Books").data(Map.of("ID", "u", "title", "y")).where(t);
		// With the entity definition, the update's ID entry becomes the filter ID = u, ANDed after
		// the where t. An update with neither data nor where gives a bare select.
		assertEquals(Select.from("S.Books").where(t.and(k)), toSelect(update, books));
		assertEquals(Select.from("S.Books"), toSelect(Update.entity("S.Books"), books));
	}

	@Test
	void targetRefIsInnermostSource() {
		var books = CQL.entity("S.Books");
		assertEquals(books, getTargetRef(Select.from(Select.from(books)), false));
		assertEquals(books, getTargetRef(Update.entity("S.Books"), false));
		// A table function around a select is unwrapped only when the flag is true. With false,
		// getTargetRef fails with UNSUPPORTED_TABLE_FUNCTION.
		var select = Select.from(new Function(Select.from(books)));
		assertEquals(books, getTargetRef(select, true));
		var e = assertThrows(ErrorStatusException.class, () -> getTargetRef(select, false));
		assertEquals(CdsErrorStatuses.UNSUPPORTED_TABLE_FUNCTION, e.getErrorStatus());
	}
}
