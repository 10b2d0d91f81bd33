/*
 * Checks RenewalDao against a Robolectric database: an order and its follow-up linked through an
 * id reserved before the insert, and a billed order dropping out of the running lists. The static
 * order helper builds every order with the same reference and amounts. It varies only the decoder,
 * the bouquet, the start and end days (dd/MM/yyyy) and the parent.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.model.Customer;
import app.model.Order;
import app.model.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenewalDaoTest {

    static Order order(Customer decoder, Product bouquet, String start, String end, Order parent) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return new Order(null, "ABT.000000000.19", decoder, bouquet, 1, 10000f, true, false, false,
                format.parse(start), format.parse(end), "MTN", true, true, 12500f, false, false, parent, 0f);
    }

    @Test
    public void currentAndFutureOrdersAreLinkedThroughTheReservedId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Product evasion = DecoderDaoTest.bouquet(context, "Evasion", "35W2EV");
        DecoderDao decoders = new DecoderDao(context);
        decoders.open();
        decoders.insert(DecoderDaoTest.decoder("zeta", "123456789012", evasion, "05/03/2030 10:00"));
        Customer decoder = decoders.getByNumber("123456789012");
        decoders.close();

        RenewalDao dao = new RenewalDao(context);
        dao.open();
        Order current = order(decoder, evasion, "05/01/2030", "04/02/2030", null);
        // The id is reserved before the insert so the second order can name this one as its
        // parent; with two rows stored nextId gives 3, so the reserved id is not skipped.
        current.id = dao.nextId();
        dao.insert(current);
        dao.insert(order(decoder, evasion, "05/02/2030", "05/03/2030", current));

        ArrayList<Order> orders = dao.listByDecoder(decoder.getId(), true);
        assertEquals(2, orders.size());
        // listByDecoder puts the later order first, so index 0 is the follow-up order.
        Order future = orders.get(0);
        // The end day comes back at its last millisecond, 23:59:59.999, not at midnight.
        assertEquals("2030-03-05 23:59:59.999",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(future.deliveryDate));
        assertEquals(current.id, future.parent.id);
        assertEquals("zeta", future.client.getName());
        assertEquals("Evasion", future.product.getName());
        assertTrue(future.urgent);
        assertEquals(12500f, future.discount, 0f);
        assertEquals(3, (int) dao.nextId());
        dao.close();
    }

    @Test
    public void settledOrderLeavesTheRunningLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RenewalDao dao = new RenewalDao(context);
        dao.open();
        // A null decoder and bouquet are accepted, and listByEncours and findById still return the
        // row.
        dao.insert(order(null, null, "05/01/2030", "04/02/2030", null));
        Order stored = (Order) dao.listByEncours(true).get(0);
        stored.shipped = false;
        stored.billed = true;
        dao.update(stored);

        assertTrue(dao.listByEncours(true).isEmpty());
        // The second argument of findById limits the search to running orders: true misses the
        // billed row, false finds it.
        assertNull(dao.findById(stored.id, true));
        assertTrue(dao.findById(stored.id, false).billed);
        dao.close();
    }
}
