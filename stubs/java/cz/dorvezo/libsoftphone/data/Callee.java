// Stand-in for the softphone engine SDK (not the maker's code): a called number, parsed and formatted by
// libphonenumber.
package cz.dorvezo.libsoftphone.data;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class Callee {
    public static class Area {
        public String prefix;
        public String alpha3;
    }

    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private final String mNumber;
    private final boolean mTest;
    private Phonenumber.PhoneNumber mParsed;

    public Callee(String number) {
        number = number == null ? "" : number.trim();
        mTest = number.endsWith("*");
        mNumber = mTest ? number.substring(0, number.length() - 1) : number;
        try {
            mParsed = UTIL.parse(mNumber, "ZZ");
        } catch (Exception e) {
            mParsed = null;
        }
    }

    /** E.164 when the number parses, else the digits and '+' as given; a trailing '*' stays. */
    public String canonical() {
        String result = mParsed != null ? UTIL.format(mParsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                : mNumber.replaceAll("[^0-9+#*]", "");
        return mTest ? result + "*" : result;
    }

    /** The international format when the number parses, else as given; a trailing '*' stays. */
    public String humanReadable() {
        String result = mParsed != null ? UTIL.format(mParsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) : mNumber;
        return mTest ? result + "*" : result;
    }

    /** The country of the number, also for a bare "+code"; null when none is known. */
    public Area getArea() {
        String region = null;
        int code = 0;
        if (mParsed != null) {
            code = mParsed.getCountryCode();
            region = UTIL.getRegionCodeForNumber(mParsed);
        } else if (mNumber.matches("\\+[0-9]+")) {
            for (int length = 1; length <= 3 && length < mNumber.length(); length++) {
                int candidate = Integer.parseInt(mNumber.substring(1, 1 + length));
                if (!"ZZ".equals(UTIL.getRegionCodeForCountryCode(candidate))) {
                    code = candidate;
                    break;
                }
            }
        }
        if (code == 0) {
            return null;
        }
        if (region == null || "ZZ".equals(region) || "001".equals(region)) {
            region = UTIL.getRegionCodeForCountryCode(code);
        }
        if ("ZZ".equals(region) || "001".equals(region)) {
            return null;
        }
        Area area = new Area();
        area.prefix = String.valueOf(code);
        area.alpha3 = new Locale("", region).getISO3Country();
        return area;
    }
}
