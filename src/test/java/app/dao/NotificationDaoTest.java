/*
 * Stores two server notifications in a Robolectric database, then checks lookup by server id, that
 * an updated comment and note are read back, which row getByComment and the head of getAll return,
 * and that a delete removes exactly one row.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationDaoTest {

    @Test
    public void serverNotificationIsUpsertedByServerIdAndDeleted() {
        NotificationDao dao = new NotificationDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insert(new Banner("17", "Titre", "Title", "Texte", "Text", "1", "0"));
        // Only this banner's text carries the marked sequence, and the getByComment assertion
        // below relies on that.
        dao.insert(new Banner("18", "Autre", "Other", "Texte #210!# marque", "Text", "1", "0"));

        Banner stored = dao.getByIdsvr("17");
        stored.setComment("Texte lu");
        stored.note = "1";
        dao.update(stored);
        assertEquals("Texte lu", dao.getByIdsvr("17").getComment());
        assertEquals("1", dao.getByIdsvr("17").note);
        assertEquals("18", dao.getByComment().label);
        assertEquals("18", dao.getAll().get(0).label);

        dao.delete(stored);
        assertNull(dao.getByIdsvr("17"));
        assertTrue(dao.getAll().size() == 1);
        dao.close();
    }
}
