/*
 * Checks, without Android, that Crypto.decode throws on a wrong key, on one changed character and
 * on a missing prefix, and that Gremli refuses malformed input while reading any letter case.
 */
package es.evmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RulesTest {

    static final String KEY = "clave-compartida-1";

    @Test
    public void cryptoRejectsWrongKeyDamageAndMissingPrefix() throws Exception {
        String code = Crypto.encode("Hola", KEY);
        int middle = code.length() / 2;
        // Picking 'A' or 'B' by what is there ensures the new character differs.
        char changed = code.charAt(middle) == 'A' ? 'B' : 'A';
        String damaged = code.substring(0, middle) + changed + code.substring(middle + 1);

        assertThrows(Exception.class, () -> Crypto.decode(code, KEY + "x"));
        assertThrows(Exception.class, () -> Crypto.decode(damaged, KEY));
        // substring(9) removes exactly the nine characters of "GREMLI.1.".
        assertThrows(Exception.class, () -> Crypto.decode(code.substring(9), KEY));
    }

    @Test
    public void gremliRejectsWhatIsNotAPhrase() {
        assertThrows(IllegalArgumentException.class, () -> Gremli.encode("GREMLI.1.ab+c"));
        assertThrows(IllegalArgumentException.class, () -> Gremli.decode("Zhavrok: zhavath"));
        assertThrows(IllegalArgumentException.class, () -> Gremli.decode("Zhavrek: zhavath qirbad"));
        assertThrows(IllegalArgumentException.class, () -> Gremli.decode("  Zhavrek:  "));
    }

    @Test
    public void gremliReadsAnyCase() {
        // Leading, trailing and repeated spaces, and a tab, are skipped.
        assertEquals("GREMLI.1.ABc_", Gremli.decode(" zHAVREK:  ZHAVATH\tzhavezz voshosk SYREKH "));
    }
}
