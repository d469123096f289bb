package com.sap.cds.services.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class IdentityUtilsTest {

	record Binding(Optional<String> getName, Optional<String> getServiceName, List<String> getTags,
			Map<String, Object> getCredentials) implements ServiceBinding {
		Binding(String name, String service) {
			this(Optional.of(name), Optional.ofNullable(service), List.of(), Map.of());
		}
	}

	@Test
	void findsBindingsByServiceName() {
		List<ServiceBinding> bindings = List.of(new Binding("u1", "xsuaa"), new Binding("i", "identity"),
				new Binding("db", "hana"), new Binding("n", null), new Binding("u2", "xsuaa"));
		IdentityUtils utils = new IdentityUtils(new CdsRuntime(
				new CdsEnvironment(new CdsProperties(), new ApplicationInfo("a", "1"), bindings), new ServiceCatalog(), null));
		assertEquals(List.of(bindings.get(0), bindings.get(4)), utils.getXsuaaServiceBindings());
		assertEquals(List.of(bindings.get(1)), utils.getIasServiceBindings());
	}

}
