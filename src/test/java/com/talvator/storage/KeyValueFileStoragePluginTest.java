/*
 * Checks the key-value storage plugin through AppHarness, reading the JSON file it keeps under the
 * app's private database directory straight from disk. Setup only resets process state; each test
 * starts its own app in try-with-resources, so the first test can start a second app over the same
 * file. Item actions fail until initialize has been called on that app. A damaged file must not
 * stop initialize; the store then starts empty.
 */
package com.talvator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvator.AppHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueFileStoragePluginTest {

    /**
     * Service name passed to every plugin call in this class.
     */
    private static final String Storage = "KeyValueFileStoragePlugin";

    @Before
    public void startProcess() throws Exception {
        // Runs only before each test, not between the two apps the first test starts one after the
        // other.
        AppHarness.resetProcessState();
    }

    private static File storageFile(AppHarness app) {
        // The file the tests expect the plugin to write; the same path is used by each app
        // instance.
        return new File(app.activity.getDir("database", Context.MODE_PRIVATE), "localstorage.json");
    }

    private static JSONObject stored(AppHarness app) throws Exception {
        // Reads the whole file as UTF-8 JSON; fails if the file is missing or not valid JSON.
        return new JSONObject(new String(Files.readAllBytes(storageFile(app).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void valuesSurviveANewPluginInstanceAndRemovalReachesTheFile() throws Exception {
        // The first app writes two keys, then closes at the end of the block.
        try (AppHarness app = AppHarness.start()) {
            assertTrue(app.call(Storage, "initialize", "[]").ok);
            assertTrue(app.call(Storage, "setItem", "[\"k\", \"v\"]").ok);
            assertTrue(app.call(Storage, "setItem", "[\"other\", \"w\"]").ok);
            assertEquals("v", app.call(Storage, "getItem", "[\"k\"]").text());
        }

        // The new app must initialize again; the value read back then comes from the file.
        try (AppHarness app = AppHarness.start()) {
            assertTrue(app.call(Storage, "initialize", "[]").ok);
            assertEquals("v", app.call(Storage, "getItem", "[\"k\"]").text());

            assertTrue(app.call(Storage, "removeItem", "[\"k\"]").ok);
            // A missing key yields the raw payload "N", compared directly instead of through
            // text().
            assertEquals("N", app.call(Storage, "getItem", "[\"k\"]").payload);
            // The removal is in the file at once, and the other key is left in place.
            assertFalse(stored(app).has("k"));
            assertEquals("w", stored(app).getString("other"));
        }
    }

    @Test
    public void reportsUninitializedUseBadArgumentsUnknownActionsAndStartsEmptyOnADamagedFile() throws Exception {
        try (AppHarness app = AppHarness.start()) {
            // Before initialize, each item action fails with a message naming the key; the getItem
            // wording differs from setItem and removeItem.
            AppHarness.Message early = app.call(Storage, "getItem", "[\"k\"]");
            assertFalse(early.ok);
            assertEquals("Could not get the item with key 'k' as the plugin is not yet initialized.", early.text());
            assertEquals("Could not set the item for key 'k' as the plugin is not initialized.", app.call(Storage, "setItem", "[\"k\", \"v\"]").text());
            assertEquals("Could not remove the item for key 'k' as the plugin is not initialized.", app.call(Storage, "removeItem", "[\"k\"]").text());

            // setItem given one argument instead of two.
            assertEquals("An incorrect number of arguments was supplied to action 'setItem'.",
                    app.call(Storage, "setItem", "[\"k\"]").text());
            // An action the plugin doesn't know fails with a message naming it.
            assertEquals("Failed to process plugin request for unknown action 'clear'.", app.call(Storage, "clear", "[]").text());

            // Truncated JSON written before initialize; initialize still succeeds and the old key
            // reads as missing.
            Files.write(storageFile(app).toPath(), "{\"k\": [not json".getBytes(StandardCharsets.UTF_8));
            assertTrue(app.call(Storage, "initialize", "[]").ok);
            assertEquals("N", app.call(Storage, "getItem", "[\"k\"]").payload);
            // The next write replaces the damaged file with valid JSON holding the new value.
            assertTrue(app.call(Storage, "setItem", "[\"k\", \"fresh\"]").ok);
            assertEquals("fresh", app.call(Storage, "getItem", "[\"k\"]").text());
            assertEquals("fresh", stored(app).getString("k"));
        }
    }
}
