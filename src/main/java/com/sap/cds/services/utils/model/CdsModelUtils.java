package com.sap.cds.services.utils.model;

import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CdsModelUtils {

	public static final String $USER = "$user";

	private final CdsRuntime runtime;

	public CdsModelUtils(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 *
	 * @param cdsModelElement an element from the cds model
	 * @return Empty Optional in case no privileges are defined and the element is not a service,
	 * unless the authentication mode is 'always' or 'never'.
	 */
	public Optional<Boolean> isPublic(CdsAnnotatable cdsModelElement) {
		String mode = runtime.getEnvironment().getCdsProperties().getSecurity().getAuthentication().getMode().trim();
		if (mode.equalsIgnoreCase("always"))
			return Optional.of(false);
		if (mode.equalsIgnoreCase("never"))
			return Optional.of(true);

		Restriction restriction = getRestrictionOrNull(cdsModelElement);
		if (restriction != null) {
			return Optional.of(restriction.privileges()
					.anyMatch(priv -> priv.getGrants().contains(Privilege.PredefinedGrant.ALL.toString())
							&& priv.getRoles().contains(Privilege.PredefinedRole.ANY_USER.toString())
							&& !priv.hasWhereUsing($USER)));
		} else if (cdsModelElement instanceof CdsService) {
			// unrestricted services are public only in the relaxed model mode
			return Optional.of(mode.equalsIgnoreCase("model-relaxed"));
		} else
			return Optional.empty();
	}

	/**
	 * List all events for which the given element is unrestricted,
	 * i.e. granted to any user without a condition on the user.
	 * @param cdsModelElement target element to be inspected for privileges
	 * @return List with events, if one event is not found, then that means <strong>this</strong> element is <strong>restricted</strong> for it.
	 */
	public List<String> getPublicEvents(CdsAnnotatable cdsModelElement){
		Set<String> publicEvents = new HashSet<>();
		Restriction restriction = getRestrictionOrNull(cdsModelElement);
		if(restriction != null) {
			publicEvents = restriction.privileges()
					.filter(priv -> priv.getRoles().contains(Privilege.PredefinedRole.ANY_USER.toString()) && !priv.hasWhereUsing($USER))
					.flatMap(priv -> priv.getGrants().stream())
					.collect(Collectors.toSet());
		}
		if (publicEvents.contains(Privilege.PredefinedGrant.ALL.toString())) {
			publicEvents = Collections.singleton(Privilege.PredefinedGrant.ALL.toString());
		}

		return publicEvents.stream().collect(Collectors.toList());
	}

	/**
	 * @param cdsModelElement an element from the cds model
	 * @return the {@link Restriction} defined at that element (including the
	 * legacy '@requires'), or null if no {@link Restriction} defined.
	 */
	public static Restriction getRestrictionOrNull(CdsAnnotatable cdsModelElement) {
		Restriction result = readPrivileges(cdsModelElement);

		Object annotationRoles = CdsAnnotations.REQUIRES.getOrDefault(cdsModelElement);
		if(annotationRoles != null) {
			List<String> roles;

			if(result == null) {
				result = new Restriction();
			}
			roles = List.of();

			if(annotationRoles instanceof String roleName) {
				roles = List.of(roleName);
			}else if(annotationRoles instanceof List roleList) {
				roles = roleList;
			}

			for(String role : roles) {
				result.addPrivilege(new Privilege().addGrant(Privilege.PredefinedGrant.ALL).addRole(role));
			}
		}
		return result;
	}

	/**
	 * @param cdsModelElement an element from the cds model
	 * @return the {@link Restriction} defined at that element, or null
	 */
	private static Restriction readPrivileges(CdsAnnotatable cdsModelElement) {
		List<Map<String, Object>> privileges = CdsAnnotations.RESTRICT.getOrDefault(cdsModelElement);
		String entityName = cdsModelElement instanceof CdsStructuredType structuredType ? structuredType.getQualifiedName() : null;
		if(privileges != null) {
			Restriction result = new Restriction();
			for(Map<String, Object> privilege: privileges) {
				result.addPrivilege(new Privilege(privilege, entityName));
			}
			return result;
		}

		return null;
	}

	/**
	 * @param ref reference to analyze
	 * @param model model that knows the entity of the ref
	 * @return the analysis result for the passed ref and model
	 */
	public static AnalysisResult getEntityPath(CqnStructuredTypeRef ref, CdsModel model) {
		try {
			return CqnAnalyzer.create(model).analyze(ref);
		} catch (CdsElementNotFoundException e) {
			throw new ErrorStatusException(CdsErrorStatuses.ELEMENT_NOT_FOUND, e.getElementName(),
					e.getDefinition().getName(), e);
		} catch (CdsDefinitionNotFoundException e) {
			throw new ErrorStatusException(CdsErrorStatuses.ENTITY_NOT_FOUND, e.getQualifiedName(), e);
		}
	}

	/**
	 * Checks if the given ref only follows compositions from its root entity,
	 * regardless of the path depth.
	 * @param ref    the statement reference
	 * @param model  Cds model
	 * @return {@code true}, if all associations along the path are compositions
	 *  and {@code false} otherwise
	 */
	public static boolean isChildEntity(CqnStructuredTypeRef ref, CdsModel model) {
		CdsEntity entity = null;
		for (CqnReference.Segment s : ref.segments()) {
			if(entity == null){
				entity = model.getEntity(s.id());
			} else {
				String name = entity.getQualifiedName();
				@SuppressWarnings("nls")
				CdsElement association = entity.findAssociation(s.id()).orElseThrow(
						() -> new ErrorStatusException(CdsErrorStatuses.ASSOCIATION_NOT_FOUND, s.id(), name));
				if(!association.getType().as(CdsAssociationType.class).isComposition()){
					return false;
				}
				entity = association.getType().as(CdsAssociationType.class).getTarget();
			}
		}
		return true;
	}

	/**
	 * Get the resulting target entity for a select statement.
	 * @param model Cds model
	 *
	 */
	public static CdsEntity getTargetEntity(CqnSelect select, CdsModel model) {
		return getEntityPath(select, model).targetEntity();
	}

	/**
	 * Get the resulting target entity for a ref.
	 * @param model Cds model
	 *
	 */
	public static CdsEntity getTargetEntity(CqnStructuredTypeRef ref, CdsModel model) {
		return getEntityPath(ref, model).targetEntity();
	}

	/**
	 * @param select select to analyze
	 * @param model model that knows the entity of the select
	 * @return the analysis result for the passed select and model
	 */
	public static AnalysisResult getEntityPath(CqnSelect select, CdsModel model) {
		return getEntityPath(select.ref(), model);
	}

	/**
	 * Get the resulting target entity for a given ref, following its segments from the given target entity.
	 * Returns null if a segment is '*'.
	 */
	public static CdsEntity getRefTarget(CqnStructuredTypeRef ref, CdsEntity target) {
		CdsEntity refTarget = target;
		for (CqnReference.Segment s : ref.segments()) {
			if (s.id().equals("*")) {
				return null;
			}
			refTarget = refTarget.getTargetOf(s.id());
		}

		return refTarget;
	}

	/**
	 * Analyzes the keys for the given {@link CqnStatement} and returns them in their String Form
	 */
	public static String getTargetKeysAsString(CdsModel model, CqnStatement statement) {
		return getTargetKeysAsString(model, statement.ref());
	}

	/**
	 * Analyzes the keys for the given {@link CqnStructuredTypeRef} and returns them in their String Form
	 * @param model the cds model
	 * @param ref the ref
	 * @return the key values separated by comma and the key's name in front with '=' and without whitespace, e.g "A=B,C=D,E=3"
	 */
	public static String getTargetKeysAsString(CdsModel model, CqnStructuredTypeRef ref) {
		AnalysisResult analysis = CqnAnalyzer.create(model).analyze(ref);
		return analysis.targetKeyValues().entrySet()
				.stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining(","));
	}

	/**
	 * Looks up the function in the CDS service first and, if not found there, in the entity.
	 *
	 * @param service  CDS Service
	 * @param entity   CDS entity of the target node
	 * @param name     Name of function
	 * @return Optional of {@link CdsFunction} instance otherwise empty.
	 */
	public static Optional<CdsFunction> findFunction(CdsService service, CdsEntity entity, String name) {
		Optional<CdsFunction> result = service.functions().filter(f -> f.getName().equals(name)).findAny();
		if(null != entity && result.isEmpty()) {
			return entity.functions().filter(f -> f.getName().equals(name)).findAny();
		}
		return result;
	}

	/**
	 * Looks up the action in the CDS service first and, if not found there, in the entity.
	 *
	 * @param service  CDS Service
	 * @param entity   CDS entity of the target node
	 * @param name     Name of action
	 * @return Optional of {@link CdsAction} instance otherwise empty.
	 */
	public static Optional<CdsAction> findAction(CdsService service, CdsEntity entity, String name) {
		Optional<CdsAction> result = service.actions().filter(f -> f.getName().equals(name)).findAny();
		if(null != entity && result.isEmpty()) {
			return entity.actions().filter(f -> f.getName().equals(name)).findAny();
		}
		return result;
	}
}
