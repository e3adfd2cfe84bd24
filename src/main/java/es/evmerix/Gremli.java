/*
 * Rewrites a "GREMLI.1."-prefixed string as a phrase of syllable words after the header
 * "Zhavrek:", and decode rebuilds the prefixed string from such a phrase. Each character's
 * alphabet index becomes one word made of a high and a low syllable, so the two methods rely on
 * the same three tables in the same order.
 */
package es.evmerix;

public final class Gremli {

    /**
     * Exactly 64 symbols, so every index splits into two digits from 0 to 7, one for each syllable
     * table.
     */
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static final String[] HIGH_SYLLABLES = {
            "zhav", "mrek", "qir", "vosh", "dral", "nuv", "khex", "syr"
    };

    private static final String[] LOW_SYLLABLES = {
            "ath", "ezz", "urn", "iq", "osk", "yem", "vul", "ekh"
    };

    public static String encode(String encryptedMessage) {
        String prefix = "GREMLI.1.";

        if (!encryptedMessage.startsWith(prefix)) {
            throw new IllegalArgumentException();
        }

        String encoded = encryptedMessage.substring(prefix.length());
        StringBuilder phrase = new StringBuilder("Zhavrek:");

        // Example: 'c' is index 28, giving HIGH_SYLLABLES[3] plus LOW_SYLLABLES[4], the word
        // "voshosk". A character outside ALPHABET throws.
        for (char c : encoded.toCharArray()) {
            int value = ALPHABET.indexOf(c);

            if (value < 0) {
                throw new IllegalArgumentException();
            }

            phrase.append(' ')
                    .append(HIGH_SYLLABLES[value / 8])
                    .append(LOW_SYLLABLES[value % 8]);
        }

        return phrase.toString();
    }

    public static String decode(String phrase) {
        // Any run of whitespace separates words, the header is matched ignoring case, and at least
        // one word must follow it.
        String[] words = phrase.trim().split("\\s+");

        if (words.length < 2 || !words[0].equalsIgnoreCase("Zhavrek:")) {
            throw new IllegalArgumentException();
        }

        StringBuilder encoded = new StringBuilder("GREMLI.1.");

        for (int i = 1; i < words.length; i++) {
            int found = -1;

            // Tries every index in order and keeps the first pair whose spelling matches, ignoring
            // case.
            for (int value = 0; value < ALPHABET.length(); value++) {
                String expected =
                        HIGH_SYLLABLES[value / 8] +
                        LOW_SYLLABLES[value % 8];

                if (words[i].equalsIgnoreCase(expected)) {
                    found = value;
                    break;
                }
            }

            if (found < 0) {
                throw new IllegalArgumentException();
            }

            encoded.append(ALPHABET.charAt(found));
        }

        return encoded.toString();
    }

    public static boolean isGremli(String value) {
        return value.regionMatches(true, 0, "Zhavrek:", 0, "Zhavrek:".length());
    }
}
