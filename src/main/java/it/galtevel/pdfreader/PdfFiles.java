/*
 * Copies byte streams, loads PDFs through PDFBox, and rewrites embedded images as smaller JPEGs.
 * compress loads the source, refuses encrypted or signed documents, then walks every page's
 * XObject resources, descending into form XObjects, and saves the result to the destination. An
 * identity map keyed by each underlying COS stream makes an image shared by several pages or forms
 * convert once, with every later reference pointed at the same replacement. The BooleanSupplier is
 * polled before each page, each XObject and the save; a cancellation throws IOException and closes
 * the document without saving.
 */
package it.galtevel.pdfreader;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Copia di file e compressione delle immagini nei PDF, interrompibile tra un oggetto e l'altro. */
final class PdfFiles {
    private PdfFiles() {
    }

    /**
     * Reads in 64 KiB chunks until read returns -1 and closes neither stream, so the caller owns
     * both; a null stream is reported as an IOException like any other I/O error.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) throw new IOException("Impossibile accedere al file.");
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    static PDDocument load(File file) throws IOException {
        // setupTempFileOnly makes PDFBox buffer the parsed data in temporary files rather than in
        // main memory.
        return PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly());
    }

    static void checkCanCompress(PDDocument document) throws IOException {
        // A document with any signature dictionary is rejected as well as an encrypted one,
        // because saving rewrites bytes that a signature covers.
        if (document.isEncrypted() || !document.getSignatureDictionaries().isEmpty()) {
            throw new IOException("La compressione non è disponibile per PDF protetti o firmati digitalmente.");
        }
    }

    /**
     * quality goes straight to JPEGFactory and maxPixels caps the longer side of each image; save
     * is the last step, so a cancellation never reaches it.
     */
    static void compress(File source, File destination, float quality, int maxPixels,
            BooleanSupplier cancelled) throws IOException {
        try (PDDocument document = load(source)) {
            checkCanCompress(document);
            // Keys are compared by reference. Each original stream maps to its replacement, or to
            // itself when kept, and each replacement stream maps to itself so a resource already
            // pointing at a new image is not converted again.
            Map<COSBase, PDXObject> replaced = new IdentityHashMap<>();
            for (PDPage page : document.getPages()) {
                checkCancelled(cancelled);
                compressImages(document, page.getResources(), replaced, quality, maxPixels, cancelled);
            }
            checkCancelled(cancelled);
            document.save(destination);
        }
    }

    private static void compressImages(PDDocument document, PDResources resources,
            Map<COSBase, PDXObject> replaced, float quality, int maxPixels,
            BooleanSupplier cancelled) throws IOException {
        // A page or form with no resources has nothing to convert.
        if (resources == null) return;
        for (COSName name : resources.getXObjectNames()) {
            checkCancelled(cancelled);
            PDXObject object = resources.getXObject(name);
            if (object == null) continue;
            COSStream stream = object.getCOSObject();
            PDXObject previous = replaced.get(stream);
            if (previous != null) {
                // The stream was seen before. If its recorded object wraps a different stream,
                // this name still points at the old image and is redirected to the shared
                // replacement; if it wraps the same stream, nothing changes.
                if (previous != object && previous.getCOSObject() != stream) {
                    resources.put(name, previous);
                }
                continue;
            }
            // Recorded before recursing, so a form that refers back to itself, directly or through
            // other forms, stops at the lookup above instead of recursing forever.
            replaced.put(stream, object);
            if (object instanceof PDFormXObject) {
                compressImages(document, ((PDFormXObject) object).getResources(), replaced, quality,
                        maxPixels, cancelled);
            } else if (object instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) object;
                PDImageXObject replacement = compressImage(document, image, quality, maxPixels);
                // compressImage returns the same instance when it keeps the original, so only a
                // real replacement is written into the resources and the map.
                if (replacement != image) {
                    resources.put(name, replacement);
                    replaced.put(stream, replacement);
                    replaced.put(replacement.getCOSObject(), replacement);
                }
            }
        }
    }

    private static void checkCancelled(BooleanSupplier cancelled) throws IOException {
        if (cancelled.getAsBoolean()) throw new IOException("Compressione interrotta.");
    }

    private static PDImageXObject compressImage(PDDocument document, PDImageXObject image,
            float quality, int maxPixels) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        COSName colorSpace = image.getCOSObject().getCOSName(COSName.COLORSPACE);
        // Only plain 8-bit images are rewritten: positive sizes up to 32 million pixels, a shorter
        // side of at least 80, not a stencil, no Mask, SMask, Decode or SMaskInData entry, and a
        // colour space stored as the name DeviceRGB or DeviceGray. Everything else is returned
        // unchanged.
        if (width <= 0 || height <= 0
                || (long) width * height > 32_000_000L
                || Math.min(width, height) < 80
                || image.getBitsPerComponent() != 8
                || image.isStencil()
                || image.getCOSObject().containsKey(COSName.MASK)
                || image.getCOSObject().containsKey(COSName.SMASK)
                || image.getCOSObject().containsKey(COSName.DECODE)
                || image.getCOSObject().containsKey(COSName.getPDFName("SMaskInData"))
                || (!COSName.DEVICERGB.equals(colorSpace) && !COSName.DEVICEGRAY.equals(colorSpace))) {
            return image;
        }
        Bitmap source = image.getImage();
        // If the image cannot be decoded into a Bitmap, the original is kept.
        if (source == null) return image;
        Bitmap scaled = source;
        try {
            int maxSide = Math.max(width, height);
            // Example: 4000x3000 with maxPixels 2000 gives scale 0.5 and 2000x1500. Math.max(1,
            // ...) keeps a very thin image from rounding a side down to zero.
            if (maxSide > maxPixels) {
                float scale = (float) maxPixels / maxSide;
                scaled = Bitmap.createScaledBitmap(source,
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            PDImageXObject compressed = JPEGFactory.createFromImage(document, scaled, quality);
            // Lengths compare the encoded streams; a JPEG that is not strictly smaller than the
            // original is dropped and the original kept.
            if (compressed.getCOSObject().getLength() >= image.getCOSObject().getLength()) return image;
            // Carries over the Interpolate flag so viewers smooth the new image as they did the
            // old one.
            compressed.setInterpolate(image.getInterpolate());
            return compressed;
        } finally {
            // Only the scaled copy made here is recycled; the decoded source Bitmap is left alone.
            if (scaled != source) scaled.recycle();
        }
    }
}
