/*
 * Computes, per protocol, the endpoints of every ApplicationService in the runtime's catalog, each
 * as a CdsResourcePath tree of the service, its entities and their actions and functions, with
 * public flags inherited downward. calculateServicePaths serves both public methods: it asks
 * getEndpointPaths for the service's paths (configuration, then CDS annotations, then the service
 * name) and skips services that get none. servicePaths flattens the result into one stream, while
 * basePaths turns it into a lookup from path string to service.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.model.CdsAnnotations;
import com.sap.cds.services.utils.model.CdsModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Utility class to calculate the paths of {@link ApplicationService}s.
 */
public class CdsServicePath {

	/**
	 * Create a stream of service endpoint paths. Includes the paths of all sub parts (entities, actions and
	 * functions) together with their public state.
	 * 
	 * @param runtime
	 *            The cds runtime
	 * @param protocol
	 *            The protocol the paths are calculated for
	 * @return a stream of root paths of the exposed services.
	 */
	public static Stream<CdsResourcePath> servicePaths(final CdsRuntime runtime, final String protocol) {
		// The map is a HashMap, so callers must not rely on the order of services in the stream.
		return calculateServicePaths(runtime, protocol).values().stream().flatMap(Collection::stream);

	}

	/**
	 * Create a map of service base path strings to the {@link ApplicationService}, for each of the paths of
	 * {@link #servicePaths}.
	 *
	 * @param runtime
	 *            the cds runtime
	 * @param protocol
	 *            The protocol the paths are calculated for
	 * @return a map of String to application Service.
	 */
	public static Map<String, ApplicationService> basePaths(final CdsRuntime runtime, final String protocol) {
		final Map<String, ApplicationService> basePathMap = new HashMap<>();
		final Map<ApplicationService, List<CdsResourcePath>> servicePaths = calculateServicePaths(runtime, protocol);
		for (final Map.Entry<ApplicationService, List<CdsResourcePath>> entry : servicePaths.entrySet()) {
			for (final CdsResourcePath basePath : entry.getValue()) {
				// One service per path string: if two services end up with the same path, the one
				// visited later replaces the other.
				basePathMap.put(basePath.getPath(), entry.getKey());
			}
		}
		return basePathMap;
	}

	private static Map<ApplicationService, List<CdsResourcePath>> calculateServicePaths(final CdsRuntime runtime,
			final String protocol) {
		final Map<ApplicationService, List<CdsResourcePath>> servicePathMap = new HashMap<>();

		runtime.getServiceCatalog().getServices(ApplicationService.class).forEach(applicationService -> { // for all services
			final CdsService cdsService = applicationService.getDefinition();
			final CdsProperties.Application.ApplicationServiceConfig config = runtime.getEnvironment()
					.getCdsProperties().getApplication().getService(applicationService.getName());
			final List<String> endpointPaths = getEndpointPaths(protocol, cdsService, config);
			if (endpointPaths.isEmpty()) { // no paths for protocol
				// Returning from the lambda only skips this service; it gets no map entry at all.
				return; // no path for this service in this protocol
			}

			final CdsModelUtils modelUtils = new CdsModelUtils(runtime);
			// An empty isPublic result means the parent's flag applies; at service level the
			// default is not public.
			final boolean isPublicService = modelUtils.isPublic(cdsService).orElse(false);

			final List<CdsResourcePath> serviceSubPaths = new ArrayList<>();

			cdsService.entities().forEach(cdsEntity -> { // for all entities
				// Entities inherit the service flag; their bound actions and functions inherit the
				// entity flag, while unbound ones further down inherit the service flag.
				final boolean isPublicEntity = modelUtils.isPublic(cdsEntity).orElse(isPublicService);

				final List<CdsResourcePath> entitySubPaths = new ArrayList<>();
				cdsEntity.actions().forEach(cdsAction -> { // for all entity actions
					final CdsResourcePath actionPath = CdsResourcePathBuilder.cds(cdsAction)
							.isPublic(modelUtils.isPublic(cdsAction).orElse(isPublicEntity)).build();

					entitySubPaths.add(actionPath);
				});
				cdsEntity.functions().forEach(cdsFunction -> { // for all entity functions
					final CdsResourcePath functionPath = CdsResourcePathBuilder.cds(cdsFunction)
							.isPublic(modelUtils.isPublic(cdsFunction).orElse(isPublicEntity)).build();
					entitySubPaths.add(functionPath);
				});
				CdsResourcePath entityPath = null;
				// Only non-public entities record public events; for a public one consolidate()
				// would clear them anyway.
				if (isPublicEntity) {
					// Actions and functions are deduplicated by name here, so an action and a
					// function with the same name leave only the one added first.
					entityPath = CdsResourcePathBuilder.cds(cdsEntity).subPaths(entitySubPaths.stream())
							.isPublic(true).build();
				} else {
					final List<String> publicEvents = modelUtils.getPublicEvents(cdsEntity);
					entityPath = CdsResourcePathBuilder.cds(cdsEntity).subPaths(entitySubPaths.stream())
							.isPublic(false).publicEvents(publicEvents.stream()).build();
				}
				serviceSubPaths.add(entityPath);
			});

			cdsService.actions().forEach(cdsAction -> { // for all service actions
				final CdsResourcePath actionPath = CdsResourcePathBuilder.cds(cdsAction)
						.isPublic(modelUtils.isPublic(cdsAction).orElse(isPublicService)).build();
				serviceSubPaths.add(actionPath);
			});
			cdsService.functions().forEach(cdsFunction -> { // for all service functions
				final CdsResourcePath functionPath = CdsResourcePathBuilder.cds(cdsFunction)
						.isPublic(modelUtils.isPublic(cdsFunction).orElse(isPublicService)).build();
				serviceSubPaths.add(functionPath);
			});

			final List<CdsResourcePath> servicePaths = new ArrayList<>();
			// One tree per endpoint path; every tree gets the same sub-path objects from
			// serviceSubPaths, not copies.
			for (final String path : endpointPaths) {
				// Unlike the URL builder, sub-paths are not prefixed with this path; they keep
				// their bare definition names.
				servicePaths.add(CdsResourcePathBuilder.cds(cdsService).path(StringUtils.trim(path, '/'))
						.subPaths(serviceSubPaths.stream()).isPublic(isPublicService).build());
			}
			servicePathMap.put(applicationService, servicePaths);
		});

		return servicePathMap;
	}

	/**
	 * Resolves the paths of a service for one protocol, first match wins: endpoints config,
	 * endpoints annotation, protocol filter (config, else annotation), path config, path
	 * annotation, service name. An empty list means the service is not served for this protocol.
	 */
	private static List<String> getEndpointPaths(final String protocol, final CdsService cdsService,
			final CdsProperties.Application.ApplicationServiceConfig config) {

		final boolean serviceIgnoreAnnotation = CdsAnnotations.IGNORE.isTrue(cdsService);
		final boolean serveIgnoreAnnotation = CdsAnnotations.SERVE_IGNORE.isTrue(cdsService);
		final boolean serveIgnoreConfig = config.getServe().isIgnore();
		// Any ignore flag, from annotation or configuration, removes the service for every
		// protocol.
		if (serviceIgnoreAnnotation || serveIgnoreAnnotation || serveIgnoreConfig) {
			return Collections.emptyList();
		}
		final List<String> endpointPaths = new ArrayList<>();

		// path resolution, from more specific to less specific
		config.getServe().getEndpoints().stream() // use endpoint configuration first
				.filter(e -> protocol.equals(e.getProtocol())).map(e -> e.getPath())
				.filter(p -> !StringUtils.isEmpty(p)).forEach(endpointPaths::add);
		// Tests the whole configured list, not the matches: endpoints configured only for other
		// protocols yield an empty list.
		if (!config.getServe().getEndpoints().isEmpty()) { // return if not empty
			return endpointPaths;
		}

		final List<Map<String, Object>> endpointAnnotation = CdsAnnotations.ENDPOINTS.getListOrDefault(cdsService);
		if (endpointAnnotation != null) {
			for (final Map<String, Object> endpoint : endpointAnnotation) {
				if (protocol.equals(endpoint.get("protocol"))) {
					final Object path = endpoint.get("path"); // use endpoint annotation second
					if (path instanceof String && !StringUtils.isEmpty((String) path)) {
						endpointPaths.add((String) path);
					}
				}
			}
			// Same rule for the annotation; e.g. protocol "odata-v4" with only an endpoint
			// {protocol "rest", path "r"} gives no paths, so the service is not served.
			if (!endpointAnnotation.isEmpty()) { // return if not empty
				return endpointPaths;
			}
		}

		final List<String> protocolConfig = config.getServe().getProtocols(); // then use protocols config
		// A non-empty protocols config that lacks this protocol excludes the service.
		if (!protocolConfig.isEmpty() && !protocolConfig.stream().anyMatch(protocol::equals)) {
			return Collections.emptyList(); // not configured for protocol
		}
		// The protocols annotation is consulted only when the protocols config is empty, so
		// configuration overrides it.
		if (protocolConfig.isEmpty()) {
			final List<String> protocolAnnotation = CdsAnnotations.PROTOCOLS.getListOrDefault(cdsService); // then by
			// protocol
			// annotation
			if (protocolAnnotation != null && !protocolAnnotation.isEmpty() && !protocolAnnotation.stream().anyMatch(protocol::equals)) {
				return Collections.emptyList(); // not annotated for protocol
			}
		}

		// The earlier endpoint lists added nothing when control reaches here, so endpointPaths can
		// hold only this path config.
		if (!StringUtils.isEmpty(config.getServe().getPath())) {
			endpointPaths.add(config.getServe().getPath()); // then by path config
		}
		if (!endpointPaths.isEmpty()) {
			return endpointPaths;
		}
		final List<String> pathAnnotation = CdsAnnotations.PATH.getListOrDefault(cdsService);
		if (pathAnnotation != null) { // then by path annotation
			pathAnnotation.stream().filter(p -> !StringUtils.isEmpty(p)).forEach(endpointPaths::add);
		}
		if (!endpointPaths.isEmpty()) { // return if not empty
			return endpointPaths;
		}

		// Fallback when nothing else names a path: a single path taken from the config's name.
		return Arrays.asList(config.getName()); // by default use the service name
	}

}
