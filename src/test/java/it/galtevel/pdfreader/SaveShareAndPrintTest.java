/*
 * Robolectric tests that drive ReaderActivity through the Screen helpers, using PDFs generated
 * into a temporary folder. One test saves a copy by answering the create-document request, then
 * shares the file, and compares both results byte for byte with the source. The other prints the
 * whole file, a set of chosen pages and a cancelled job through the adapter that Screen.Printing
 * captures. It checks the outcome string that Screen.print builds.
 */
package it.galtevel.pdfreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PageRange;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering Screen.Printing makes PrintManager.print keep the app's adapter in a static field;
 * without it Screen.print has no adapter to drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.Printing.class)
public class SaveShareAndPrintTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesAnIdenticalCopyAndSharesTheSameBytes() throws Exception {
        File pdf = Screen.pdf(folder.newFile("due.pdf"), "uno", "due");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        ReaderActivity activity = Screen.start(pdf);
        Screen.await(() -> "1 / 2".equals(Screen.label(activity)));

        Screen.tap(activity, "Salva una copia");
        File copy = new File(folder.getRoot(), "copia.pdf");
        // answer takes the pending create-document request and replies with a file Uri in the
        // temporary folder; the suggested title must be the opened file's name.
        Intent request = Screen.answer(activity, copy);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("due.pdf", request.getStringExtra(Intent.EXTRA_TITLE));
        Screen.await(() -> "Copia salvata.".equals(ShadowToast.getTextOfLatestToast()));
        // The copy is compared with the bytes read before the file was opened, so any rewrite of
        // the PDF fails here.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        Screen.tap(activity, "Condividi");
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does;
        // the checks below are made on that inner intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void printsTheWholeFileOrTheChosenPages() throws Exception {
        File pdf = Screen.pdf(folder.newFile("quattro.pdf"), "uno", "due", "tre", "quattro");
        ReaderActivity activity = Screen.start(pdf);
        Screen.await(() -> "1 / 4".equals(Screen.label(activity)));
        Screen.tap(activity, "Stampa");

        File all = folder.newFile("tutte.pdf");
        assertEquals("4 pagine, stampate [PageRange[<all pages>]]",
                Screen.print(new PageRange[]{PageRange.ALL_PAGES}, all, new CancellationSignal()));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(all.toPath()));

        // Overlapping, out of order and past the end: each page once, as merged runs.
        File chosen = folder.newFile("scelte.pdf");
        // Worked: of pages 0 to 3, range 3-9 is cut to 3-3 and 1-1 lies inside 0-1, so the written
        // ranges come back sorted as 0-1 and 3-3, and the text holds uno, due and quattro.
        assertEquals("4 pagine, stampate [PageRange[0 - 1], PageRange[3 - 3]]", Screen.print(new PageRange[]{
                new PageRange(3, 9), new PageRange(1, 1), new PageRange(0, 1)}, chosen, new CancellationSignal()));
        try (PDDocument printed = PDDocument.load(chosen)) {
            assertEquals("uno\ndue\nquattro\n", new PDFTextStripper().getText(printed));
        }

        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // A signal cancelled before writing makes the adapter report cancellation, while layout
        // has already counted the 4 pages.
        assertEquals("4 pagine, annullata",
                Screen.print(new PageRange[]{new PageRange(1, 2)}, folder.newFile("annullata.pdf"), cancelled));
    }
}
