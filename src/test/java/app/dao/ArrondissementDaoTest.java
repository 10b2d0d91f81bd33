/*
 * Checks that ArrondissementDao keeps the ids the caller gives, lists and finds rows, and updates
 * a row that was inserted with a null id after finding it by name.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrondissementDaoTest {

    @Test
    public void townsKeepTheServerIdsAndTheDeleteCounterIsFoundByName() {
        ArrondissementDao dao = new ArrondissementDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insert(new Category(12, "Plateau"));
        dao.insert(new Category(3, "Bastos"));
        dao.insert(new Category(null, "cm_dl|15/12/2026|1"));

        // Bastos was inserted second yet is expected first, so getAll does not return rows in
        // insertion order.
        assertEquals("Bastos", ((Category) dao.getAll().get(0)).getNomFr());
        assertEquals("Plateau", dao.findById(12).getNomFr());
        // The stored name is longer than cm_dl, so findByName is expected to match on less than
        // the whole name; the generated id is then taken from the result.
        Category counter = dao.findByName("cm_dl");
        counter.setNomFr("cm_dl|15/12/2026|2");
        dao.update(counter);
        assertEquals("cm_dl|15/12/2026|2", dao.findById(counter.getId()).getNomFr());
        assertNull(dao.findById(99));
        dao.close();
    }
}
