/*
 * Checks TechnicianDao: a technician read by server id carries its district's name from the
 * districts table, and an updated summary is read back. The test also checks that search matches
 * part of a name or of a phone number, and that an unknown server id gives null.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.database.DatabaseHelper;
import app.model.Article;
import app.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TechnicianDaoTest {

    @Test
    public void techniciansAreFoundByServerIdAndSearchedWithTheirDistrict() {
        Context context = RuntimeEnvironment.getApplication();
        ArrondissementDao towns = new ArrondissementDao(context);
        towns.open();
        towns.insert(new Category(12, "Plateau"));
        towns.close();
        TechnicianDao dao = new TechnicianDao(context);
        // The database handle is set by hand instead of through an open call, so it is also closed
        // by hand at the end.
        dao.db = new DatabaseHelper(context).getWritableDatabase();
        // The category carries only the district id 12; its name comes from the row inserted
        // above.
        dao.insert(new Article("T1", new Category(12), "Paul Atangana", "RC-001", "677000001", "paul@example.org", "17|4"));
        dao.insert(new Article("T2", new Category(12), "Luc Essomba", "RC-002", "699000002", "luc@example.org", "9|3"));

        Article paul = dao.findByServerId("T1");
        assertEquals("Plateau", paul.category.getNomFr());
        paul.summary = "4";
        dao.update(paul);
        assertEquals("4", dao.findByServerId("T1").summary);
        assertEquals(1, dao.search("Essomba").size());
        assertEquals("Paul Atangana", ((Article) dao.search("6770").get(0)).getTitle());
        assertNull(dao.findByServerId("T9"));
        dao.db.close();
    }
}
