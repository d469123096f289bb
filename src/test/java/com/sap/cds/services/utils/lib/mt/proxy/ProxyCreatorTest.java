/*
 * Tests ProxyCreator: named methods return fixed values and all other calls go to the wrapped
 * object. Overwrites changed on the builder later still affect a proxy already created.
 */
package com.sap.cds.services.utils.lib.mt.proxy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProxyCreatorTest {

	@Test
	void overwrittenMethodsReturnValueOthersDelegate() {
		ProxyCreator.ProxyBuilder<CharSequence> builder = ProxyCreator.proxy(CharSequence.class, "abc").overwrite("length", 7);
		CharSequence proxy = builder.create();
		assertEquals(7, proxy.length());
		assertEquals('b', proxy.charAt(1));
		// charAt still runs on "abc", whose real length is 3, so index 5 fails despite the faked
		// length 7.
		assertThrows(StringIndexOutOfBoundsException.class, () -> proxy.charAt(5));
		// Changing the builder after create() changes the existing proxy, and null removes an
		// overwrite, so length delegates again.
		builder.overwrite("charAt", 'z').overwrite("length", null);
		assertEquals('z', proxy.charAt(1));
		assertEquals(3, proxy.length());
	}
}
