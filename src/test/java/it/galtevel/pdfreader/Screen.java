/*
 * Helpers shared by the Robolectric tests. They build PDFs with PDFBox, start ReaderActivity on an
 * ACTION_VIEW intent, find views by content description, feed touch events, answer started
 * activities and play the print system. await keeps idling the main looper, so work that the app
 * posts back from its background thread gets to run. The Printing shadow stores the adapter given
 * to PrintManager.print in a static field, which print later drives. A printing test must register
 * that shadow through @Config and tap the print action first.
 */
package it.galtevel.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: PDFs made on the spot, the app started with ACTION_VIEW, taps by label. */
final class Screen {
    private Screen() {
    }

    /** One 300x200 page a text, written from x 100, baseline 92, in Helvetica 24; lines 30 apart. */
    static File pdf(File file, String... pages) throws IOException {
        // PDFBox on Android loads its resources, such as the font used below, through this loader,
        // which needs the application context first.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(new PDRectangle(300, 200));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    // Worked: the first baseline starts at x 100, y 92, measured from the bottom
                    // of the 200-high page; each line moves it down 30, so a second line sits at y
                    // 62.
                    content.newLineAtOffset(100, 92);
                    for (String line : text.split("\n")) {
                        content.showText(line);
                        content.newLineAtOffset(0, -30);
                    }
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    static ReaderActivity start(File file) {
        // A null file gives a VIEW intent with no data, which tests use to start the reader
        // without a document.
        Intent view = new Intent(Intent.ACTION_VIEW, file == null ? null : Uri.fromFile(file));
        return Robolectric.buildActivity(ReaderActivity.class, view).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's worker runs. */
    static void await(BooleanSupplier condition) {
        // Waits at most 30 seconds, checking every 10 ms; the timeout message carries the latest
        // toast, the text the app last showed.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; last message: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    static String label(Activity activity) {
        // The label is the second child of the row that holds the Pagina precedente button, so
        // reordering that row breaks this lookup.
        ViewGroup pager = (ViewGroup) find(activity, "Pagina precedente").getParent();
        return ((TextView) pager.getChildAt(1)).getText().toString();
    }

    static View find(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Content descriptions match case-insensitively by containment, and only the first match
        // is returned, or null when none matches.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static PageView page(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Pagina", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The Pagina search also matches other views, such as Pagina precedente, so only the
        // PageView is kept; get() throws when no PageView is shown.
        return (PageView) found.stream().filter(view -> view instanceof PageView).findFirst().get();
    }

    /** Taps a toolbar button by its description, or an entry of the MORE menu by its title. */
    static void tap(Activity activity, String label) {
        View button = find(activity, label);
        if (button != null) {
            button.performClick();
        } else {
            // With no button of that description, the label is looked up among the titles of the
            // menu that the Altro button opens.
            find(activity, "Altro").performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < menu.getMenu().size(); i++) {
                if (menu.getMenu().getItem(i).getTitle().toString().equals(label)) {
                    menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0);
                    return;
                }
            }
            throw new AssertionError("No " + label);
        }
        // After a toolbar click, idling runs what the click posted before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's pending request (open or save dialog) with a file Uri. */
    static Intent answer(Activity activity, File file) {
        // Takes the next recorded request; receiveResult then delivers RESULT_OK to the activity,
        // with the file Uri as data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request;
    }

    /** Long-presses the middle of the page, where the test PDFs' first word stands. */
    static void longPress(Activity activity) {
        View page = page(activity);
        // Drawing lays the page out inside the view, which hit testing relies on.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock 100 ms past the long-press timeout lets the view's long-press
        // callback fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Swipes across the page: a negative dx moves left, which turns forward. */
    static void swipe(Activity activity, float dx) {
        View page = page(activity);
        // Worked: on a 400-wide page, a dx of -200 starts at x 300, moves through 250, 200, 150
        // and 100, and lifts at 100, centred on the middle.
        float x = page.getWidth() / 2f - dx / 2, y = page.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            float moved = x + dx * step / 4;
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, moved, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The menu of the page's text selection, null while nothing is selected. */
    static Menu selection(Activity activity) {
        try {
            // selectionMode is private to PageView and is read by reflection; renaming it turns
            // every call into an AssertionError.
            Field field = PageView.class.getDeclaredField("selectionMode");
            field.setAccessible(true);
            ActionMode mode = (ActionMode) field.get(page(activity));
            return mode == null ? null : mode.getMenu();
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    static String clipboard(Activity activity) {
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /**
     * Plays the print system with the adapter that the app handed over: lays it out, writes the
     * ranges into out and tells how that ended ("N pagine" then "stampate [..]", "fallita" or
     * "annullata").
     */
    static String print(PageRange[] ranges, File out, CancellationSignal signal) throws IOException {
        StringBuilder result = new StringBuilder();
        AtomicBoolean done = new AtomicBoolean();
        // Layout gets no old attributes and a default PrintAttributes; only onLayoutFinished is
        // overridden, so a failed or cancelled layout adds no page count to the result.
        Printing.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        result.append(info.getPageCount()).append(" pagine, ");
                    }
                }, null);
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        Printing.adapter.onWrite(ranges, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) {
                end("stampate " + Arrays.toString(pages));
            }
            @Override public void onWriteFailed(CharSequence error) {
                end("fallita");
            }
            @Override public void onWriteCancelled() {
                end("annullata");
            }
            private void end(String text) {
                result.append(text);
                done.set(true);
            }
        });
        // The write can finish later on another thread, so await idles the main looper until one
        // of the three callbacks sets done, or times out after 30 seconds.
        await(done::get);
        return result.toString();
    }

    /** Keeps the adapter that the app hands to the print system, which Robolectric never calls. */
    @Implements(PrintManager.class)
    public static class Printing {
        /**
         * Static, so it holds the adapter from the latest print call across activities and tests
         * until the next call replaces it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No PrintJob is made; the app's call gets null.
            return null;
        }
    }
}
