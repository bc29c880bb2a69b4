package it.galtevel.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this host, which has no device: launches ReaderActivity under Robolectric,
 * opens -Dpdf=PATH with ACTION_VIEW, then plays -Dtaps, a comma-separated list of what a person
 * does: a button's description, a MORE menu entry, a dialog button, "Premi a lungo" (long press on
 * the page's middle), "Scorri avanti" or "Scorri indietro" (swipes), or a text-selection entry.
 * "LABEL:PATH" answers the open or save dialog that the tap leads to with PATH; "Stampa:PATH"
 * prints all pages into PATH, "Stampa:PATH:2-3" pages 2 to 3. After each step it prints what the screen shows; at the end it
 * saves the window as target/screen.png.
 * Not run with the tests: mvn test -Dtest=ReaderStart -Dpdf=PATH [-Dtaps=...].
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.Printing.class)
public class ReaderStart {
    @Test
    public void start() throws Exception {
        String pdf = System.getProperty("pdf", "");
        ReaderActivity activity = Screen.start(pdf.isEmpty() ? null : new File(pdf));
        settle();
        report(activity, "avvio");
        for (String step : System.getProperty("taps", "").split(",")) {
            if (step.isBlank()) continue;
            String[] parts = step.trim().split(":", 2);
            press(activity, parts[0]);
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Uri uri = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    System.out.println("condiviso: " + uri + " (" + in.readAllBytes().length + " byte)");
                }
            } else if (started != null && parts.length == 2) {
                System.out.println("richiesta: " + started.getAction() + " " + started.getExtras());
                shadowOf(activity).receiveResult(started, ReaderActivity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(parts[1]))));
                settle();
            }
            if (parts[0].equals("Stampa") && parts.length == 2) {
                String[] target = parts[1].split(":"), pages = target.length > 1 ? target[1].split("-") : null;
                PageRange range = pages == null ? PageRange.ALL_PAGES
                        : new PageRange(Integer.parseInt(pages[0]) - 1, Integer.parseInt(pages[1]) - 1);
                System.out.println("stampa: " + Screen.print(new PageRange[]{range}, new File(target[0]),
                        new CancellationSignal()));
            }
            report(activity, step.trim());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("schermata: target/screen.png");
    }

    private static void press(ReaderActivity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && label.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        Menu selection = Screen.selection(activity);
        if (label.equals("Premi a lungo")) {
            Screen.longPress(activity);
        } else if (label.startsWith("Scorri ")) {
            Screen.swipe(activity, label.equals("Scorri avanti") ? -200 : 200);
        } else if (selection != null && label.equals("Copia")) {
            selection.performIdentifierAction(1, 0);
        } else if (selection != null && label.equals("Seleziona tutto")) {
            selection.performIdentifierAction(2, 0);
        } else {
            Screen.tap(activity, label);
        }
    }

    /** Gives the app's worker time, running the main looper meanwhile. */
    private static void settle() {
        long end = System.currentTimeMillis() + Long.getLong("settle", 3000);
        Screen.await(() -> System.currentTimeMillis() > end);
    }

    private static void report(ReaderActivity activity, String step) {
        System.out.println("== " + step);
        System.out.println("pagina: " + Screen.label(activity));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("messaggio: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("finestra: " + (message == null ? "" : message.getText()));
        }
        if (Screen.clipboard(activity) != null) System.out.println("appunti: " + Screen.clipboard(activity));
    }
}
