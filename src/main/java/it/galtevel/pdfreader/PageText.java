/*
 * Loads a PDF with PDFBox, extracts the text of one page and records a bounding box for each
 * extracted character, divided by the page's displayed width and height. The flat string and the
 * glyph list share offsets: each Glyph's start and end index into text. That lets nearest turn a
 * normalized touch point into a glyph index, and selection turn a range of glyph indices back into
 * a substring. If the document forbids content extraction, the result holds an empty glyph list
 * and an empty string.
 */
package it.galtevel.pdfreader;

import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extracts text and glyph bounds for one page.
 *
 * <p>The geometry is stored in normalized page coordinates so it remains valid
 * when the user pinches to zoom or pans the view.</p>
 */
final class PageText {
    final List<Glyph> glyphs;
    final String text;

    private PageText(List<Glyph> glyphs, String text) {
        this.glyphs = glyphs;
        this.text = text;
    }

    /**
     * Width and height are swapped for pages rotated 90 or 270 degrees, so the normalizing
     * divisors match the page as it is displayed. PDFTextStripper counts pages from 1, so the
     * zero-based pageIndex is shifted by one for both start and end, and only that single page is
     * processed.
     */
    static PageText read(File source, int pageIndex) throws IOException {
        try (PDDocument document = PDDocument.load(source)) {
            if (!document.getCurrentAccessPermission().canExtractContent()) {
                return new PageText(Collections.emptyList(), "");
            }
            PDPage page = document.getPage(pageIndex);
            int rotation = page.getRotation();
            boolean quarterTurned = rotation == 90 || rotation == 270;
            float width = quarterTurned ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
            float height = quarterTurned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
            Extractor extractor = new Extractor(width, height);
            extractor.setSortByPosition(true);
            extractor.setStartPage(pageIndex + 1);
            extractor.setEndPage(pageIndex + 1);
            extractor.getText(document);
            return new PageText(extractor.glyphs, extractor.content.toString());
        }
    }

    /**
     * Measures how far the point lies outside each glyph box on each axis, which is zero inside
     * the box, and divides each axis by its tolerance. Only glyphs within tolerance on both axes
     * qualify, and the smallest sum of squares wins. Ties keep the earlier glyph because the
     * comparison is strict. Returns -1 when nothing is close enough. For example, with xTolerance
     * 0.02, a point 0.01 right of a box gives dx 0.5, dy 0 and distance 0.25.
     */
    int nearest(float normalizedX, float normalizedY, float xTolerance, float yTolerance) {
        int best = -1;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < glyphs.size(); i++) {
            RectF bounds = glyphs.get(i).bounds();
            float dx = Math.max(0f, Math.max(bounds.left - normalizedX, normalizedX - bounds.right)) / xTolerance;
            float dy = Math.max(0f, Math.max(bounds.top - normalizedY, normalizedY - bounds.bottom)) / yTolerance;
            if (dx <= 1f && dy <= 1f) {
                float distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Both indices must be valid and firstGlyph must not exceed lastGlyph. Because the range ends
     * at the last glyph's end offset, any spaces or line breaks between the glyphs are included.
     */
    String selection(int firstGlyph, int lastGlyph) {
        return text.substring(glyphs.get(firstGlyph).start(), glyphs.get(lastGlyph).end());
    }

    /** Text fragment plus its bounds in the page's normalized coordinate space. */
    record Glyph(int start, int end, RectF bounds) {
    }

    /**
     * Separators go only into content and never create a Glyph, so they fall in the gaps between
     * consecutive glyph ranges.
     */
    private static final class Extractor extends PDFTextStripper {
        private final List<Glyph> glyphs = new ArrayList<>();
        private final StringBuilder content = new StringBuilder();
        private final float width;
        private final float height;

        Extractor(float width, float height) throws IOException {
            // Clamped to at least 1 so the divisions in writeString never divide by zero on a
            // degenerate crop box.
            this.width = Math.max(1f, width);
            this.height = Math.max(1f, height);
        }

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) {
            for (TextPosition position : textPositions) {
                String value = position.getUnicode();
                // Positions without Unicode are skipped so that no glyph has a zero-length range.
                if (value == null || value.isEmpty()) {
                    continue;
                }
                int start = content.length();
                content.append(value);
                float x = position.getX();
                float y = position.getY();
                // The box runs from one height above the y position to a fifth of a height below
                // it, and is at least 0.5 units wide. For example, x 100, y 200, height 10, width
                // 5 on a 500 by 1000 page gives left 0.2, top 0.19, right 0.21 and bottom 0.202.
                float h = Math.max(1f, position.getHeight());
                RectF bounds = new RectF(
                        x / width,
                        (y - h) / height,
                        (x + Math.max(0.5f, position.getWidth())) / width,
                        (y + h * 0.2f) / height);
                glyphs.add(new Glyph(start, content.length(), bounds));
            }
        }

        @Override
        protected void writeWordSeparator() {
            content.append(' ');
        }

        @Override
        protected void writeLineSeparator() {
            content.append('\n');
        }
    }
}
