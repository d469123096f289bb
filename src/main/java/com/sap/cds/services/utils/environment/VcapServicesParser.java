/*
 * Turns a VCAP_SERVICES JSON document into ServiceBinding objects, one per binding entry, and the
 * class itself is also the Jackson target for a single entry. getServiceBindings reads the tree
 * and unwraps an optional top-level VCAP_SERVICES key. For every service field it maps each array
 * element to an instance, then stamps it with the enclosing service key. Parse failures are logged
 * as warnings and skipped rather than thrown, so callers always get a list, which may be empty.
 */
package com.sap.cds.services.utils.environment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.environment.ServiceBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys of a binding entry other than the mapped ones are ignored instead of failing the mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VcapServicesParser implements ServiceBinding {

	public static final String VCAP_SERVICES = "VCAP_SERVICES";
	private static final Logger logger = LoggerFactory.getLogger(VcapServicesParser.class);

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Filled from the enclosing service key after mapping, not from the entry's own properties.
	 */
	private String service;

	@JsonProperty("name")
	private String name;

	@JsonProperty("binding_name")
	private String bindingName;

	@JsonProperty("instance_name")
	private String instanceName;

	@JsonProperty("plan")
	private String servicePlan;

	@JsonProperty("tags")
	private List<String> tags;

	@JsonProperty("credentials")
	private Map<String, Object> credentials;

	public static List<ServiceBinding> getServiceBindings(String vcapServices) {
		List<ServiceBinding> bindings = new ArrayList<>();
		// Null or blank input skips parsing and yields an empty list.
		if (vcapServices != null && vcapServices.trim().length() > 0) {
			try {
				JsonNode vcapNodes = mapper.readTree(vcapServices);
				// Accepts both the bare service map and a document that wraps it under
				// VCAP_SERVICES.
				if (vcapNodes.has(VCAP_SERVICES)) {
					vcapNodes = vcapNodes.get(VCAP_SERVICES);
				}
				vcapNodes.fields().forEachRemaining(serviceField -> {
					Iterator<JsonNode> bindingNodes = serviceField.getValue().elements();
					int i = 0;
					while (bindingNodes.hasNext()) {
						try {
							VcapServicesParser binding = mapper.treeToValue(bindingNodes.next(),
									VcapServicesParser.class);
							// Runs after mapping, so the service always matches the key the entry
							// was listed under.
							binding.setService(serviceField.getKey());
							bindings.add(binding);
						} catch (IOException e1) {
							logger.warn("Could not parse service binding of service '{}' at index '{}'.",
									serviceField.getKey(), i, e1);
						}
						i++;
					}
				});
			} catch (IOException e) {
				logger.warn("Could not parse VCAP_SERVICES", e);
			}
		}
		return bindings;
	}

	@Override
	public String getName() {
		// Fallback order is name, then binding_name, then instance_name, where null and empty both
		// count as missing; the result is never null.
		if (name != null && !name.isEmpty())
			return name;
		if (bindingName != null && !bindingName.isEmpty())
			return bindingName;
		if (instanceName != null && !instanceName.isEmpty())
			return instanceName;
		return "";
	}

	@Override
	public String getService() {
		return service;
	}

	private void setService(String service) {
		this.service = service;
	}

	@Override
	public String getServicePlan() {
		return servicePlan;
	}

	@Override
	public List<String> getTags() {
		return tags;
	}

	@Override
	public Map<String, Object> getCredentials() {
		return credentials;
	}
}
