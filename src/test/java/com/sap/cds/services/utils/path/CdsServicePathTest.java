/*
 * Checks CdsServicePath against a service catalog built from a CSN test model, in which each model
 * service is registered as a stub application service. Two services get configured endpoints or
 * paths. basePaths maps each base path served for a protocol to its service. servicePaths yields
 * resource path trees, which are flattened here into name=flag strings for comparison.
 */
package com.sap.cds.services.utils.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.environment.CdsProperties.Application.Endpoint;
import com.sap.cds.services.runtime.CdsRuntime;

class CdsServicePathTest {

	/**
	 * Application service stub that is named by the model service's qualified name and returns
	 * that service as its definition.
	 */
	static class App extends ServiceDelegator implements ApplicationService {
		private final CdsService definition;

		App(CdsService definition) {
			super(definition.getQualifiedName());
			this.definition = definition;
		}

		@Override
		public CdsService getDefinition() {
			return definition;
		}
	}

	private final CdsRuntime runtime = runtime();

	private static CdsRuntime runtime() {
		CdsModel model = CdsModelReader.read(CdsServicePathTest.class.getResourceAsStream("/com/sap/cds/services/utils/services.csn.json"));
		ServiceCatalog catalog = new ServiceCatalog();
		model.services().map(App::new).forEach(catalog::register);
		CdsProperties properties = new CdsProperties();
		// Cfg is served on two endpoints: odata-v4 at /cfg/v4/ and rest at cfg-rest. Rest gets
		// only a path.
		properties.getApplication().getService("Cfg").getServe()
				.setEndpoints(List.of(new Endpoint("odata-v4", "/cfg/v4/"), new Endpoint("rest", "cfg-rest")));
		properties.getApplication().getService("Rest").getServe().setPath("rest-cfg");
		return new CdsRuntime(new CdsEnvironment(properties, new ApplicationInfo("app", "id"), List.of()), catalog, model);
	}

	/**
	 * Reduces the base path map to path and service name, in a sorted map.
	 */
	private Map<String, String> basePaths(String protocol) {
		return new TreeMap<>(CdsServicePath.basePaths(runtime, protocol).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getName())));
	}

	@Test
	void endpointPathsPerProtocol() {
		// /cfg/v4/ appears as cfg/v4. Rest is listed only for rest, and odata-v2 lists only Cat
		// and P.
		assertEquals(Map.of("Cat", "Cat", "cfg/v4", "Cfg", "ann/v4", "Ann", "p", "P"), basePaths("odata-v4"));
		assertEquals(Map.of("Cat", "Cat", "cfg-rest", "Cfg", "ann-rest", "Ann", "p", "P", "rest-cfg", "Rest"), basePaths("rest"));
		assertEquals(Map.of("Cat", "Cat", "p", "P"), basePaths("odata-v2"));
	}

	/**
	 * Flattens a path tree depth-first into entries like Cat/Authors=falseREAD: the slash-joined
	 * name, the public flag, then the sorted public events joined by commas.
	 */
	private static Stream<String> flags(String prefix, CdsResourcePath path) {
		String name = prefix + path.getPath();
		String events = path.publicEvents().sorted().collect(Collectors.joining(","));
		return Stream.concat(Stream.of(name + "=" + path.isPublic() + events),
				path.subPaths().flatMap(p -> flags(name + "/", p)));
	}

	@Test
	void publicFlagsInheritFromServiceToEntityToAction() {
		// Under public Cat, Books, its order action and top are expected public. stock, Authors,
		// rate and reset are not, and Authors exposes READ as a public event.
		Set<String> flags = CdsServicePath.servicePaths(runtime, "odata-v4").flatMap(p -> flags("", p)).collect(Collectors.toSet());
		assertEquals(Set.of("Cat=true", "Cat/Books=true", "Cat/Books/order=true", "Cat/Books/stock=false",
				"Cat/Authors=falseREAD", "Cat/Authors/rate=false", "Cat/reset=false", "Cat/top=true",
				"cfg/v4=false", "ann/v4=false", "p=false"), flags);
	}

}
