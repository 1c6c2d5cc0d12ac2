package cz.dorvezo.softphone.theme;

import cz.dorvezo.content.URL;

/**
 * The app's own images.
 */
public class Assets {
    public static class Images {
        public static class Flags {
            /** The flag of the country with this ISO 3166 alpha-3 code. */
            public static URL get(String iso3) {
                return new URL("asset:flags/" + iso3 + ".png");
            }
        }
    }
}
