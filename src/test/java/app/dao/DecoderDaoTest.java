/*
 * Exercises DecoderDao with Customer rows built by the decoder helper and bouquets stored by the
 * bouquet helper; CompteDaoTest also uses the bouquet helper. One test checks lookup by number
 * with the bouquet attached, expiry at end of day, null for an unknown number, and list order. The
 * other checks that an update with a null expiry leaves the stored expiry in place.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.model.Customer;
import app.model.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecoderDaoTest {

    /**
     * Builds an unsaved Customer. The expiry is parsed as dd/MM/yyyy HH:mm in the default time
     * zone, and the other fields get fixed values so that notes can be checked after reading back.
     */
    static Customer decoder(String name, String number, Product bouquet, String expiry) throws Exception {
        Customer customer = new Customer(true, true);
        customer.setName(name);
        customer.setNumber(number);
        customer.setBouquet(bouquet);
        customer.setExpiryDate(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(expiry));
        customer.address = "699000000";
        customer.city = "SUB1";
        customer.trial = false;
        customer.notes = "KU";
        return customer;
    }

    /**
     * Opens its own BouquetDao, inserts the bouquet at price 10000 and reads it back by code, so
     * the returned Product has the stored id needed to link it. The connection is closed before
     * returning.
     */
    static Product bouquet(Context context, String name, String code) {
        BouquetDao bouquets = new BouquetDao(context);
        bouquets.open();
        bouquets.insert(new Product(name, code, 10000f));
        Product product = bouquets.findByCode(code);
        bouquets.close();
        return product;
    }

    @Test
    public void addedDecoderIsFoundWithItsBouquetAndExpiryAtEndOfDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Product evasion = bouquet(context, "Evasion", "35W2EV");
        DecoderDao dao = new DecoderDao(context);
        dao.open();
        dao.insert(decoder("zeta", "123456789012", evasion, "05/01/2030 10:00"));
        // A null bouquet is accepted and is expected back as null.
        dao.insert(decoder("alpha", "12345678901234", null, "06/01/2030 10:00"));

        Customer found = dao.getByNumber("123456789012");
        assertEquals("Evasion", found.getBouquet().getName());
        assertEquals("2030-01-05 23:59:59.999",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(found.getExpiryDate()));
        assertEquals("KU", found.notes);
        assertNull(dao.getByNumber("000000000000"));

        ArrayList<Customer> all = dao.getAll();
        // Alpha was inserted second yet is expected first, so getAll does not return rows in
        // insertion order.
        assertEquals("alpha", all.get(0).getName());
        assertNull(all.get(0).getBouquet());
        dao.close();
    }

    @Test
    public void syncUpdateRewritesTheRowButKeepsAMissingExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DecoderDao dao = new DecoderDao(context);
        dao.open();
        dao.insert(decoder("zeta", "123456789012", null, "05/01/2030 10:00"));
        Customer customer = dao.getByNumber("123456789012");
        customer.setBouquet(bouquet(context, "Prestige", "35W7PR"));
        customer.setActive(false);
        // A null expiry in the update is expected to leave the stored date as it was rather than
        // clear it.
        customer.setExpiryDate(null);
        dao.update(customer);

        Customer updated = dao.getById(customer.getId());
        assertEquals("Prestige", updated.getBouquet().getName());
        assertFalse(updated.getActive());
        assertTrue(updated.getValid());
        assertEquals("05/01/2030", new SimpleDateFormat("dd/MM/yyyy").format(updated.getExpiryDate()));
        dao.close();
    }
}
