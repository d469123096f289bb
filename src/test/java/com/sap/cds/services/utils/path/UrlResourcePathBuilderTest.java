package com.sap.cds.services.utils.path;

import static com.sap.cds.services.utils.path.UrlResourcePathBuilder.path;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.adapter.UrlResourcePath;

class UrlResourcePathBuilderTest {

	@Test
	void buildsPathWithPrefixedSubPaths() {
		UrlResourcePath leaf = path("/x/").build();
		// leaf is built before token and root, yet its path ends up as /oauth/token/x. Building a
		// parent prefixes the subpath objects already built.
		UrlResourcePath token = path("token").recursive().subPath(leaf).build();
		UrlResourcePath root = path(" /oauth ").isPublic(false).publicEvents(Stream.of("GET", "POST", "GET"))
				.subPaths(Stream.of(token, path("/token/**").build(), path("keys").directory().build())).build();
		assertEquals("/oauth", root.getPath());
		assertEquals(Set.of("GET", "POST"), root.publicEvents().collect(Collectors.toSet()));
		assertEquals(List.of("/oauth/token/**", "/oauth/keys/*"), root.subPaths().map(UrlResourcePath::getPath).toList());
		assertEquals("/oauth/token/x", leaf.getPath());
		// A path marked public reports no public events.
		assertEquals(0, path("/a").publicEvents(Stream.of("GET")).isPublic(true).build().publicEvents().count());
	}

	@Test
	void normalizesPathParts() {
		assertEquals("/", path("").build().getPath());
		// Whitespace and doubled slashes vanish, while a trailing slash on the last part is kept.
		assertEquals("/a/b", path(" /a//", "\n b").build().getPath());
		assertEquals("/a/b/c/", path("/a/", "b/", "c/").build().getPath());
		assertEquals("/a/**", path("/a/", "/**").recursive().build().getPath());
		assertEquals("/a/*", path("a/*").directory().build().getPath());
	}
}
