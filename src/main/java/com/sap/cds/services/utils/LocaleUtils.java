package com.sap.cds.services.utils;

import com.sap.cds.services.environment.CdsProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleUtils {

	private static final Logger logger = LoggerFactory.getLogger(LocaleUtils.class);

	private static final String LOCALIZED_PREFIX = "localized";

	private static final String SAPTRC_ALIAS = "1Q";
	private static final Locale SAPTRC_LOCALE = Locale.forLanguageTag("en-US-x-saptrc");
	private static final Locale SAPTRC_BUNDLE = Locale.forLanguageTag("en-US-saptrc");

	private static final String SAPPSD_ALIAS = "2Q";
	private static final Locale SAPPSD_LOCALE = Locale.forLanguageTag("en-US-x-sappsd");
	private static final Locale SAPPSD_BUNDLE = Locale.forLanguageTag("en-US-sappsd");

	private static final String SAPRIGI_ALIAS = "3Q";
	private static final Locale SAPRIGI_LOCALE = Locale.forLanguageTag("en-US-x-saprigi");
	private static final Locale SAPRIGI_BUNDLE = Locale.forLanguageTag("en-US-saprigi");

	private static final List<Locale> DEFAULT_INCLUDE_LIST = Arrays.asList(
		Locale.forLanguageTag("zh-CN"),
		Locale.forLanguageTag("zh-HK"),
		Locale.forLanguageTag("zh-TW"),
		Locale.forLanguageTag("en-GB"),
		Locale.forLanguageTag("fr-CA"),
		Locale.forLanguageTag("pt-PT"),
		Locale.forLanguageTag("es-CO"),
		Locale.forLanguageTag("es-MX"),
		SAPTRC_LOCALE,
		SAPPSD_LOCALE,
		SAPRIGI_LOCALE);

	private final Set<Locale> localeIncludeList = new HashSet<>();

	public LocaleUtils(CdsProperties properties) {
		calculateLocaleIncludeList(properties.getLocales().getNormalization());
	}

	/**
	 * Calculate which locales should not be normalized to language only.
	 *
	 * @param config normalization config
	 */
	void calculateLocaleIncludeList(CdsProperties.Locales.Normalization config) {
		localeIncludeList.clear();

		if (config.isDefaults()) {
			localeIncludeList.addAll(DEFAULT_INCLUDE_LIST);
		}
		config.getIncludeList()
			.stream()
			.map(t -> Locale.forLanguageTag(t))
			.forEach(localeIncludeList::add);
	}

	/**
	 * Converts all <code>$cdsLocale</code> requests to <code>Locale</code>.
	 *
	 * @param sapLocaleQueryParam the query parameter
	 * @param acceptLanguageHeader accept-language header string (multiple values are separated by a comma ",")
	 * @param sapLanguageQueryParam query parameter with the language or one of the SAP language aliases
	 * @param xSapLanguageHeader language header used as last fallback
	 * @return the <code>Locale</code>
	 */
	public Locale getLocale(String sapLocaleQueryParam, String acceptLanguageHeader, String sapLanguageQueryParam,String xSapLanguageHeader) {
		Locale locale = null;
		if (!StringUtils.isEmpty(sapLocaleQueryParam)) {
			locale = Locale.forLanguageTag(sapLocaleQueryParam);
		} else if (!StringUtils.isEmpty(acceptLanguageHeader)) {
			try {
				locale = Locale.LanguageRange.parse(acceptLanguageHeader)
					.stream()
					.map(range -> Locale.forLanguageTag(range.getRange()))
					.findFirst()
					.orElse(null);
			} catch (IllegalArgumentException e) {
				logger.debug("Omitting invalid accept header '{}': {} ", acceptLanguageHeader, e.getMessage());
			}
		}
		else if (!StringUtils.isEmpty(sapLanguageQueryParam)) {
			if (sapLanguageQueryParam.equals(SAPTRC_ALIAS)) {
				locale = SAPTRC_LOCALE;
			} else if (sapLanguageQueryParam.equals(SAPPSD_ALIAS)) {
				locale = SAPPSD_LOCALE;
			} else if (sapLanguageQueryParam.equals(SAPRIGI_ALIAS)) {
				locale = SAPRIGI_LOCALE;
			} else {
				locale = Locale.forLanguageTag(sapLanguageQueryParam);
			}
		}
		else if (!StringUtils.isEmpty(xSapLanguageHeader)) {
			locale = Locale.forLanguageTag(xSapLanguageHeader);
		}

		if ((locale != null) && !localeIncludeList.contains(locale)) {
			// get language only for normalization
			locale = new Locale(locale.getLanguage());
		}
		return locale;
	}

	public static String getLocalizedEntityName(String entity) {
		return LOCALIZED_PREFIX + "." + entity;
	}

	/**
	 * Returns the locale string which can be used for the query.
	 *
	 * @param locale the locale used for querying
	 * @return language string as required by the query
	 */
	public static String getLocaleStringForQuery(Locale locale) {
		if (SAPTRC_LOCALE.equals(locale)) {
			return SAPTRC_ALIAS;
		} else if (SAPPSD_LOCALE.equals(locale)) {
			return SAPPSD_ALIAS;
		} else if (SAPRIGI_LOCALE.equals(locale)) {
			return SAPRIGI_ALIAS;
		} else {
			return locale.toLanguageTag();
		}
	}

	/**
	 * Uses the alternative bundle name for saptrc/sappsd/saprigi language.
	 *
	 * @param locale the requested locale
	 * @return bundle locale
	 */
	public static Locale getLocaleForBundle(Locale locale) {
		if (SAPTRC_LOCALE.equals(locale)) {
			return SAPTRC_BUNDLE;
		} else if (SAPPSD_LOCALE.equals(locale)) {
			return SAPPSD_BUNDLE;
		} else if (SAPRIGI_LOCALE.equals(locale)) {
			return SAPRIGI_BUNDLE;
		} else {
			return locale;
		}
	}

}
