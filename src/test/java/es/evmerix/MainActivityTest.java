/*
 * Drives the launcher screen under Robolectric through its visible buttons, checking encoding,
 * decoding, copying, sharing and clearing as a user would. Each test gets a fresh activity from
 * start(). find locates widgets by their shown text, and convert fills in key and message, taps a
 * button, then pumps the main looper until the status text leaves "Procesando…". Results are read
 * from the activity's key, input, output and status fields, so the tests rely on those fields
 * being reachable from this package.
 */
package es.evmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String KEY = "clave-compartida-1";

    MainActivity activity;

    @Before
    public void start() {
        // Starting from the package's launch intent, not a bare activity, also checks that the
        // manifest makes MainActivity the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.evmerix");

        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the view tree exists
        // before find walks it.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The TextView of the screen whose text is the given one, or null. */
    TextView find(String text) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The widgets are expected as direct children of the first child of the content's first
        // child; a different nesting makes find return null or throw ClassCastException.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);

        for (int i = 0; i < list.getChildCount(); i++) {
            // Buttons are TextViews too, so this matches buttons by label as well as plain labels
            // such as the title.
            if (list.getChildAt(i) instanceof TextView
                    && text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                return (TextView) list.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * A label that is not on screen gives null from find and throws NullPointerException here.
     */
    void click(String label) {
        ((Button) find(label)).performClick();
    }

    /** Types key and message, taps the button and waits for the worker's result. */
    String convert(String label, String key, String message) throws InterruptedException {
        activity.key.setText(key);
        activity.input.setText(message);
        click(label);

        // At most 600 rounds of 20 ms, about 12 seconds; idling the looper runs whatever the
        // worker posted back. If the status stays busy, the loop ends and the output is read
        // anyway, so a stuck worker fails an assertion instead of hanging.
        for (int i = 0; i < 600 && activity.status.getText().toString().equals("Procesando…"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        return activity.output.getText().toString();
    }

    @Test
    public void launcherOpensTheScreen() {
        assertNotNull(find("CÓDIGO GREMLI"));
        assertEquals(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                activity.key.getInputType()
        );

        for (String label : new String[] {
                "CODIFICAR", "DECODIFICAR", "COPIAR RESULTADO", "COMPARTIR CÓDIGO", "LIMPIAR"}) {
            assertTrue(label, find(label) instanceof Button);
        }

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void encodesAndDecodes() throws Exception {
        String phrase = convert("CODIFICAR", KEY, "Hola, ñandú");

        assertTrue(phrase, phrase.startsWith("Zhavrek: "));
        assertEquals("Listo", activity.status.getText().toString());
        // The same message and key give a different phrase each time, as Crypto's random salt and
        // IV would produce.
        assertNotEquals(phrase, convert("CODIFICAR", KEY, "Hola, ñandú"));

        assertEquals("Hola, ñandú", convert("DECODIFICAR", KEY, phrase));
        // The decode button also accepts the "GREMLI.1." text that Gremli.decode turns the phrase
        // into.
        assertEquals("Hola, ñandú", convert("DECODIFICAR", KEY, Gremli.decode(phrase)));
        // An upper-cased phrase still decodes.
        assertEquals("Hola, ñandú", convert("DECODIFICAR", KEY, phrase.toUpperCase()));

        // A key with one extra character leaves the output empty.
        assertEquals("", convert("DECODIFICAR", KEY + "x", phrase));
        assertEquals("Clave incorrecta o código no válido.", activity.status.getText().toString());
    }

    @Test
    public void refusesShortKey() throws Exception {
        // "11caractere" has 11 characters, one short of the 12 the status message asks for.
        assertEquals("", convert("CODIFICAR", "11caractere", "Hola"));
        assertEquals(
                "Introduce mensaje y clave de al menos 12 caracteres.",
                activity.status.getText().toString()
        );
    }

    @Test
    public void copiesResult() throws Exception {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // With nothing converted yet, copying must leave this earlier clip in place.
        clipboard.setPrimaryClip(ClipData.newPlainText("antes", "antes"));
        click("COPIAR RESULTADO");
        assertEquals("antes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String phrase = convert("CODIFICAR", KEY, "Hola");

        click("COPIAR RESULTADO");
        assertEquals(phrase, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharesOnlyCodes() throws Exception {
        String phrase = convert("CODIFICAR", KEY, "Hola");

        click("COMPARTIR CÓDIGO");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(phrase, send.getStringExtra(Intent.EXTRA_TEXT));

        // After a decode the output holds plain text, and sharing it must start no activity.
        convert("DECODIFICAR", KEY, phrase);
        click("COMPARTIR CÓDIGO");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearsUnlessBusy() throws Exception {
        activity.key.setText(KEY);
        activity.input.setText("Hola");
        click("CODIFICAR");
        // Pressed while the worker may still be running, so the key must survive.
        click("LIMPIAR");
        assertEquals(KEY, activity.key.getText().toString());

        assertTrue(convert("CODIFICAR", KEY, "Hola").startsWith("Zhavrek: "));
        click("LIMPIAR");

        for (TextView v : new TextView[] {
                activity.key, activity.input, activity.output, activity.status}) {
            assertEquals("", v.getText().toString());
        }
    }
}
