/*
 * Tests text selection: one drives a long press and the selection menu through Screen and reads
 * the clipboard. The others call PageText directly on generated PDFs to check nearest-glyph hit
 * testing, line breaks in selected text and glyph bounds on a rotated page.
 */
package it.galtevel.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.Menu;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLongPressSelectsTheWordAndCopiaCopiesIt() throws Exception {
        ReaderActivity activity = Screen.start(Screen.pdf(folder.newFile("testo.pdf"), "Parola mondo"));
        Screen.await(() -> "1 / 1".equals(Screen.label(activity)));
        Screen.longPress(activity);
        Screen.await(() -> Screen.selection(activity) != null);
        Menu menu = Screen.selection(activity);
        // Item 1 copies the selection; the long press on the middle of the page picked only the
        // first word.
        menu.performIdentifierAction(1, 0);
        assertEquals("Parola", Screen.clipboard(activity));

        Screen.longPress(activity);
        Screen.await(() -> Screen.selection(activity) != null);
        // Item 2 widens the selection, so that item 1 then copies the whole line.
        Screen.selection(activity).performIdentifierAction(2, 0);
        Screen.selection(activity).performIdentifierAction(1, 0);
        assertEquals("Parola mondo", Screen.clipboard(activity));
    }

    @Test
    public void nearestWeighsEachAxisByItsToleranceAndATieGoesToTheLowerIndex() throws Exception {
        PageText text = PageText.read(Screen.pdf(folder.newFile("parole.pdf"), "Parola mondo"), 0);
        RectF first = text.glyphs.get(0).bounds(), second = text.glyphs.get(1).bounds();
        float y = first.centerY();
        // The two glyphs share an edge, so a point on it lies at distance zero from both, and the
        // tie goes to index 0.
        assertEquals(first.right, second.left, 0f);
        assertEquals(0, text.nearest(first.right, y, 0.01f, 0.01f));
        assertEquals(1, text.nearest(second.centerX(), y, 1f, 1f));
        // Worked: a point 0.01 left of the first glyph is found with an x tolerance of 0.02 but
        // not with 0.005; a point 0.01 above it is missed with a y tolerance of 0.005.
        assertEquals(0, text.nearest(first.left - 0.01f, y, 0.02f, 0.001f));
        assertEquals(-1, text.nearest(first.left - 0.01f, y, 0.005f, 1f));
        assertEquals(-1, text.nearest(first.left, first.top - 0.01f, 1f, 0.005f));
    }

    @Test
    public void selectionKeepsLineBreaksAndRotatedPagesAreNormalizedAsShown() throws Exception {
        PageText lines = PageText.read(Screen.pdf(folder.newFile("righe.pdf"), "Parola\nmondo"), 0);
        assertEquals("Parola\nmondo", lines.selection(0, lines.glyphs.size() - 1));

        // A 600x100 page turned by 90 degrees shows 100 wide and 600 high.
        File turned = folder.newFile("ruotata.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(600, 100));
            page.setRotation(90);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 24);
                content.newLineAtOffset(400, 40);
                content.showText("Ruota");
                content.endText();
            }
            document.save(turned);
        }
        // Worked: the baseline at y 40 of the 100-high page becomes x 40 of the 100-wide shown
        // page, or 0.4. The start at x 400 of 600 becomes a top near 400/600, about 0.67, in
        // fractions of the shown page.
        RectF glyph = PageText.read(turned, 0).glyphs.get(0).bounds();
        assertEquals(0.4f, glyph.left, 0.01f);
        assertTrue(glyph.top > 0.6f && glyph.bottom < 0.7f);
    }
}
