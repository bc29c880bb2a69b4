package it.galtevel.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensAPdfAndTurnsPagesWithoutPassingTheEnds() throws Exception {
        ReaderActivity activity = Screen.start(Screen.pdf(folder.newFile("tre.pdf"), "uno", "due", "tre"));
        Screen.await(() -> "1 / 3".equals(Screen.label(activity)));
        assertFalse(Screen.find(activity, "Pagina precedente").isEnabled());
        Screen.tap(activity, "Pagina precedente");
        for (String expected : new String[]{"2 / 3", "3 / 3"}) {
            Screen.tap(activity, "Pagina successiva");
            Screen.await(() -> expected.equals(Screen.label(activity)));
        }
        assertFalse(Screen.find(activity, "Pagina successiva").isEnabled());
        Screen.tap(activity, "Pagina successiva");
        Screen.tap(activity, "Pagina precedente");
        Screen.await(() -> "2 / 3".equals(Screen.label(activity)));
        Screen.swipe(activity, 200);
        Screen.await(() -> "1 / 3".equals(Screen.label(activity)));
        Screen.swipe(activity, -200);
        Screen.await(() -> "2 / 3".equals(Screen.label(activity)));
        assertEquals("Pagina 2 di 3", Screen.page(activity).getContentDescription());
    }

    @Test
    public void aFileThatIsNotAPdfGivesAMessageAndTheAppStaysUsable() throws Exception {
        File text = folder.newFile("note.pdf");
        Files.writeString(text.toPath(), "solo testo");
        ReaderActivity activity = Screen.start(text);
        Screen.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Impossibile aprire il file: non è un PDF leggibile.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.find(activity, "Apri").isEnabled());

        Screen.tap(activity, "Apri");
        Intent request = Screen.answer(activity, Screen.pdf(folder.newFile("due.pdf"), "uno", "due"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("application/pdf", request.getType());
        Screen.await(() -> "1 / 2".equals(Screen.label(activity)));
    }
}
