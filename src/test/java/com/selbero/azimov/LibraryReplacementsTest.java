/*
 * Robolectric checks of the merge adapter and the RSS reader that the app's list and feed screens
 * depend on. The first test builds one merged list from two array adapters and a plain view and
 * checks how positions, items, view types and change notices cross between the pieces. The second
 * parses a feed file from the test classpath and checks items, dates, thumbnails and named custom
 * tags.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;
import org.raltanix.rss.RSSReader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The replacements in stubs/ that do real work the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryReplacementsTest {

    @Test
    public void mergeAdapterMapsPositionsAndViewTypesAcrossPieces() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The list is copied into an ArrayList because the array-backed list from Arrays.asList is
        // fixed-size, and the later days.add("Wed") would fail on it.
        ArrayAdapter<String> days = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1,
                new java.util.ArrayList<String>(Arrays.asList("Mon", "Tue")));
        ArrayAdapter<String> talks = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1,
                Arrays.asList("Keynote"));
        TextView header = new TextView(ctx);
        MergeAdapter merge = new MergeAdapter();
        merge.addAdapter(days);
        merge.addView(header);
        merge.addAdapter(talks);

        // Two days, the header and one talk give 4. The header sits at position 2, so the talk is
        // at 3.
        assertEquals(4, merge.getCount());
        assertEquals("Tue", merge.getItem(1));
        assertSame(header, merge.getItem(2));
        assertEquals("Keynote", merge.getItem(3));
        assertSame(talks, merge.getAdapter(3));
        assertTrue(merge.isEnabled(1));
        assertFalse(merge.isEnabled(2));
        // each adapter keeps its own view type; the added view is never recycled
        assertEquals(0, merge.getItemViewType(0));
        assertEquals(android.widget.Adapter.IGNORE_ITEM_VIEW_TYPE, merge.getItemViewType(2));
        // The talks adapter's own type 0 is expected to come out as 2, shifted past the view types
        // of the pieces ahead of it.
        assertEquals(2, merge.getItemViewType(3));
        assertSame(header, merge.getView(2, null, null));

        // A one-element array lets the anonymous observer change a count held by this final local.
        final int[] changes = {0};
        merge.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Adding to the first piece should fire one change notice through the merge and push
        // "Keynote" from position 3 to 4.
        days.add("Wed");
        assertEquals(1, changes[0]);
        assertEquals(5, merge.getCount());
        assertEquals("Keynote", merge.getItem(4));
    }

    @Test
    public void rssReaderReadsItemsThumbnailsAndCustomTags() throws Exception {
        // Only tags named in this list are kept as custom tags, so "id" and "rating" can be read
        // back by name.
        RSSFeed feed = new RSSReader(Arrays.asList("id", "rating"))
                .parse(getClass().getClassLoader().getResourceAsStream("feed.xml"));
        assertEquals(2, feed.getItems().size());
        RSSItem first = feed.getItems().get(0);
        assertEquals("Keynote crowd", first.getTitle());
        assertEquals("/event/demo/demo-event/live/4", first.getLink().getPath());
        assertEquals("Hall A", first.getDescription());
        assertEquals(1797327000000L, first.getPubDate().getTime());
        assertEquals("http://localhost/event/demo/demo-event/live/4/thumb", first.getThumbnails().get(0).getUrl().toString());
        assertEquals("5", first.getCustomTag("rating"));
        RSSItem second = feed.getItems().get(1);
        // The second item has no date and no id tag, so both come back null rather than failing
        // the parse.
        assertNull(second.getPubDate());
        assertEquals("2", second.getCustomTag("rating"));
        assertNull(second.getCustomTag("id"));
    }
}
