package com.sap.cds.services.utils.lib.mtx;

import com.sap.cds.reflect.CdsModel;

import java.util.Map;

public interface MetaDataAccessor<M> {

	public record I18n(String eTag, Map<String, String> texts) {

	}

	/**
	 * Returns the EDMX for the given model id
	 * 
	 * @param id the model id
	 * @param ttl the time to live
	 * @return the EDMX
	 */
	M getEdmx(ModelId id, int ttl);

	/**
	 * Returns the i18n texts for the given model id
	 * 
	 * @param id the model id
	 * @param ttl the time to live
	 * @return the i18n texts with their eTag
	 */
	I18n getI18n(ModelId id, int ttl);

	/**
	 * Read the CdsModel from the model server
	 * 
	 * @param tenantId the tenant id
	 * @return the CdsModel
	 */
	default CdsModel getCdsModel(String tenantId) {
		return getCdsModel(ModelId.create(tenantId).build(), Integer.MAX_VALUE);
	}

	/**
	 * Read the CdsModel from the model server
	 * 
	 * @param id the model id
	 * @param ttl the time to live
	 * @return the CdsModel
	 */
	CdsModel getCdsModel(ModelId id, int ttl);

	default void refresh(String tenantId) {
		refresh(tenantId, 0);
	}

	void refresh(String tenantId, int ttl);

	void evict(String tenantId);

}
