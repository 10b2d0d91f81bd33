/*
 * Stores a Subscription whose product is a bouquet saved through BouquetDao, and checks the fields
 * read back. It then changes the status, active flag and access end date, and re-reads the row by
 * id.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompteDaoTest {

    @Test
    public void accountIsStoredWithItsBouquetAndReReadAfterTheSettingsUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Date expiry = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("05/01/2030 10:00");
        CompteDao dao = new CompteDao(context);
        dao.open();
        Subscription account = new Subscription();
        account.setName("123456789012");
        // The helper saves the bouquet and reads it back by code, so the product carries its
        // stored id.
        account.setProduct(DecoderDaoTest.bouquet(context, "Evasion", "35W2EV"));
        account.setExpiryDate(expiry);
        account.clearLabel();
        account.clearStatus();
        account.setActive(false);
        dao.insert(account);

        Subscription stored = (Subscription) dao.getAll().get(0);
        assertEquals("123456789012", stored.getName());
        assertEquals("Evasion", stored.getProduct().getName());
        // The expiry was given as 10:00 but comes back as the last millisecond of that day; both
        // strings use the default time zone.
        assertEquals("2030-01-05 23:59:59.999", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(stored.getExpiryDate()));
        assertNull(stored.accessEndDate);

        stored.status = "SC4711";
        stored.active = true;
        stored.accessEndDate = expiry;
        dao.update(stored);
        Subscription reread = dao.findById(stored.id);
        assertEquals("SC4711", reread.status);
        assertEquals(Boolean.TRUE, reread.active);
        // Unlike the expiry date, the access end date is expected back unchanged at 10:00.
        assertEquals(expiry, reread.accessEndDate);
        dao.close();
    }
}
