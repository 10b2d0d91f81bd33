/*
 * Saves two Video rows through MultimediaDao, one of them with image bytes, then checks lookup by
 * link, newest-first listing and deletion.
 */
package app.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultimediaDaoTest {

    @Test
    public void newsItemsAreKeptByLinkNewestFirstAndDeleted() {
        MultimediaDao dao = new MultimediaDao(RuntimeEnvironment.getApplication());
        dao.open();
        Video first = new Video(null, "Titre", "Title", "Texte", "Text", "media/1.jpg");
        // The image array is expected back byte for byte from getByLien.
        first.image = new byte[] {1, 2, 3};
        dao.insert(first);
        dao.insert(new Video(null, "Titre 2", "Title 2", "Texte 2", "Text 2", "media/2.jpg"));

        Video stored = dao.getByLien("media/1.jpg");
        assertArrayEquals(new byte[] {1, 2, 3}, stored.image);
        // The second insert is listed first, so getAll orders rows newest first.
        assertEquals("media/2.jpg", dao.getAll().get(0).getLink());

        // Deletes using the row read back from getByLien, not the first object built before it was
        // saved.
        dao.delete(stored);
        assertNull(dao.getByLien("media/1.jpg"));
        assertEquals(1, dao.getAll().size());
        dao.close();
    }
}
