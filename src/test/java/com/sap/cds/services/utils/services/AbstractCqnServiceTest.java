/*
 * Checks AbstractCqnService.run against a runtime built from a CSN test model. Each statement is
 * emitted as the CRUD event of its target entity, the handlers echo the event, statement and
 * values they received, and run returns that result. An unknown entity fails with
 * ENTITY_NOT_FOUND.
 */
package com.sap.cds.services.utils.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.cds.CdsDeleteEventContext;
import com.sap.cds.services.cds.CdsReadEventContext;
import com.sap.cds.services.cds.CdsUpdateEventContext;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

class AbstractCqnServiceTest {

	/**
	 * Shared with AbstractCdsServiceTest, which relies on the same model and catalog.
	 */
	static final CdsRuntime RUNTIME = new CdsRuntime(new CdsEnvironment(new CdsProperties(), new ApplicationInfo("a", "i"), List.of()),
			new ServiceCatalog(), CdsModelReader.read(AbstractCqnServiceTest.class.getResourceAsStream("/com/sap/cds/services/utils/services.csn.json")));

	/**
	 * Builds a one-row result echoing event name, statement and values, so a test can check
	 * exactly what run passed to the handler.
	 */
	static Result answer(EventContext context, CqnStatement cqn, Object values) {
		return Result.of(List.of(Map.of("event", context.getEvent(), "cqn", cqn, "values", values)));
	}

	/**
	 * Handlers are bound to the qualified entity names of service Cat.
	 */
	static class Catalog extends AbstractCqnService {
		Catalog() {
			super("Cat", RUNTIME);
		}

		@On(event = CdsReadEventContext.EVENT, entity = "Cat.Authors")
		void read(CdsReadEventContext context) {
			context.setResult(answer(context, context.getCqn(), context.getCqnNamedValues()));
		}

		@On(event = CdsUpdateEventContext.EVENT, entity = "Cat.Books")
		void update(CdsUpdateEventContext context) {
			context.setResult(answer(context, context.getCqn(), context.getCqnValueSets()));
		}

		@On(event = CdsDeleteEventContext.EVENT, entity = "Cat.Books")
		void delete(CdsDeleteEventContext context) {
			context.setResult(answer(context, context.getCqn(), context.getCqnValueSets()));
		}
	}

	/**
	 * Returns the first row of a result.
	 */
	private static Map<String, Object> row(Result result) {
		return result.list().get(0);
	}

	@Test
	void runEmitsEventOnTargetEntityAndReturnsHandlerResult() {
		Catalog service = new Catalog();
		// The path from a filtered book to its author targets Cat.Authors, so the authors READ
		// handler runs.
		Select<?> authorOfBook = Select.from(CQL.entity("Cat.Books").filter(CQL.get("ID").eq(1)).to("author"));
		// Positional parameters 5 and x arrive as named values keyed 0 and 1.
		assertEquals(Map.of("event", "READ", "cqn", authorOfBook, "values", Map.of("0", 5, "1", "x")), row(service.run(authorOfBook, 5, "x")));

		Update<?> update = Update.entity("Cat.Books").data(Map.of("title", "T"));
		// A single map passed to run becomes a one-element list of value sets.
		assertEquals(Map.of("event", "UPDATE", "cqn", update, "values", List.of(Map.of("ID", 2))), row(service.run(update, Map.of("ID", 2))));
		Delete<?> delete = Delete.from("Cat.Books");
		// With no values, the list of value sets is empty.
		assertEquals(Map.of("event", "DELETE", "cqn", delete, "values", List.of()), row(service.run(delete)));
	}

	@Test
	void unknownEntityIsRejected() {
		// Cat.Nope is not defined in the model.
		ErrorStatusException e = assertThrows(ErrorStatusException.class, () -> new Catalog().run(Select.from("Cat.Nope")));
		assertEquals(CdsErrorStatuses.ENTITY_NOT_FOUND, e.getErrorStatus());
	}

}
