/*
 * Stand-in for the framework's CSN reader: builds the CDS model from a CSN document. It reads the
 * `definitions` of kind service, entity, event, action, function and type; the `elements` of entities and
 * events with `type`, `key` and, for cds.Association / cds.Composition (or any element with a `target`), the
 * target entity; the bound `actions` (kind action or function) of entities; and the @-annotations of all of
 * them. An annotation value that is a CXN expression (an object with xpr, ref, val, func or SELECT) becomes a
 * CQN token, other objects become maps and arrays lists; @UI annotations are kept only if the config asks.
 * With validate, every association target must be defined.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class CdsModelReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Set<String> EXPRESSION_KEYS = Set.of("xpr", "ref", "val", "func", "SELECT");

	private CdsModelReader() {
	}

	public static CdsModel read(InputStream csn) {
		try {
			return read(new Config.Builder().build(), new String(csn.readAllBytes(), StandardCharsets.UTF_8), false);
		} catch (IOException e) {
			throw new CdsException(e);
		}
	}

	public static CdsModel read(Config config, String csn, boolean validate) {
		JsonNode root;
		try {
			root = MAPPER.readTree(csn);
		} catch (IOException e) {
			throw new CdsException("Invalid CSN", e);
		}
		Model model = new Model(config, root.path("definitions"));
		if (validate) {
			model.definitions.values().stream().filter(CdsStructuredType.class::isInstance)
					.flatMap(d -> ((CdsStructuredType) d).elements()).map(CdsElement::getType)
					.filter(CdsType::isAssociation).forEach(t -> t.as(CdsAssociationType.class).getTarget());
		}
		return model;
	}

	public static final class Config {

		private final boolean includeUIAnnotations;

		private Config(boolean includeUIAnnotations) {
			this.includeUIAnnotations = includeUIAnnotations;
		}

		public static final class Builder {

			private boolean includeUIAnnotations;

			public Builder setIncludeUIAnnotations(boolean includeUIAnnotations) {
				this.includeUIAnnotations = includeUIAnnotations;
				return this;
			}

			public Config build() {
				return new Config(includeUIAnnotations);
			}
		}
	}

	private static Object value(JsonNode node) {
		if (node.isObject() && EXPRESSION_KEYS.stream().anyMatch(node::has)) {
			return ExpressionParser.parseToken(node);
		} else if (node.isObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			node.fields().forEachRemaining(f -> map.put(f.getKey(), value(f.getValue())));
			return map;
		} else if (node.isArray()) {
			List<Object> list = new ArrayList<>();
			node.forEach(n -> list.add(value(n)));
			return list;
		}
		return MAPPER.convertValue(node, Object.class);
	}

	private static class Annotated implements CdsAnnotatable {

		private final Map<String, Object> annotations = new HashMap<>();

		Annotated(Config config, JsonNode csn) {
			csn.fields().forEachRemaining(f -> {
				if (f.getKey().startsWith("@") && (config.includeUIAnnotations || !f.getKey().startsWith("@UI."))) {
					annotations.put(f.getKey().substring(1), value(f.getValue()));
				}
			});
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
			String key = name.startsWith("@") ? name.substring(1) : name;
			if (!annotations.containsKey(key)) {
				return Optional.empty();
			}
			T value = (T) annotations.get(key);
			return Optional.of(() -> value);
		}
	}

	private static class Definition extends Annotated implements CdsDefinition {

		final Model model;
		private final String qualifier;
		private final String qualifiedName;

		Definition(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model.config, csn);
			this.model = model;
			this.qualifier = qualifier;
			this.qualifiedName = qualifiedName;
		}

		@Override
		public String getName() {
			return qualifier.isEmpty() ? qualifiedName : qualifiedName.substring(qualifier.length() + 1);
		}

		@Override
		public String getQualifiedName() {
			return qualifiedName;
		}

		@Override
		public String getQualifier() {
			return qualifier;
		}
	}

	private static class Structured extends Definition implements CdsStructuredType {

		private final List<CdsElement> elements = new ArrayList<>();

		Structured(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
			csn.path("elements").fields().forEachRemaining(e -> elements.add(new Element(model, e.getKey(), e.getValue())));
		}

		@Override
		public Stream<CdsElement> elements() {
			return elements.stream();
		}
	}

	private static final class Entity extends Structured implements CdsEntity {

		private final List<CdsDefinition> operations = new ArrayList<>();

		Entity(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
			csn.path("actions").fields().forEachRemaining(a -> operations.add("function".equals(a.getValue().path("kind").asText())
					? new Function(model, qualifiedName, qualifiedName + "." + a.getKey(), a.getValue())
					: new Action(model, qualifiedName, qualifiedName + "." + a.getKey(), a.getValue())));
		}

		@Override
		public Stream<CdsAction> actions() {
			return operations.stream().filter(CdsAction.class::isInstance).map(CdsAction.class::cast);
		}

		@Override
		public Stream<CdsFunction> functions() {
			return operations.stream().filter(CdsFunction.class::isInstance).map(CdsFunction.class::cast);
		}
	}

	private static final class Event extends Structured implements CdsEvent {

		Event(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
		}
	}

	private static final class Action extends Definition implements CdsAction {

		Action(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
		}
	}

	private static final class Function extends Definition implements CdsFunction {

		Function(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
		}
	}

	private static final class Service extends Definition implements CdsService {

		Service(Model model, String qualifier, String qualifiedName, JsonNode csn) {
			super(model, qualifier, qualifiedName, csn);
		}

		private <T> Stream<T> members(Class<T> type) {
			return model.definitions.values().stream()
					.filter(d -> type.isInstance(d) && d.getQualifier().equals(getQualifiedName())).map(type::cast);
		}

		@Override
		public Stream<CdsEntity> entities() {
			return members(CdsEntity.class);
		}

		@Override
		public Stream<CdsAction> actions() {
			return members(CdsAction.class);
		}

		@Override
		public Stream<CdsFunction> functions() {
			return members(CdsFunction.class);
		}
	}

	private static class Type extends Definition implements CdsType {

		Type(Model model, String qualifiedName, JsonNode csn) {
			super(model, qualifier(qualifiedName, List.of()), qualifiedName, csn);
		}
	}

	private static final class Association extends Type implements CdsAssociationType {

		private final String target;
		private final boolean composition;

		Association(Model model, String qualifiedName, JsonNode csn) {
			super(model, qualifiedName, csn);
			// Only the target and the composition flag are read here; the framework's association
			// type also carries the cardinality and the on condition or foreign keys, which this
			// stub ignores.
			this.target = csn.path("target").asText();
			this.composition = "cds.Composition".equals(csn.path("type").asText());
		}

		@Override
		public CdsEntity getTarget() {
			return model.getEntity(target);
		}

		@Override
		public boolean isComposition() {
			return composition;
		}
	}

	private static final class Element extends Annotated implements CdsElement {

		private final Model model;
		private final String name;
		private final String typeName;
		private final CdsType type;
		private final boolean key;

		Element(Model model, String name, JsonNode csn) {
			super(model.config, csn);
			this.model = model;
			this.name = name;
			this.typeName = csn.path("type").asText();
			this.type = type(model, typeName, ((ObjectNode) csn.deepCopy()).retain("type", "target"));
			this.key = csn.path("key").asBoolean();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public CdsType getType() {
			// a type defined in the model wins over the built-in type of the same name
			return model.definitions.get(typeName) instanceof CdsType defined ? defined : type;
		}

		@Override
		public boolean isKey() {
			return key;
		}
	}

	private static CdsType type(Model model, String qualifiedName, JsonNode csn) {
		return csn.has("target") ? new Association(model, qualifiedName, csn) : new Type(model, qualifiedName, csn);
	}

	private static String qualifier(String qualifiedName, List<String> services) {
		return services.stream().filter(s -> qualifiedName.startsWith(s + ".")).max(Comparator.comparingInt(String::length))
				.orElse(qualifiedName.contains(".") ? qualifiedName.substring(0, qualifiedName.lastIndexOf('.')) : "");
	}

	private static final class Model implements CdsModel {

		private final Config config;
		private final Map<String, CdsDefinition> definitions = new LinkedHashMap<>();

		Model(Config config, JsonNode csn) {
			this.config = config;
			List<String> services = new ArrayList<>();
			csn.fields().forEachRemaining(d -> {
				if ("service".equals(d.getValue().path("kind").asText())) {
					services.add(d.getKey());
				}
			});
			csn.fields().forEachRemaining(d -> {
				String name = d.getKey();
				String qualifier = qualifier(name, services);
				CdsDefinition definition = switch (d.getValue().path("kind").asText()) {
					case "service" -> new Service(this, qualifier, name, d.getValue());
					case "entity" -> new Entity(this, qualifier, name, d.getValue());
					case "event" -> new Event(this, qualifier, name, d.getValue());
					case "action" -> new Action(this, qualifier, name, d.getValue());
					case "function" -> new Function(this, qualifier, name, d.getValue());
					case "type" -> type(this, name, d.getValue());
					// Definitions of any other kind, such as an aspect or a context, are dropped
					// by this stub, whereas the framework's model also reads aspects and offers
					// them through its own lookup methods.
					default -> null;
				};
				if (definition != null) {
					definitions.put(name, definition);
				}
			});
		}

		private <T> Optional<T> find(String qualifiedName, Class<T> type) {
			return Optional.ofNullable(definitions.get(qualifiedName)).filter(type::isInstance).map(type::cast);
		}

		@Override
		public Stream<CdsService> services() {
			return definitions.values().stream().filter(CdsService.class::isInstance).map(CdsService.class::cast);
		}

		@Override
		public Optional<CdsService> findService(String qualifiedName) {
			return find(qualifiedName, CdsService.class);
		}

		@Override
		public Optional<CdsEntity> findEntity(String qualifiedName) {
			return find(qualifiedName, CdsEntity.class);
		}

		@Override
		public Optional<CdsEvent> findEvent(String qualifiedName) {
			return find(qualifiedName, CdsEvent.class);
		}
	}
}
