/*
 * Checks Store over Robolectric's application context: profile names are trimmed and a blank one
 * is refused with a French message, and playback positions are kept apart by profile and by
 * source, with the continuing list putting the most recently saved title first.
 */
package tv.luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit builds a new StoreTest for each test method, so each test gets its own Store over the
     * Robolectric application.
     */
    private final Store store = new Store(RuntimeEnvironment.getApplication());

    @Test public void profileNamesAreTrimmedAndAnEmptyOneIsRefused() throws Exception {
        assertEquals("Saisissez un prénom.", assertThrows(Exception.class, () -> store.addProfile(" \t ")).getMessage());
        store.select(store.addProfile("  Léa "));
        assertEquals("Léa", store.name());
        assertEquals(1, store.profiles().length());
    }

    @Test public void progressIsKeptPerProfileAndConnectionLastWatchedFirst() {
        Media first = new Media("movie:1", "Un", "movie", "http://h/1.mp4", "", "", "mp4");
        Media second = new Media("movie:2", "Deux", "movie", "http://h/2.mp4", "", "", "mp4");
        store.select("léa");
        store.savePosition("léa", "source", first, 1000);
        store.savePosition("léa", "source", second, 2000);
        // Saving first again after second is what puts "Un" ahead of "Deux" below, even though
        // first was saved before second at the start.
        store.savePosition("léa", "source", first, 3000);
        List<String> titles = new ArrayList<>();
        for (JSONObject value : store.continuing("source")) titles.add(Media.from(value.optJSONObject("media")).title);
        assertEquals(Arrays.asList("Un", "Deux"), titles);
        assertEquals(3000, store.position("source", first));
        assertEquals(0, store.position("autre source", first));
        store.savePosition("léa", "source", first, 0);
        assertEquals(0, store.position("source", first));
        store.select("tom");
        assertEquals(0, store.position("source", second));
    }
}
