/*
 * Feeds a PDF to the Android print framework. Layout reports a fixed page count from the
 * constructor. Each write runs on a new thread and either copies the file byte for byte, when the
 * request covers every page, or loads it with PDFBox, removes the pages not chosen and saves the
 * rest. Cancellation is checked before writing, for each page removed, and again after the output
 * is closed, and every path ends in exactly one callback.
 */
package it.galtevel.pdfreader;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Stampa l'intero PDF oppure soltanto gli intervalli scelti nella finestra di Android. */
final class PdfPrintAdapter extends PrintDocumentAdapter {
    private final File source;
    private final String name;
    /**
     * Page count supplied by the caller; it is both the reported layout count and the bound for
     * every range, so it must match the file.
     */
    private final int pages;

    PdfPrintAdapter(File source, String name, int pages) {
        this.source = source;
        this.name = name;
        this.pages = pages;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build();
        // The second argument is true only when the attributes differ, which tells the framework
        // the content changed and a new write is needed.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The copy or PDFBox work runs off the thread that calls onWrite, so that thread is not
        // blocked.
        new Thread(() -> write(pageRanges, destination, cancellationSignal, callback), "rg-print").start();
    }

    private void write(PageRange[] ranges, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PageRange[] result;
        // AutoCloseOutputStream closes the descriptor with the stream, so the destination is
        // closed on every return path, cancellations included.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            // Single range from page 0 to at least the last page, which includes
            // PageRange.ALL_PAGES, copies the file unchanged and reports all pages written.
            if (ranges.length == 1
                    && ranges[0].getStart() == 0
                    && ranges[0].getEnd() >= pages - 1) {
                try (FileInputStream in = new FileInputStream(source)) {
                    PdfFiles.copy(in, out);
                }
                result = new PageRange[]{PageRange.ALL_PAGES};
            } else {
                result = writeSelection(ranges, out, cancellationSignal);
            }
        } catch (Exception exception) {
            // throwIfCanceled ends up here, so a cancellation during selection is reported as
            // cancelled rather than failed.
            if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFailed("Impossibile preparare la stampa del PDF.");
            return;
        }
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }
        callback.onWriteFinished(result);
    }

    private PageRange[] writeSelection(PageRange[] requested, OutputStream out,
            CancellationSignal cancellationSignal) throws Exception {
        // Ranges are merged into one flag per page and clipped to the page count. Example with 5
        // pages: [0-1], [1-3] and [6-6] flag pages 0 to 3, and page 6 is ignored.
        boolean[] keep = new boolean[pages];
        for (PageRange range : requested) {
            for (int page = range.getStart(); page < pages && page <= range.getEnd(); page++) keep[page] = true;
        }

        List<PageRange> actual = new ArrayList<>();
        int page = 0;
        // Gathers each run of consecutive kept pages into one range; the example above yields the
        // single range [0-3].
        while (page < pages) {
            if (!keep[page]) {
                page++;
                continue;
            }
            int first = page;
            while (page + 1 < pages && keep[page + 1]) page++;
            actual.add(new PageRange(first, page));
            page++;
        }

        try (PDDocument selection = PdfFiles.load(source)) {
            // Removal runs from the last page down, so deleting a page never shifts the index of a
            // page still to be checked.
            for (page = pages - 1; page >= 0; page--) {
                cancellationSignal.throwIfCanceled();
                if (!keep[page]) selection.removePage(page);
            }
            selection.save(out);
        }
        // Reports the pages actually written, which may differ from the request after merging and
        // clipping.
        return actual.toArray(new PageRange[0]);
    }
}
