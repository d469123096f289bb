/*
 * Exercises DynamicModelUtils against a real CdsRuntime built from mutable CdsProperties, a
 * binding list and a service catalog. These are held in fields so each test can change
 * configuration after construction and see the effect. Tests cover when the static model is used,
 * how model ids carry the tenant and enabled toggles, and how the provider URL falls back to the
 * sidecar URL. They also cover how sidecar destinations are built and how the metadata accessor
 * refetches a tenant's model after a model-changed event.
 */
package com.sap.cds.services.utils.model;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.ServiceDelegator;
import com.sap.cds.services.environment.ApplicationInfo;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.mt.ExtensibilityService;
import com.sap.cds.services.mt.ModelChangedEventContext;
import com.sap.cds.services.request.FeatureToggle;
import com.sap.cds.services.request.FeatureTogglesInfo;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.lib.mtx.MetaDataAccessor;
import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.mtx.impl.ModelProviderAccess;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.sdk.cloudplatform.connectivity.DefaultHttpDestination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sap.cloud.sdk.cloudplatform.connectivity.HttpDestination;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DynamicModelUtilsTest {

	/**
	 * Service binding as a record; its component accessors carry the ServiceBinding getter names,
	 * so the record implements the interface directly.
	 */
	record Binding(Optional<String> getName, Optional<String> getServiceName, List<String> getTags,
			Map<String, Object> getCredentials) implements ServiceBinding {
	}

	/**
	 * Extensibility service stub. Emitting a model-changed event on it reaches the handlers that
	 * the metadata accessor registered.
	 */
	static class Extensibility extends ServiceDelegator implements ExtensibilityService {
		Extensibility() {
			super("ExtensibilityService$Default");
		}
	}

	private final CdsProperties properties = new CdsProperties();
	/**
	 * Provider settings taken once from these properties. The tests change them after utils is
	 * built, and the asserts show utils reading the new values.
	 */
	private final CdsProperties.Model.Provider provider = properties.getModel().getProvider();
	/**
	 * Kept mutable so a test can add a binding after the runtime has been built.
	 */
	private final List<ServiceBinding> bindings = new ArrayList<>();
	private final ServiceCatalog catalog = new ServiceCatalog();
	private final CdsRuntime runtime = new CdsRuntime(
			new CdsEnvironment(properties, new ApplicationInfo("a", "1"), bindings), catalog, null);
	private final DynamicModelUtils utils = new DynamicModelUtils(runtime);
	private final UserInfo user = new UserInfo().setTenant("t1");
	/**
	 * Toggle f is enabled and g disabled; only the enabled one is expected in a model id.
	 */
	private final FeatureTogglesInfo toggles = new FeatureTogglesInfo(
			List.of(new FeatureToggle("f", true), new FeatureToggle("g", false)));

	@Test
	void staticModelUnlessTenantExtensibilityOrTogglesApply() {
		// With extensibility and toggles both off, the static model is used even for a tenant.
		assertTrue(utils.useStaticModel(user, toggles));
		provider.setExtensibility(true);
		// The no-argument overload takes the user from the current request context, so it runs
		// inside one with tenant t1.
		runtime.requestContext().user(user).run(c -> {
			assertFalse(utils.useStaticModel());
		});
		// A user without a tenant keeps the static model even with extensibility on.
		assertTrue(utils.useStaticModel(new UserInfo(), toggles));
		provider.setExtensibility(false);
		provider.setToggles(true);
		assertFalse(utils.useStaticModel(user, toggles));
		// With toggles on, a set holding only the " * " toggle still yields the static model.
		assertTrue(utils.useStaticModel(user, new FeatureTogglesInfo(List.of(new FeatureToggle(" * ", true)))));
	}

	@Test
	void modelIdHasTenantAndTogglesOnlyWhenEnabled() {
		// With both features off, the id has neither tenant nor features. Once both are on, it
		// holds tenant t1 and only the enabled toggle f.
		assertEquals(ModelId.create(null).build(), utils.prepareModelId(user, toggles).build());
		provider.setExtensibility(true);
		provider.setToggles(true);
		assertEquals(ModelId.create("t1").features(Set.of("f")).build(), utils.prepareModelId(user, toggles).build());
	}

	@Test
	void modelProviderUrlFallsBackToSidecar() {
		provider.setToggles(true);
		// Toggles alone are not enough; without any URL the model provider counts as disabled.
		assertFalse(utils.isModelProviderEnabled());
		properties.getMultiTenancy().getSidecar().setUrl("http://sidecar");
		assertEquals("http://sidecar", utils.getModelProviderUrl());
		assertTrue(utils.isModelProviderEnabled());
		// An explicit provider URL takes precedence over the sidecar URL.
		provider.setUrl("http://provider");
		assertEquals("http://provider", utils.getModelProviderUrl());
	}

	@Test
	void sidecarDestinationTargetsUrlWithOrWithoutBinding() {
		HttpDestination plain = utils.createSidecarDestination("sc", "http://sidecar");
		// The binding is added between the two calls, so destinations built with and without a
		// binding are both checked for the same name and URI.
		bindings.add(new Binding(Optional.of("uaa"), Optional.of("xsuaa"), List.of(), Map.of("url", "http://uaa")));
		for (HttpDestination d : List.of(plain, utils.createSidecarDestination("sc", "http://sidecar"))) {
			assertEquals(Optional.of("sc"), d.getName());
			assertEquals(URI.create("http://sidecar"), d.getUri());
		}
	}

	@Test
	void metadataAccessorRefreshesTenantOnModelChanged() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the OS pick a free port. The handler logs the tenant query and the
		// If-None-Match header, then answers with an empty CSN and ETag v1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/model/csn", ex -> {
			requests.add(ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("If-None-Match"));
			byte[] body = "{\"definitions\":{}}".getBytes();
			ex.getResponseHeaders().add("ETag", "v1");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Registers the local server under the model provider's destination name, so the
		// accessor's requests reach it.
		DestinationAccessor.register(DefaultHttpDestination.builder("http://127.0.0.1:" + server.getAddress().getPort())
				.name(ModelProviderAccess.DESTINATION_NAME).build());
		Extensibility extensibility = new Extensibility();
		catalog.register(extensibility);
		// Models are read straight from the CSN string the server returns.
		MetaDataAccessor<String> accessor = utils.createMetadataAccessor(null,
				csn -> CdsModelReader.read(new ByteArrayInputStream(csn.getBytes())), null);
		// Loads t1 and t2 once each, which gives the first two requests, both without an ETag.
		accessor.getCdsModel("t1");
		accessor.getCdsModel("t2");
		// Emits two model-changed events for user t1: one without a timestamp and one an hour old.
		for (Instant changedAt : new Instant[] { null, Instant.now().minusSeconds(3600) }) {
			ModelChangedEventContext context = ModelChangedEventContext.create();
			context.setTimestamp(changedAt);
			runtime.requestContext().user(user).run(c -> {
				extensibility.emit(context);
			});
		}
		server.stop(0);
		// Across both events only one more request is made: for t1, sending the ETag v1 it got
		// before. t2 is not refetched.
		assertEquals(List.of("tenant=t1 null", "tenant=t2 null", "tenant=t1 v1"), requests);
	}

}
