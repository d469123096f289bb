/*
 * Checks a proxy built by ClassMethods.as. A call whose signature matches a Base method exactly
 * goes to the backing object, and any other call goes to the data map. as() returns the proxy
 * itself for Ext and for Base.
 */
package com.sap.cds.services.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClassMethodsTest {

	interface Base {
		String getName();

		void setAge(int age);

		<T extends Base> T as(Class<T> type);
	}

	interface Ext extends Base {
		Integer getAge();

		Ext setAge(Integer age);
	}

	interface Other extends Base {
	}

	@Test
	void matchingSignaturesGoToObjectOthersToData() {
		int[] age = { 0 };
		Base impl = new Base() {
			public String getName() {
				return "impl";
			}

			public void setAge(int a) {
				age[0] = a;
			}

			public <T extends Base> T as(Class<T> type) {
				throw new UnsupportedOperationException();
			}
		};
		Map<String, Object> data = new HashMap<>(Map.of("name", "data", "age", 7));
		Ext ext = ClassMethods.as(Ext.class, Base.class, impl, () -> data);
		assertEquals("impl", ext.getName());
		assertEquals(7, ext.getAge());
		// setAge(int) matches Base, so it sets age[0] to 5. setAge(Integer) exists only on Ext, so
		// it writes "age"=9 into the map.
		ext.setAge(5);
		ext.setAge(Integer.valueOf(9));
		assertEquals(5, age[0]);
		assertEquals(9, data.get("age"));
		assertSame(ext, ext.as(Ext.class));
		assertSame(ext, ext.as(Base.class));
		assertThrows(UnsupportedOperationException.class, () -> ext.as(Other.class));
		// Given an object that is already the proxy, as returns that same instance and does not
		// wrap it again.
		assertSame(ext, ClassMethods.as(Ext.class, Base.class, ext, Map::of));
	}
}
