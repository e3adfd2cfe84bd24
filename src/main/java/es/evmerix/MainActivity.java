/*
 * Single screen that builds its whole view tree in code and converts text with a shared key in
 * either direction. Encoding passes the message and key to Crypto.encode and rewrites the result
 * with Gremli.encode. Decoding accepts either a Gremli phrase or a raw "GREMLI.1." string and
 * hands it to Crypto.decode. The work runs on a background thread, and the busy flag stops a
 * second run or a clear from starting meanwhile. Results, errors and the flag reset are all posted
 * back to the UI thread, and the result can then be copied or shared.
 */
package es.evmerix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    EditText key;
    EditText input;
    EditText output;
    TextView status;

    /**
     * Only read and written on the UI thread: it is set in run before the worker starts and
     * cleared in the posted callbacks.
     */
    boolean busy = false;

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, 9 dp gives
     * 24.75, rounded to 25 px.
     */
    int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    GradientDrawable roundedBackground(int color) {
        GradientDrawable g = new GradientDrawable();

        g.setColor(color);
        g.setCornerRadius(dpToPx(9));

        return g;
    }

    void label(LinearLayout root, String text) {
        TextView v = new TextView(this);

        v.setText(text);
        v.setTextColor(0xffffffff);
        v.setTextSize(16);

        root.addView(v);
    }

    void button(LinearLayout root, String text, Runnable action) {
        Button b = new Button(this);

        b.setText(text);
        b.setTextColor(0xff102017);
        b.setBackground(roundedBackground(0xff55e59a));

        b.setOnClickListener(v -> action.run());

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(52)
        );

        p.setMargins(0, dpToPx(6), 0, dpToPx(6));

        root.addView(b, p);
    }

    EditText field(
            LinearLayout root,
            String hint,
            int lines,
            boolean secret
    ) {
        EditText e = new EditText(this);

        e.setHint(hint);
        e.setTextColor(0xffffffff);
        e.setHintTextColor(0xff9caea6);

        // Secret fields mask their text; the others allow several lines and ask the keyboard for
        // no suggestions.
        e.setInputType(
                secret ?
                        InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD :
                        InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        );

        e.setMinLines(lines);
        e.setGravity(Gravity.TOP);

        // No restaurar escritura previa.
        e.setSaveEnabled(false);

        e.setBackground(roundedBackground(0xff18251e));

        e.setPadding(
                dpToPx(12),
                dpToPx(12),
                dpToPx(12),
                dpToPx(12)
        );

        // Keeps autofill from offering or storing what is typed in these fields.
        e.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO
        );

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        p.setMargins(0, dpToPx(5), 0, dpToPx(14));

        root.addView(e, p);

        return e;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview,
        // which covers the key and the plaintext.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        ScrollView s = new ScrollView(this);

        LinearLayout l = new LinearLayout(this);

        l.setOrientation(LinearLayout.VERTICAL);

        l.setPadding(
                dpToPx(22),
                dpToPx(52),
                dpToPx(22),
                dpToPx(32)
        );

        l.setBackgroundColor(0xff101815);

        s.addView(l);

        setContentView(s);

        TextView t = new TextView(this);

        t.setText("CÓDIGO GREMLI");
        t.setTextSize(30);
        t.setTextColor(0xff55e59a);

        l.addView(t);

        label(
                l,
                "Mensajes privados · AES-256-GCM"
        );

        label(
                l,
                "Clave secreta compartida"
        );

        key = field(
                l,
                "Mínimo 12 caracteres",
                1,
                true
        );

        label(
                l,
                "Mensaje o código"
        );

        input = field(
                l,
                "Escribe o pega el mensaje",
                4,
                false
        );

        // Both actions share run, and the flag picks encoding or decoding.
        button(
                l,
                "CODIFICAR",
                () -> run(true)
        );

        button(
                l,
                "DECODIFICAR",
                () -> run(false)
        );

        label(
                l,
                "Resultado"
        );

        output = field(
                l,
                "Resultado",
                4,
                false
        );

        // Removing the key listener makes the result read-only while still letting the user select
        // and copy its text.
        output.setKeyListener(null);
        output.setTextIsSelectable(true);

        button(
                l,
                "COPIAR RESULTADO",
                () -> {
                    // Nothing is copied when the result is empty, so an earlier clipboard entry is
                    // kept.
                    if (output.length() > 0) {
                        ClipboardManager c = (ClipboardManager)
                                getSystemService(
                                        Context.CLIPBOARD_SERVICE
                                );

                        c.setPrimaryClip(
                                ClipData.newPlainText(
                                        "Resultado",
                                        output.getText()
                                )
                        );
                    }
                }
        );

        button(
                l,
                "COMPARTIR CÓDIGO",
                () -> {
                    String v = output.getText().toString();

                    // Sharing goes ahead only when the result starts with the Gremli header or the
                    // "GREMLI.1." prefix, so that it looks like encoded output; otherwise the tap
                    // does nothing.
                    if (
                            Gremli.isGremli(v) ||
                            v.startsWith("GREMLI.1.")
                    ) {
                        Intent i = new Intent(
                                Intent.ACTION_SEND
                        );

                        i.setType(
                                "text/plain"
                        );

                        i.putExtra(
                                Intent.EXTRA_TEXT,
                                v
                        );

                        startActivity(
                                Intent.createChooser(
                                        i,
                                        "Compartir código"
                                )
                        );
                    }
                }
        );

        button(
                l,
                "LIMPIAR",
                () -> {
                    // Clearing is ignored while a conversion runs, so a pending result cannot
                    // reappear in a form that was just emptied.
                    if (!busy) {
                        key.setText("");
                        input.setText("");
                        output.setText("");
                        status.setText("");
                    }
                }
        );

        // status is created last, which places it under the buttons. The LIMPIAR lambda reads this
        // field only on click, after it has been assigned.
        status = new TextView(this);

        status.setTextColor(0xff55e59a);

        l.addView(status);
    }

    void run(boolean enc) {
        // Ignores taps while a previous conversion is still running.
        if (busy) return;

        // Key and message are read on the UI thread here, and the worker only uses these copies.
        String password = key.getText().toString();
        String text = input.getText().toString();

        // The old result is cleared first, so a failed or rejected run never leaves stale output
        // shown.
        output.setText("");

        // A key shorter than 12 characters or an empty message stops before any work, and busy
        // stays false.
        if (password.length() < 12 || text.isEmpty()) {
            status.setText(
                    "Introduce mensaje y clave de al menos 12 caracteres."
            );

            return;
        }

        busy = true;

        status.setText("Procesando…");

        new Thread(() -> {
            try {
                String result;

                // Encoding expects Crypto.encode to return a "GREMLI.1." string, since
                // Gremli.encode throws on anything else and that ends in the error message.
                if (enc) {
                    result = Gremli.encode(
                            Crypto.encode(text, password)
                    );
                } else {
                    // The Gremli check trims, so leading whitespace still counts as a phrase;
                    // Gremli.decode trims again itself, and any other text goes to Crypto.decode
                    // unchanged.
                    String encrypted =
                            Gremli.isGremli(text.trim()) ?
                                    Gremli.decode(text) :
                                    text;

                    result = Crypto.decode(
                            encrypted,
                            password
                    );
                }

                // Views may only be touched on the UI thread, so the result and the busy reset are
                // posted there.
                runOnUiThread(() -> {
                    output.setText(result);
                    status.setText("Listo");
                    busy = false;
                });

            } catch (Exception e) {
                // Any failure, from the syllable parser or from Crypto, ends in this one message,
                // and busy is reset so the user can retry.
                runOnUiThread(() -> {
                    status.setText(
                            "Clave incorrecta o código no válido."
                    );

                    busy = false;
                });
            }
        }).start();
    }
}
