/*
 * Checks how LocaleUtils chooses a locale from four candidate arguments in precedence order. It
 * checks how that locale is normalized and how alias codes map to private-use locales and back.
 */
package com.sap.cds.services.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.sap.cds.services.environment.CdsProperties;

class LocaleUtilsTest {

	private final LocaleUtils utils = new LocaleUtils(new CdsProperties());

	private static Locale l(String tag) {
		return Locale.forLanguageTag(tag);
	}

	@Test
	void resolvesByPrecedenceAndNormalizesIgnoringInvalidAcceptLanguage() {
		// The first argument wins. Default normalization reduces "de-DE" to "de".
		assertEquals(l("de"), utils.getLocale("de-DE", "fr", "it", "es"));
		// A blank first argument is skipped. In the Accept-Language value, zh-TW carries the
		// implied q=1 and so beats fr-CA at q=0.8. zh-TW is kept whole.
		assertEquals(l("zh-TW"), utils.getLocale(" ", "fr-CA;q=0.8, zh-TW", "it", "es"));
		assertEquals(l("pt-PT"), utils.getLocale(null, "", "pt-PT", "es"));
		// es-ES is normalized to es, while pt-PT above keeps its region.
		assertEquals(l("es"), utils.getLocale(null, null, null, "es-ES"));
		assertNull(utils.getLocale(null, null, null, null));
		// A q of 2 lies outside the 0–1 range, so the whole header is ignored and the result is
		// null, not de.
		assertNull(utils.getLocale(null, "de;q=2", null, null));
	}

	@Test
	void aliasesMapToPrivateUseLocalesQueryStringsAndBundles() {
		// Each alias resolves to en-US with a private-use tag. For queries it maps back to the
		// alias, and for bundles it becomes a variant.
		for (String[] a : new String[][] { { "1Q", "saptrc" }, { "2Q", "sappsd" }, { "3Q", "saprigi" } }) {
			Locale locale = utils.getLocale(null, null, a[0], null);
			assertEquals(l("en-US-x-" + a[1]), locale);
			assertEquals(a[0], LocaleUtils.getLocaleStringForQuery(locale));
			assertEquals(l("en-US-" + a[1]), LocaleUtils.getLocaleForBundle(locale));
		}
		assertEquals("de-AT", LocaleUtils.getLocaleStringForQuery(l("de-AT")));
		assertEquals(l("de-AT"), LocaleUtils.getLocaleForBundle(l("de-AT")));
	}

	@Test
	void includeListReplacesDefaults() {
		CdsProperties properties = new CdsProperties();
		// With defaults off, only the listed de-AT keeps its region. en-GB drops to en, and the 1Q
		// alias also yields en.
		properties.getLocales().getNormalization().setDefaults(false);
		properties.getLocales().getNormalization().setIncludeList(List.of("de-AT"));
		LocaleUtils custom = new LocaleUtils(properties);
		assertEquals(l("de-AT"), custom.getLocale("de-AT", null, null, null));
		assertEquals(l("en"), custom.getLocale(null, "en-GB", null, null));
		assertEquals(l("en"), custom.getLocale(null, null, "1Q", null));
	}
}
