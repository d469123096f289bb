/*
 * Checks CdsResourcePathBuilder on a model holding service S and entity S.E. Path segments are
 * cleaned and joined with dots, public events accumulate without duplicates, subpaths are
 * collected, and the built path keeps the type of its definition.
 */
package com.sap.cds.services.utils.path;

import static com.sap.cds.services.utils.path.CdsResourcePathBuilder.cds;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.*;
import com.sap.cds.reflect.impl.CdsModelReader;

class CdsResourcePathBuilderTest {

	private final CdsModel model = CdsModelReader.read(new ByteArrayInputStream(
			"{\"definitions\": {\"S\": {\"kind\": \"service\"}, \"S.E\": {\"kind\": \"entity\"}}}".getBytes()));

	@Test
	void buildsServicePathWithEntitySubPaths() {
		CdsEntity entity = model.getEntity("S.E");
		// Two publicEvents calls add up, and READ given twice counts once.
		CdsResourcePath entityPath = cds(entity).publicEvents(Stream.of("READ")).publicEvents(Stream.of("CREATE", "READ")).build();
		CdsResourcePath servicePath = cds(model.findService("S").get()).path(" odata . v4. ", "S").isPublic(true)
				.publicEvents(Stream.of("READ")).subPath(entityPath).subPaths(Stream.of(cds(entity).path("E").build())).build();
		assertEquals("E", entityPath.getPath());
		assertEquals(Set.of("READ", "CREATE"), entityPath.publicEvents().collect(Collectors.toSet()));
		assertEquals("odata.v4.S", servicePath.getPath());
		assertTrue(servicePath.isPublic());
		// Although READ was given, the service path marked public reports no public events.
		assertEquals(0, servicePath.publicEvents().count());
		// Of the two subpaths that both have path E, only the first remains.
		assertEquals(List.of(entityPath), servicePath.subPaths().toList());
		assertTrue(servicePath.hasType(CdsService.class));
		assertFalse(servicePath.hasType(CdsEntity.class));
		// Empty and blank segments are dropped.
		assertEquals("a.b", cds(entity).path("a", "", " ", "b").build().getPath());
	}
}
