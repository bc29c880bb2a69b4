package it.galtevel.pdfreader;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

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
        menu.performIdentifierAction(1, 0);
        assertEquals("Parola", Screen.clipboard(activity));

        Screen.longPress(activity);
        Screen.await(() -> Screen.selection(activity) != null);
        Screen.selection(activity).performIdentifierAction(2, 0);
        Screen.selection(activity).performIdentifierAction(1, 0);
        assertEquals("Parola mondo", Screen.clipboard(activity));
    }
}
