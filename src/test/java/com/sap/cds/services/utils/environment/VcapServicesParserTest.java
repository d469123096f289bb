/*
 * Tests VcapServicesParser.getServiceBindings, which turns a VCAP_SERVICES JSON string into
 * ServiceBinding objects, one per entry under each service key, in order. It also checks that
 * malformed entries or input are dropped instead of failing.
 */
package com.sap.cds.services.utils.environment;

import static com.sap.cds.services.utils.environment.VcapServicesParser.getServiceBindings;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.ServiceBinding;

class VcapServicesParserTest {

	@Test
	void parsesBindingsPerService() {
		// The service comes from the key (hana), not from label or service. The name prefers name,
		// then binding_name, then instance_name. An empty name falls through, and an entry with
		// none of them gets "".
		List<ServiceBinding> bindings = getServiceBindings("""
				{"VCAP_SERVICES": {"hana": [{"name": "db", "binding_name": "b", "plan": "hdi", "tags": ["sql"],
				"credentials": {"url": "u"}, "label": "x", "service": "other"}, {"binding_name": "b2", "instance_name": "i"}],
				"xsuaa": [{"name": "", "instance_name": "i3"}, {}]}}""");
		assertEquals(4, bindings.size());
		ServiceBinding db = bindings.get(0);
		assertEquals(List.of("db", "hana", "hdi", List.of("sql"), Map.of("url", "u")),
				List.of(db.getName(), db.getService(), db.getServicePlan(), db.getTags(), db.getCredentials()));
		assertEquals(List.of("b2", "i3", ""), bindings.stream().skip(1).map(ServiceBinding::getName).toList());
		assertEquals("xsuaa", bindings.get(3).getService());
		// A top-level object without the VCAP_SERVICES wrapper is read as the service map itself.
		assertEquals(List.of("d"), getServiceBindings("{\"s\": [{\"name\": \"d\"}]}").stream().map(ServiceBinding::getName).toList());
	}

	@Test
	void skipsWhatCannotBeParsed() {
		// Only the entry whose tags is an object is skipped; the next entry in the same list
		// survives.
		assertEquals(List.of("ok"), getServiceBindings("{\"s\": [{\"tags\": {\"a\": 1}}, {\"name\": \"ok\"}]}").stream()
				.map(ServiceBinding::getName).toList());
		// Invalid JSON, blank text and null all give an empty list instead of an exception.
		assertTrue(getServiceBindings("{not json").isEmpty());
		assertTrue(getServiceBindings(" ").isEmpty());
		assertTrue(getServiceBindings(null).isEmpty());
	}
}
