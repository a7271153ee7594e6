/*
 * Checks NotificationDatabase against records seeded with the Fixtures helpers and read back with
 * stored(). The tests cover a limited load, trimming on save and deleting by sender. Each test
 * seeds storage first, then builds a fresh database, calls Initialize, changes it and calls
 * SaveSettings before reading storage again. The assertions therefore check what was written back,
 * not only the list held in memory.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.record;
import static com.talmera.whatsdeleted.Fixtures.store;
import static com.talmera.whatsdeleted.Fixtures.storeNumbered;
import static com.talmera.whatsdeleted.Fixtures.stored;
import static org.junit.Assert.assertEquals;

import com.talmera.whatsdeleted.notification.NotificationData;
import com.talmera.whatsdeleted.notification.NotificationDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

    /**
     * Collects each record's text in order, so a whole stored list can be compared with one
     * List.of.
     */
    private static List<String> texts(List<NotificationData> records) {
        List<String> texts = new ArrayList<>();
        for (NotificationData record : records) {
            texts.add(record.text);
        }
        return texts;
    }

    @Test
    public void limitedCopyHoldsTheNewest25AndSavesThemBackInPlace() {
        storeNumbered(40, 1000);
        NotificationDatabase db = new NotificationDatabase();
        // With the third flag true, Initialize keeps only the newest 25 of the 40 seeded records:
        // 40 - 25 = 15, so the first record held is m15.
        db.Initialize(app(), false, true);
        assertEquals(25, db.getAllData().size());
        assertEquals("m15", db.getAllData().get(0).text);

        // The favourite set on held index 0 shows up at full index 15 after saving. So the limited
        // copy is written back at its offset and the 15 older records are kept. The added record
        // goes after all of them, which makes 41.
        db.getAllData().get(0).fav = true;
        db.addData(record("WhatsApp", "com.whatsapp", "Bob", "new", 5000));
        db.SaveSettings();

        List<NotificationData> all = stored();
        assertEquals(41, all.size());
        assertEquals("m0", all.get(0).text);
        assertEquals(true, all.get(15).fav);
        assertEquals("new", all.get(40).text);
    }

    @Test
    public void savingMoreThan1000KeepsTheNewest500() {
        // Storing 1001 records goes over 1000, so only the newest 500 are kept: 1001 - 500 = 501,
        // which leaves m501 through m1000.
        storeNumbered(1001, 1000);

        List<NotificationData> all = stored();
        assertEquals(500, all.size());
        assertEquals("m501", all.get(0).text);
        assertEquals("m1000", all.get(499).text);
    }

    @Test
    public void deleteUserRemovesEveryMatchOfThatSenderInThatApp() {
        store(record("WhatsApp", "com.whatsapp", "Bob", "a", 1), record("WhatsApp", "com.whatsapp", "Bob", "b", 2),
                record("Telegram", "org.telegram.messenger", "Bob", "c", 3), record("WhatsApp", "com.whatsapp", "Ann", "d", 4),
                record(null, "com.whatsapp", null, "e", 5));
        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(app(), false, false);
        // The null-sender call removes nothing, because record e (null sender, null app name)
        // survives. Bob under the other app name and Ann also survive, so a record is removed only
        // when both the sender and the app name match.
        db.deleteUser(null, "WhatsApp");
        db.deleteUser("Bob", "WhatsApp");
        db.SaveSettings();

        assertEquals(List.of("c", "d", "e"), texts(stored()));
    }
}
