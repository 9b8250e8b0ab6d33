package com.zensatro.resourcemanager.util;

import android.content.res.Resources;

import com.zensatro.resourcemanager.R;

import java.util.List;

/**
 * Internal class handling simple language related functions.
 */
public class Language {

	/** The constant of the Korean type. */
	public static final int SCRIPT_TYPE_KOREAN = 0;

	/** The constant of the Latin type. */
	public static final int SCRIPT_TYPE_LATIN = 1;

	/** The constant of the Cyrillic type. */
	public static final int SCRIPT_TYPE_CYRL = 2;

	/** The constant of the Non-Rdic type. */
	public static final int SCRIPT_TYPE_NONRDIC = 3;

	/** The constant of the Arabic type. */
	public static final int SCRIPT_TYPE_ARABIC = 4;

	/** The constant of the Arminian type. */
	public static final int SCRIPT_TYPE_ARMANIAN = 5;

	/** The constant of the Georgian type. */
	public static final int SCRIPT_TYPE_GEORGIAN = 6;

	/** The constant of the Greek type. */
	public static final int SCRIPT_TYPE_GREEK = 7;

	/** The constant of the Hebrew type. */
	public static final int SCRIPT_TYPE_HEBREW = 8;

	/** The constant of the Thai type. */
	public static final int SCRIPT_TYPE_THAI = 9;

	/** The constant of the Chinese type. */
	public static final int SCRIPT_TYPE_CHINESE = 10;

	/** The constant of the Japanese type. */
	public static final int SCRIPT_TYPE_JAPANESS = 11;

	/**
	 * Method to be used to obtain the translated names of a various languages.
	 * 
	 * @param res The application's resources.
	 * 
	 * @param locales A list of locales whose name need to be translated. If empty, it is filled with the default
	 * locales first.
	 *  
	 * @return A {@code String[]} containing the translated names of each locale contained in the {@code locales}
	 * parameter, or {@code null} if {@code locales} is {@code null}.
	 */
	public static String[] getDisplayName(Resources res, List<String> locales) {
		String[] names = null;
		if (locales == null)
			names = null;
		else if (locales.size() == 0) {
			// we want to initialize the default values
			locales.add("en_GB");
			locales.add("en_US");
			locales.add("az");
			locales.add("ca_ES");
			locales.add("cs_CZ");
			locales.add("da_DK");
			locales.add("de_DE");
			locales.add("et");
			locales.add("es_ES");
			locales.add("eu");
			locales.add("el_GR");
			locales.add("fr_FR");
			locales.add("gl");
			locales.add("ka");
			locales.add("hr");
			locales.add("it_IT");
			locales.add("is");
			locales.add("id_ID");
			locales.add("kk_KZ");
			locales.add("lv");
			locales.add("lt");
			locales.add("ms_MY");
			locales.add("hu_HU");
			locales.add("nb_NO");
			locales.add("nl_NL");
			locales.add("pl_PL");
			locales.add("pt_PT");
			locales.add("ru_RU");
			locales.add("ro_RO");
			locales.add("fi_FI");
			locales.add("sr");
			locales.add("sk");
			locales.add("sl");
			locales.add("sv_SE");
			locales.add("th");
			locales.add("tr_TR");
			locales.add("vi_VN");
			locales.add("uk");
			locales.add("ko_KR");
			locales.add("ja_JP");
			locales.add("zh_HK");
			locales.add("zh_CN");
			locales.add("zh_TW");
			locales.add("he_IL");
			locales.add("fa");
			locales.add("ur");
			locales.add("ar");
			locales.add("hy");
			locales.add("bg");
			locales.add("mk");
			locales.add("ga");
			locales.add("hi");
			locales.add("bn");
			locales.add("gu");
			locales.add("kn");
			locales.add("ml");
			locales.add("mr");
			locales.add("pa");
			locales.add("si");
			locales.add("te");
			locales.add("ta");
			return getDisplayName(res, locales);
		} else {
			names = new String[locales.size()];
			int idx = 0;
			for (String locale : locales) {
				names[idx++] = getDisplayName(res, locale);
			}
		}
		return names;
	}

	/**
	 * Method to be used to obtain the translated name of one given language.
	 * 
	 * @param resources The application's resources.
	 * 
	 * @param locale The locale which name must be translated.
	 * 
	 * @return The name of the language contained in the {@code locale} parameter, or an empty {@code String} if the
	 * language is unknown.
	 */
	public static String getDisplayName(Resources resources, String locale) {
		String language;
		String country = "";

		String[] ident = locale.split("_");
		language = ident[0];
		if (ident.length > 1)
			country = ident[1];
		if (language.equals("en") && country.equals("GB"))
			return resources.getString(R.string.en_GB);
		if (language.equals("en") && country.equals("US"))
			return resources.getString(R.string.en_US);
		if (language.equals("az"))
			return resources.getString(R.string.az);
		if (language.equals("ca"))
			return resources.getString(R.string.ca);
		if (language.equals("cs"))
			return resources.getString(R.string.cs);
		if (language.equals("da"))
			return resources.getString(R.string.da);
		if (language.equals("de"))
			return resources.getString(R.string.de);
		if (language.equals("et"))
			return resources.getString(R.string.et);
		if (language.equals("es") && country.equals("ES"))
			return resources.getString(R.string.es_ES);
		if (language.equals("es") && country.equals("US"))
			return resources.getString(R.string.es_EU);
		if (language.equals("es"))
			return resources.getString(R.string.es);
		if (language.equals("eu"))
			return resources.getString(R.string.eu);
		if (language.equals("el"))
			return resources.getString(R.string.el);
		if (language.equals("fr") && country.equals("FR"))
			return resources.getString(R.string.fr_FR);
		if (language.equals("fr") && country.equals("CA"))
			return resources.getString(R.string.fr_CA);
		if (language.equals("fr"))
			return resources.getString(R.string.fr);
		if (language.equals("gl"))
			return resources.getString(R.string.gl);
		if (language.equals("ka"))
			return resources.getString(R.string.ka);
		if (language.equals("hr"))
			return resources.getString(R.string.hr);
		if (language.equals("it"))
			return resources.getString(R.string.it);
		if (language.equals("is"))
			return resources.getString(R.string.is);
		if (language.equals("id") || language.equals("in"))
			return resources.getString(R.string.id);
		if (language.equals("kk"))
			return resources.getString(R.string.kk);
		if (language.equals("lv"))
			return resources.getString(R.string.lv);
		if (language.equals("lt"))
			return resources.getString(R.string.lt);
		if (language.equals("ms"))
			return resources.getString(R.string.ms);
		if (language.equals("hu"))
			return resources.getString(R.string.hu);
		if (language.equals("nb"))
			return resources.getString(R.string.nb);
		if (language.equals("nl"))
			return resources.getString(R.string.nl);
		if (language.equals("pl"))
			return resources.getString(R.string.pl);
		if (language.equals("pt") && country.equals("PT"))
			return resources.getString(R.string.pt_PT);
		if (language.equals("pt") && country.equals("BR"))
			return resources.getString(R.string.pt_BR);
		if (language.equals("pt"))
			return resources.getString(R.string.pt);
		if (language.equals("ru"))
			return resources.getString(R.string.ru);
		if (language.equals("ro"))
			return resources.getString(R.string.ro);
		if (language.equals("fi"))
			return resources.getString(R.string.fi);
		if (language.equals("sr"))
			return resources.getString(R.string.sr);
		if (language.equals("sk"))
			return resources.getString(R.string.sk);
		if (language.equals("sl"))
			return resources.getString(R.string.sl);
		if (language.equals("sv"))
			return resources.getString(R.string.sv);
		if (language.equals("th"))
			return resources.getString(R.string.th);
		if (language.equals("tr"))
			return resources.getString(R.string.tr);
		if (language.equals("vi"))
			return resources.getString(R.string.vi);
		if (language.equals("uk"))
			return resources.getString(R.string.uk);
		if (language.equals("ko"))
			return resources.getString(R.string.ko);
		if (language.equals("ja") && country.equals("JP"))
			return resources.getString(R.string.ja_JP);
		if (language.equals("zh") && country.equals("HK"))
			return resources.getString(R.string.zh_HK);
		if (language.equals("zh") && country.equals("CN"))
			return resources.getString(R.string.zh_CN);
		if (language.equals("zh") && country.equals("TW"))
			return resources.getString(R.string.zh_TW);
		if (language.equals("he") || language.equals("iw"))
			return resources.getString(R.string.he);
		if (language.equals("fa"))
			return resources.getString(R.string.fa);
		if (language.equals("ur"))
			return resources.getString(R.string.ur);
		if (language.equals("ar"))
			return resources.getString(R.string.ar);
		if (language.equals("hy"))
			return resources.getString(R.string.hy);
		if (language.equals("bg"))
			return resources.getString(R.string.bg);
		if (language.equals("mk"))
			return resources.getString(R.string.mk);
		if (language.equals("ga"))
			return resources.getString(R.string.ga);
		if (language.equals("hi"))
			return resources.getString(R.string.hi);
		if (language.equals("bn"))
			return resources.getString(R.string.bn);
		if (language.equals("gu"))
			return resources.getString(R.string.gu);
		if (language.equals("kn"))
			return resources.getString(R.string.kn);
		if (language.equals("ml"))
			return resources.getString(R.string.ml);
		if (language.equals("mr"))
			return resources.getString(R.string.mr);
		if (language.equals("pa"))
			return resources.getString(R.string.pa);
		if (language.equals("si"))
			return resources.getString(R.string.si);
		if (language.equals("te"))
			return resources.getString(R.string.te);
		if (language.equals("ta"))
			return resources.getString(R.string.ta);
		return "";
	}
}
