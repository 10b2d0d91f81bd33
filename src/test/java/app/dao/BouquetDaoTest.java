/*
 * Inserts two bouquets, then checks lookups by exact name and by code, a null result for an
 * unknown name, and an in-place price update.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BouquetDaoTest {

    @Test
    public void seededBouquetsAreFoundByNameAndCodeAndRepriced() {
        BouquetDao dao = new BouquetDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insert(new Product("Evasion", "35W2EV", 10000f));
        dao.insert(new Product("Evasion+", "35W3EVP", 15000f));

        // Evasion must not match Evasion+, which starts with the same text.
        Product evasion = dao.findByName("Evasion");
        assertEquals("35W2EV", evasion.getCode());
        assertEquals("Evasion+", dao.findByCode("35W3EVP").getName());
        assertNull(dao.findByName("Prestige"));

        evasion.setPrice(12000f);
        dao.update(evasion);
        assertEquals(12000f, dao.findById(evasion.getId()).getPrice(), 0f);
        // Two rows after the update show that it rewrote the existing row instead of adding one.
        assertEquals(2, dao.getAll().size());
        dao.close();
    }
}
