package com.sap.cds.services.utils.lib.mtx.impl;

import com.sap.cds.services.utils.lib.mtx.ModelId;
import com.sap.cds.services.utils.lib.tools.api.QueryParameter;
import com.sap.cds.services.utils.lib.tools.api.ResilienceConfig;
import com.sap.cds.services.utils.lib.tools.api.ServiceCall;
import com.sap.cds.services.utils.lib.tools.api.ServiceEndpoint;
import com.sap.cds.services.utils.lib.tools.api.ServiceResponse;
import com.sap.cds.services.utils.lib.tools.exception.InternalException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

/**
 * {@link SidecarAccess} to the model provider, reached through the destination registered under
 * {@link #DESTINATION_NAME}. All requests are GET requests that accept JSON and send the known
 * entity tag as If-None-Match:
 * <ul>
 * <li>CSN: {@code /model/csn?tenant=..&toggles=..}</li>
 * <li>EDMX: {@code /model/edmx?tenant=..&toggles=..&service=..&language=..}</li>
 * <li>i18n: {@code /model/i18n?tenant=..&toggles=..&language=..}</li>
 * </ul>
 * A query parameter is left out if the {@link ModelId} has no such part; {@code toggles} lists the
 * enabled feature toggles, sorted and separated by commas. A 304 answer is reported as not
 * modified with the entity tag sent; otherwise the answer's ETag header is the new entity tag.
 */
public class ModelProviderAccess extends AbstractSidecarAccess implements SidecarAccess {

	/**
	 * Name of the destination to the model provider.
	 */
	public static final String DESTINATION_NAME = "cds-model-provider";

	private static final String CSN_PATH = "/model/csn";
	private static final String EDMX_PATH = "/model/edmx";
	private static final String I18N_PATH = "/model/i18n";

	public ModelProviderAccess(ResilienceConfig resilienceConfig) {
		super(resilienceConfig);
	}

	@Override
	protected String getDestinationName() {
		return DESTINATION_NAME;
	}

	@Override
	protected String getCsnPath() {
		return CSN_PATH;
	}

	@Override
	protected String getEdmxPath() {
		return EDMX_PATH;
	}

	@Override
	protected String getI18nPath() {
		return I18N_PATH;
	}

	@Override
	protected ServiceCall createCsnCall(ModelId id, String eTag) throws InternalException {
		return createCall(csnEndpoint, query(id, false, false), eTag);
	}

	@Override
	protected ServiceCall createEdmxCall(ModelId id, String eTag) throws InternalException {
		return createCall(edmxEndpoint, query(id, true, true), eTag);
	}

	@Override
	protected ServiceCall createI18nCall(ModelId id, String eTag) throws InternalException {
		return createCall(i18nEndpoint, query(id, false, true), eTag);
	}

	@Override
	protected SidecarResponse csnSidecarResponse(ServiceResponse<String> response, String eTag) {
		return toSidecarResponse(response, eTag);
	}

	@Override
	protected SidecarResponse edmxSidecarResponse(ServiceResponse<String> response, String eTag) {
		return toSidecarResponse(response, eTag);
	}

	@Override
	protected SidecarResponse i18nSidecarResponse(ServiceResponse<String> response, String eTag) {
		return toSidecarResponse(response, eTag);
	}

	private ServiceCall createCall(ServiceEndpoint endpoint, List<QueryParameter> query, String eTag)
			throws InternalException {
		return endpoint.createServiceCall().http().get().withoutPayload().noPathParameter().query(query)
				.insertHeaderFields(getHeaderFields(eTag)).end();
	}

	private static List<QueryParameter> query(ModelId id, boolean withService, boolean withLanguage) {
		List<QueryParameter> query = new ArrayList<>();
		if (id.getTenantId() != null) {
			query.add(new QueryParameter("tenant", id.getTenantId()));
		}
		if (!id.getFeatures().isEmpty()) {
			query.add(new QueryParameter("toggles", String.join(",", id.getFeatures())));
		}
		if (withService) {
			id.getServiceName().ifPresent(s -> query.add(new QueryParameter("service", s)));
		}
		if (withLanguage) {
			id.getLanguage().ifPresent(l -> query.add(new QueryParameter("language", l)));
		}
		return query;
	}

	private static SidecarResponse toSidecarResponse(ServiceResponse<String> response, String eTag) {
		if (response.getHttpStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
			return new SidecarResponse(null, response.getHeader("ETag").orElse(eTag), true);
		}
		return new SidecarResponse(response.getPayload().orElse(null), response.getHeader("ETag").orElse(null), false);
	}
}
