/*
 * Tests the static helpers and instance methods of CdsModelUtils against /cds/model.json. The
 * instance sits on a runtime built from the properties field, so a test can change the
 * authentication mode and then see isPublic change. The tests cover restriction privileges
 * (grants, roles, where clause as text and as expression), public events and isPublic for
 * entities, services and events, then key strings, target entities, child checks and their error
 * statuses, and lookup of functions and actions.
 */
package com.sap.cds.services.utils.model;

import static com.sap.cds.services.utils.model.CdsModelUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CdsModelUtilsTest {

	static final CdsModel MODEL = CdsModelReader.read(CdsModelUtilsTest.class.getResourceAsStream("/cds/model.json"));
	/**
	 * Held as a field so that authenticationModes can change the mode after utils was built; the
	 * assertions show the change takes effect.
	 */
	final CdsProperties properties = new CdsProperties();
	final CdsModelUtils utils = new CdsModelUtils(
			new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("a", "1"), List.of()), new ServiceCatalog(), MODEL));
	final CdsService s = MODEL.findService("S").get();
	final CdsEntity books = MODEL.getEntity("S.Books");
	final CdsEntity pages = MODEL.getEntity("S.Pages");
	final CdsEntity genres = MODEL.getEntity("S.Genres");

	@Test
	void restrictionAndPublicAccess() {
		List<Privilege> privileges = getRestrictionOrNull(books).privileges().toList();
		// The second privilege of Books is the admin one.
		Privilege admin = privileges.get(1);
		assertEquals(List.of("UPDATE", "DELETE"), admin.getGrants());
		assertEquals(List.of("admin"), admin.getRoles());
		assertEquals("owner = $user", admin.getWhereCQL());
		// The where text "owner = $user" is expected as an expression comparing element owner with
		// $user.
		assertEquals(CQL.get("owner").eq(CQL.get("$user")), admin.getWhereXpr());
		assertEquals(List.of("READ"), utils.getPublicEvents(books));
		assertEquals(Optional.of(false), utils.isPublic(books));
		assertEquals(Optional.of(true), utils.isPublic(genres));
		assertEquals(List.of("*"), utils.getPublicEvents(genres));
	}

	@Test
	void userConditionAndRequiresAreNotPublic() {
		List<Privilege> privileges = getRestrictionOrNull(pages).privileges().toList();
		// The condition keeps its operand order: $user on the left, owner on the right.
		assertEquals(CQL.get("$user").eq(CQL.get("owner")), privileges.get(0).getWhereXpr());
		// Skips the first privilege and takes the first role of each remaining one.
		assertEquals(List.of("admin", "auditor"), privileges.stream().skip(1).map(p -> p.getRoles().get(0)).toList());
		assertEquals(List.of("*"), privileges.get(2).getGrants());
		assertEquals(Optional.of(false), utils.isPublic(pages));
		assertEquals(List.of(), utils.getPublicEvents(pages));
		assertEquals(Optional.of(true), utils.isPublic(MODEL.findEvent("S.Published").get()));
		// No restriction yields null rather than an empty restriction.
		assertNull(getRestrictionOrNull(MODEL.getEntity("db.Authors")));
	}

	@Test
	void authenticationModes() {
		CdsEntity authors = MODEL.getEntity("db.Authors");
		// Without restriction or mode change the answer is undecided, an empty Optional.
		assertEquals(Optional.empty(), utils.isPublic(authors));
		assertEquals(Optional.of(false), utils.isPublic(s));
		properties.getSecurity().getAuthentication().setMode("model-relaxed");
		// Mode "model-relaxed" turns service S from not public to public.
		assertEquals(Optional.of(true), utils.isPublic(s));
		// The padded, capitalized value is expected to act as "always" and makes the otherwise
		// public genres not public.
		properties.getSecurity().getAuthentication().setMode(" Always ");
		assertEquals(Optional.of(false), utils.isPublic(genres));
		properties.getSecurity().getAuthentication().setMode("never");
		// Mode "never" makes pages public despite its restrictions.
		assertEquals(Optional.of(true), utils.isPublic(pages));
	}

	@Test
	void pathsKeysAndTargets() {
		var ref = CQL.entity("S.Books").filter(CQL.get("ID").eq("u").and(CQL.get("IsActiveEntity").eq(true)).and(CQL.get("title").eq("t")));
		// Only key filters go into the string: ID and IsActiveEntity appear, while title = 't' is
		// left out.
		assertEquals("ID=u,IsActiveEntity=true", getTargetKeysAsString(MODEL, Select.from(ref)));
		assertEquals(pages, getTargetEntity(Select.from(ref.to("pages")), MODEL));
		assertTrue(isChildEntity(ref.to("pages"), MODEL));
		assertFalse(isChildEntity(ref.to("author"), MODEL));
		// A path continuing from a child, books → pages → lines, still counts as a child, while
		// pages → book does not.
		assertTrue(isChildEntity(ref.to("pages").to("lines"), MODEL));
		assertFalse(isChildEntity(ref.to("pages").to("book"), MODEL));
		// title is an element but not an association, hence ASSOCIATION_NOT_FOUND; an unknown
		// element or entity gives the statuses below.
		assertStatus(CdsErrorStatuses.ASSOCIATION_NOT_FOUND, () -> isChildEntity(ref.to("title"), MODEL));
		assertStatus(CdsErrorStatuses.ELEMENT_NOT_FOUND, () -> getEntityPath(ref.to("nope"), MODEL));
		assertStatus(CdsErrorStatuses.ENTITY_NOT_FOUND, () -> getEntityPath(CQL.entity("S.Nope"), MODEL));
		assertEquals(MODEL.getEntity("db.Authors"), getRefTarget(CQL.entity("author"), books));
		// "*" resolves to no target.
		assertNull(getRefTarget(CQL.entity("*"), books));
	}

	@Test
	void operationsOfServiceThenEntity() {
		assertEquals("S.stock", findFunction(s, books, "stock").get().getQualifiedName());
		// stock is found on the service, preview and publish only on Books, as their qualified
		// names show.
		assertEquals("S.Books.preview", findFunction(s, books, "preview").get().getQualifiedName());
		assertEquals("S.Books.publish", findAction(s, books, "publish").get().getQualifiedName());
		// publish exists only on Books, so a lookup without an entity finds nothing; findFunction
		// ignores it because it is an action.
		assertTrue(findAction(s, null, "publish").isEmpty());
		assertTrue(findFunction(s, books, "publish").isEmpty());
	}

	static void assertStatus(CdsErrorStatuses status, Executable call) {
		assertEquals(status, assertThrows(ErrorStatusException.class, call).getErrorStatus());
	}
}
