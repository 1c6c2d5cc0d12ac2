/*
 * Looks up and filters countries listed in the iso_countries string-array resource, where each row
 * is split on colons into two-letter code, three-letter code, name and calling code. Every lookup
 * reloads and reparses the whole resource through loadDefaultCountryList, so no country list is
 * cached between calls. getDefaultCountryInfo picks a two-letter default from the app context, the
 * screen's supported list or "US". fetchCountryData narrows the list to a comma-separated set of
 * supported codes and sorts it by name.
 */
package cz.dorvezo.softphone.registration.ui;

import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.provisioning.InitialScreen;

import java.util.Arrays;
import java.util.Comparator;

public class CountryInfoUtil {

	private final static String DEFAULT_CODE = "US";

	/**
	 * Matches names exactly and case-sensitively; when no row matches, the given name itself is
	 * returned unchanged.
	 */
	public static String get3DigitCountryCodeByCountryName(String countryName) {
		String[] countries = AndroidUtil.getContext().getResources().getStringArray(R.array.iso_countries);
		String[] countryInfo;
		for(int i = 0 ; i < countries.length; i++) {
			countryInfo = countries[i].split(":");
			String CountryCode3Digit = countryInfo[1];
			String CountryName = countryInfo[2];
			if (CountryName.equals(countryName))
			{
				countryName=CountryCode3Digit;
				break;
			}
		}

		return countryName;
	}

	/**
	 * Example: context default "DE" with supported "US,CA" fails the contains check, so "US" is
	 * used; an empty default with an empty supported list also gives "US". The result is null when
	 * the chosen code has no resource row.
	 */
	public static CountryData getDefaultCountryInfo(InitialScreen initialScreen) {
		String defaultIso2CountryCode = CloudphoneAppContext.getDefaultCountryIso2();
		if (TextUtils.isEmpty(defaultIso2CountryCode))
		{
			if (TextUtils.isEmpty(initialScreen.getSupportedCountries()))
				defaultIso2CountryCode = DEFAULT_CODE;
			else {
				String[] supportedCountriesData = initialScreen.getSupportedCountries().split(",");
				defaultIso2CountryCode = supportedCountriesData[0];
			}
		}else {
			if (!TextUtils.isEmpty(initialScreen.getSupportedCountries()) && !initialScreen.getSupportedCountries().contains(defaultIso2CountryCode)) {
				String[] supportedCountriesData = initialScreen.getSupportedCountries().split(",");
				defaultIso2CountryCode = supportedCountriesData[0];
			}
		}

		return getCountryInfoIso2(defaultIso2CountryCode);
	}

	/**
	 * Returns true when the array is empty or every element is null, and false as soon as any
	 * non-null entry is found.
	 */
	public static boolean evlauateCountryData(CountryData[] supportedCountriesList){

		boolean isEmpty = true;

		for (CountryData countryData:supportedCountriesList){
			if (countryData != null){
				isEmpty = false;
				break;
			}
		}

		return isEmpty;
	}

	/**
	 * Compares three-letter codes case-sensitively, so every element must be non-null.
	 */
	public static boolean isCountryAvailable(CountryData[] supportedCountriesList, String countyCode) {
		boolean isAvailable=false;
		for (CountryData countryData : supportedCountriesList){
			if (countryData.mCountryCode3Digit.equals(countyCode)){
				isAvailable = true;
				break;
			}
		}
		return isAvailable;
	}

	/**
	 * Matches the three-letter code ignoring case and returns null when no row matches;
	 * countryCode must not be null.
	 */
	public static CountryData getCountryInfo(String countryCode){
		CountryData countryData = null;
		CountryData[] countries = loadDefaultCountryList();
		for(CountryData country : countries) {
			if(countryCode.equalsIgnoreCase(country.mCountryCode3Digit)){
				countryData = country;
				break;
			}
		}
		return countryData;
	}

	/**
	 * The same lookup as getCountryInfo, but by two-letter code.
	 */
	public static CountryData getCountryInfoIso2(String countryCode){
		CountryData countryData = null;
		CountryData[] countries = loadDefaultCountryList();
		for(CountryData country : countries) {
			if(countryCode.equalsIgnoreCase(country.mCountryCode2Digit)){
				countryData = country;
				break;
			}
		}
		return countryData;
	}

	/**
	 * Each resource row must have at least four colon-separated fields; the result keeps the
	 * resource order.
	 */
	public static CountryData[] loadDefaultCountryList() {

		String[] countries = AndroidUtil.getContext().getResources().getStringArray(R.array.iso_countries);
		CountryData[] temp = new CountryData[countries.length];
		String[] countryInfo;
		for(int i = 0 ; i < countries.length; i++) {
			countryInfo = countries[i].split(":");

			String CountryCode2Digit = countryInfo[0];
			String CountryCode3Digit = countryInfo[1];
			String CountryName = countryInfo[2];
			String CountryCallCode = countryInfo[3];
			temp[i] = new CountryData(CountryCode3Digit, CountryName, CountryCallCode, CountryCode2Digit);
		}
		return temp;
	}

	/**
	 * The array holds the supported codes that have a resource entry: "US,XX" gives length 1.
	 */
	public static CountryData[] fetchCountryData(String supportedCountries) {
		CountryData[] defaultCountriesList = loadDefaultCountryList();
		CountryData[] temp;

		if (!TextUtils.isEmpty(supportedCountries)) {
			String[] supportedCountriesData = supportedCountries.split(",");
			// Sized by the number of supported entries, then trimmed below to the number actually
			// matched.
			temp = new CountryData[supportedCountriesData.length];
			int countryDataCounter = 0;
			for (int i = 0; i < defaultCountriesList.length; i++) {
				// Uses the string overload, which re-splits the supported list for every resource
				// row.
				if (isCountryAvailable(defaultCountriesList[i].mCountryCode2Digit, supportedCountries)) {
					temp[countryDataCounter] = defaultCountriesList[i];
					countryDataCounter++;
				}
			}
			temp = Arrays.copyOf(temp, countryDataCounter);
		}
		else
		{
			// With no supported list, every country in the resource is returned.
			temp = loadDefaultCountryList();
		}
		// Orders by String.compareTo on names, which is case-sensitive.
		Arrays.sort(temp, new Comparator<CountryData>() {
			@Override
			public int compare(CountryData c1, CountryData c2) {
				return c1.mCountryName.compareTo(c2.mCountryName);
			}
		});

		return temp;
	}

	/**
	 * Items are not trimmed, so in "US, CA" the item " CA" never matches "CA"; an empty list gives
	 * false.
	 */
	public static boolean isCountryAvailable(String currentCountryCode, String supportedCountries) {
		boolean flag = false;
		if (!TextUtils.isEmpty(supportedCountries)) {
			String[] countries = supportedCountries.split(",");
			for (int j = 0; j < countries.length; j++) {
				if (countries[j].equalsIgnoreCase(currentCountryCode)) {
					return true;
				}
			}
		}
		return flag;
	}
}
