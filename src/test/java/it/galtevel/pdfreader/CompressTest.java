package it.galtevel.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColorSpace;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compressSavesASmallerCopyWithTheSamePages() throws Exception {
        File pdf = folder.newFile("foto.pdf");
        try (PDDocument document = new PDDocument()) {
            draw(document, image(document, 900, 600, PDDeviceRGB.INSTANCE));
            draw(document);
            document.save(pdf);
        }
        ReaderActivity activity = Screen.start(pdf);
        Screen.await(() -> "1 / 2".equals(Screen.label(activity)));
        Screen.tap(activity, "Comprimi le immagini");
        Screen.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        File copy = new File(folder.getRoot(), "piccola.pdf");
        assertEquals("foto-compresso.pdf", Screen.answer(activity, copy).getStringExtra(Intent.EXTRA_TITLE));
        Screen.await(() -> "Copia salvata.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(copy.length() < pdf.length());
        try (PDDocument compressed = PDDocument.load(copy)) {
            assertEquals(2, compressed.getNumberOfPages());
        }
    }

    @Test
    public void onlyPlainLargeImagesAreReplacedAndASharedOneOnce() throws Exception {
        File pdf = folder.newFile("misto.pdf"), out = new File(folder.getRoot(), "misto-compresso.pdf");
        try (PDDocument document = new PDDocument()) {
            PDImageXObject shared = image(document, 400, 300, PDDeviceRGB.INSTANCE);
            PDImageXObject masked = image(document, 400, 300, PDDeviceRGB.INSTANCE);
            masked.getCOSObject().setItem(COSName.SMASK, image(document, 400, 300, PDDeviceRGB.INSTANCE));
            PDImageXObject cmyk = image(document, 400, 300, PDDeviceRGB.INSTANCE);
            cmyk.getCOSObject().setItem(COSName.COLORSPACE, COSName.DEVICECMYK);
            draw(document, shared, image(document, 400, 79, PDDeviceRGB.INSTANCE), masked, cmyk);
            draw(document, shared);
            document.save(pdf);
        }
        PdfFiles.compress(pdf, out, ReaderActivity.COMPRESS_QUALITY, ReaderActivity.COMPRESS_MAX_PIXELS, () -> false);
        try (PDDocument compressed = PDDocument.load(out)) {
            PDResources first = compressed.getPage(0).getResources(), second = compressed.getPage(1).getResources();
            assertEquals("[DCTDecode, FlateDecode, FlateDecode, FlateDecode]", filters(first));
            assertSame(first.getXObject(COSName.getPDFName("Im1")).getCOSObject(),
                    second.getXObject(COSName.getPDFName("Im1")).getCOSObject());
        }
    }

    @Test
    public void protectedFilesAndCancellingLeaveNoCopy() throws Exception {
        File pdf = folder.newFile("protetto.pdf"), out = new File(folder.getRoot(), "copia.pdf");
        try (PDDocument document = new PDDocument()) {
            draw(document, image(document, 400, 300, PDDeviceRGB.INSTANCE));
            document.save(folder.newFile("aperto.pdf"));
            document.protect(new StandardProtectionPolicy("proprietario", "", new AccessPermission()));
            document.save(pdf);
        }
        IOException refused = assertThrows(IOException.class, () ->
                PdfFiles.compress(pdf, out, ReaderActivity.COMPRESS_QUALITY, ReaderActivity.COMPRESS_MAX_PIXELS,
                        () -> false));
        assertEquals("La compressione non è disponibile per PDF protetti o firmati digitalmente.", refused.getMessage());

        // Checked per page, per image and before saving: cancelling at the last check writes nothing.
        AtomicInteger checks = new AtomicInteger();
        IOException cancelled = assertThrows(IOException.class, () -> PdfFiles.compress(
                new File(folder.getRoot(), "aperto.pdf"), out, ReaderActivity.COMPRESS_QUALITY,
                ReaderActivity.COMPRESS_MAX_PIXELS, () -> checks.incrementAndGet() == 3));
        assertEquals("Compressione interrotta.", cancelled.getMessage());
        assertFalse(out.exists());
    }

    /** A photo-like image: a gradient with noise, Flate-encoded. */
    private static PDImageXObject image(PDDocument document, int width, int height, PDColorSpace space)
            throws IOException {
        Random random = new Random(width + height);
        byte[] samples = new byte[width * height * space.getNumberOfComponents()];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i / 97 % 200 + random.nextInt(56));
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(encoded)) {
            out.write(samples);
        }
        return new PDImageXObject(document, new ByteArrayInputStream(encoded.toByteArray()), COSName.FLATE_DECODE,
                width, height, 8, space);
    }

    private static void draw(PDDocument document, PDImageXObject... images) throws IOException {
        PDPage page = new PDPage();
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            for (PDImageXObject image : images) content.drawImage(image, 10, 10, 200, 150);
        }
    }

    private static String filters(PDResources resources) throws IOException {
        StringBuilder names = new StringBuilder();
        for (COSName name : resources.getXObjectNames()) {
            names.append(names.length() == 0 ? "" : ", ")
                    .append(resources.getXObject(name).getCOSObject().getCOSName(COSName.FILTER).getName());
        }
        return "[" + names + "]";
    }
}
