/*
 * Robolectric test that opens a PersistentStorage on the test application context, then checks
 * that a renamed location pin and an image rating both read back through it before closing.
 */
package com.selbero.azimov.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentStorageTest {

    @Test
    public void storesPinsAndRatingsInItsOwnDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Confirms that the runner resolved the app's own string resources before storage is
        // opened with this context.
        assertEquals("Azimov", ctx.getString(R.string.app_name));

        PersistentStorage storage = new PersistentStorage();
        storage.open(ctx);
        long id = storage.addUserLocation("Gate B", "52.52", "13.40", "pin");
        storage.renameUserLocationTitle(id, "Gate C");
        assertEquals("Gate C", storage.getUserLocationTitle(id));
        Cursor c = storage.userLocationsCursor();
        assertEquals(1, c.getCount());
        c.close();

        // An image with no rating stored reads as 0.
        assertEquals(0, storage.ratingForImage("17"));
        storage.setRatingForImage("17", 4);
        assertEquals(4, storage.ratingForImage("17"));
        storage.close();
    }
}
