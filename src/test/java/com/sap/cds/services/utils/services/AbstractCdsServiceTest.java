/*
 * Checks that AbstractCdsService.run sends a statement to the on handler for its target entity and
 * event. It reuses the runtime and answer helper of AbstractCqnServiceTest, so each handler echoes
 * the event, the statement and its values as a one-row result.
 */
package com.sap.cds.services.utils.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.services.cds.CdsCreateEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.handler.annotations.On;

class AbstractCdsServiceTest {

	static class Catalog extends AbstractCdsService {
		Catalog() {
			super("Cat", AbstractCqnServiceTest.RUNTIME);
		}

		@On(event = CdsReadEventContext.EVENT, entity = "Cat.Authors")
		void read(CdsReadEventContext context) {
			context.setResult(AbstractCqnServiceTest.answer(context, context.getCqn(), context.getCqnNamedValues()));
		}

		@On(event = CdsCreateEventContext.EVENT, entity = "Cat.Books")
		void create(CdsCreateEventContext context) {
			context.setResult(AbstractCqnServiceTest.answer(context, context.getCqn(), context.getCqn().entries()));
		}
	}

	@Test
	void runEmitsEventOnTargetEntityOfInnerSelect() {
		Catalog service = new Catalog();
		// The select reads from a subquery, yet the handler for the inner target Cat.Authors
		// receives it unchanged, along with the named values.
		Select<?> fromSubquery = Select.from(Select.from("Cat.Authors"));
		assertEquals(List.of(Map.of("event", "READ", "cqn", fromSubquery, "values", Map.of("p", 1))),
				service.run(fromSubquery, Map.of("p", 1)).list());
		Insert insert = Insert.into("Cat.Books").entry(Map.of("ID", 3));
		// For an insert, the handler receives the statement's entries as values.
		assertEquals(List.of(Map.of("event", "CREATE", "cqn", insert, "values", List.of(Map.of("ID", 3)))), service.run(insert).list());
	}

}
