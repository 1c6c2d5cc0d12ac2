/*
 * Holds one country's two- and three-letter codes, name and calling code, built by CountryInfoUtil
 * from resource rows.
 */
package cz.dorvezo.softphone.registration.ui;

public class CountryData{

	String mCountryCode2Digit;
    String mCountryCode3Digit;
    String mCountryName;
    String mCountryCallCode;

    /**
     * Argument order differs from field order: the two-letter code is passed last.
     */
    public CountryData(String CountryCode3Digit, String CountryName, String CountryCallCode, String CountryCode2Digit) {
        this.mCountryCode3Digit = CountryCode3Digit;
        this.mCountryName = CountryName;
        this.mCountryCallCode = CountryCallCode;
        this.mCountryCode2Digit = CountryCode2Digit;
    }
}
