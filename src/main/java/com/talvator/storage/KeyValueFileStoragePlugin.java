/*
 * Serves a Cordova plugin's storage actions (initialize, getItem, setItem and removeItem) by
 * keeping an in-memory map of strings and passing the whole map to a file writer, with the file at
 * localstorage.json in the app's private "database" directory. execute hands each request to
 * Cordova's thread pool. There it is wrapped in a runnable on the RunnableQueue created in
 * pluginInitialize, and the queue is then asked to run. initialize must complete before the item
 * actions work; until it sets isInitialized, they answer with an error. The set and remove actions
 * change the cache, then wait on the writer's Future before reporting success or a failure reason.
 */
package com.talvator.storage;

import android.content.Context;

import com.talvator.common.IRunnableQueue;
import com.talvator.common.RunnableQueue;
import com.talvator.common.data.IReader;
import com.talvator.common.data.IWriter;
import com.talvator.common.storage.CommonKeyValueFileStorageReader;
import com.talvator.common.storage.ISaveFileOperationFactory;
import com.talvator.common.storage.KeyValueFileStorageReadException;
import com.talvator.common.storage.KeyValueFileStorageWriteException;
import com.talvator.common.storage.KeyValueFileStorageWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cordova plugin for persisting key value settings to a plain text file.
 */
public class KeyValueFileStoragePlugin extends CordovaPlugin {
    /** The logger for this class. */
    private static final Logger Logger = LoggerFactory.getLogger(KeyValueFileStoragePlugin.class);

    /** A reader for the local storage file. */
    private IReader<String, Map<String, String>> localStorageReader;
    /** A writer for the local storage file. */
    private IWriter<Map<String, String>> localStorageWriter;

    /** A queue that is used for executing plugin actions. */
    private IRunnableQueue storageActionQueue;

    /** Cached representation of the local storage settings. */
    private Map<String, String> cache;

    /** The path of the database file that stores local storage. */
    private String databasePath;

    /** Indicates whether this instance is initialized. */
    private volatile boolean isInitialized;

    //region ------------- PUBLIC METHODS --------------
    
    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // The request runs on a pool thread and its result reaches JavaScript later through
        // callbackContext, not through execute's return value.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Logger.debug("Processing queued plugin request with action '{}'.", action);

                // args.getString throws JSONException when an argument index is missing; the catch
                // below turns that into an error callback.
                try {
                    if (action.equals("initialize")) {
                        Logger.debug("Handling plugin request to initialize by enqueuing request on plugin queue");
                        // Each action is first enqueued and then runQueuedRunnables is called, so
                        // the work goes through the shared queue created in pluginInitialize
                        // rather than running directly on this pool thread.
                        storageActionQueue.enqueue(new Runnable() {
                            public void run() {
                                Logger.debug("Processing queued plugin request to initialize.");
                                initialize();
                                // Success is sent in several cases: on a repeated initialize that
                                // returns early, after a good read, and after a failed read that
                                // fell back to an empty cache.
                                callbackContext.success();
                            }
                        });
                        storageActionQueue.runQueuedRunnables();
                        return;
                    }

                    if (action.equals("getItem")) {
                        // If no argument is at index 0, the JSONException skips enqueueing, so
                        // nothing reaches the queue.
                        final String key = args.getString(0);
                        Logger.debug("Handling plugin request to get item with key '{}' by enqueuing request on plugin queue.", key);
                        storageActionQueue.enqueue(new Runnable() {
                            public void run() {
                                Logger.debug("Processing queued plugin request to get item with key '{}'.", key);
                                getItem(key, callbackContext);
                            }
                        });
                        storageActionQueue.runQueuedRunnables();
                        return;
                    }

                    if (action.equals("setItem")) {
                        final String key = args.getString(0);
                        Logger.debug("Handling plugin request to set item with key '{}' by enqueuing request on plugin queue.", key);
                        // The value is read before anything is enqueued, so a call with only a key
                        // fails here and the cache is never touched.
                        final String value = args.getString(1);
                        storageActionQueue.enqueue(new Runnable() {
                            public void run() {
                                Logger.debug("Processing queued plugin request to set item with key '{}'.", key);
                                setItem(key, value, callbackContext);
                            }
                        });
                        storageActionQueue.runQueuedRunnables();
                        return;
                    }

                    if (action.equals("removeItem")) {
                        final String key = args.getString(0);
                        Logger.debug("Handling plugin request to remove item with key '{}' by enqueuing request on plugin queue.", key);
                        storageActionQueue.enqueue(new Runnable() {
                            public void run() {
                                Logger.debug("Processing queued plugin request to remove item with key '{}'.", key);
                                removeItem(key, callbackContext);
                            }
                        });
                        storageActionQueue.runQueuedRunnables();
                        return;
                    }
                } catch (JSONException e) {
                    // The message assumes a missing argument, since that is what getString
                    // failures in these branches come from.
                    Logger.error("Could not process plugin request '{}' as the incorrect number of arguments were supplied.", action);
                    callbackContext.error(String.format("An incorrect number of arguments was supplied to action '%s'.", action));
                    return;
                }

                // Reached only when the action matches none of the four names, because each
                // handled branch returns after running the queue.
                callbackContext.error(String.format("Failed to process plugin request for unknown action '%s'.", action));
            }
        });
        // True is returned even for unknown actions; their error is delivered asynchronously
        // through the callback above.
        return true;
    }

    //endregion

    //region --------------- LIFECYCLE ----------------

    @Override
    protected void pluginInitialize() {
        Logger.debug("Handling notification of plugin initialization by initializing the runnable queue.");
        // storageActionQueue is assigned only here, and every branch in execute dereferences it.
        storageActionQueue = new RunnableQueue();
    }

    //endregion

    //region ------------- ACTION LOGIC --------------

    private void initialize() {
        // A repeated initialize returns without rebuilding the reader and writer or reloading the
        // cache, so changes made in memory survive.
        if (isInitialized) {
            Logger.debug("Abandoning initialization as this instance is already initialized.");
            return;
        }

        // The result is the directory returned by getDir for "database", then the platform
        // separator, then "localstorage.json".
        this.databasePath = this.cordova.getActivity().getDir("database", Context.MODE_PRIVATE).getPath() + File.separator + "localstorage.json";

        ISaveFileOperationFactory factory = new SaveFileOperationFactory();
        // The writer gets its own single-thread executor and the factory that creates
        // SaveFileOperation instances; with those it writes text to databasePath.
        this.localStorageWriter = new KeyValueFileStorageWriter(this.databasePath, Executors.newSingleThreadExecutor(), factory);
        this.localStorageReader = new KeyValueFileStorageReader(new CommonKeyValueFileStorageReader());

        Logger.debug("Enabling storage plugin by attempting to read from file at path '{}'.", this.databasePath);
        // canRead checks that the file exists and is readable; a missing file is the normal
        // first-run case and leads to an empty cache.
        if (this.localStorageReader.canRead(this.databasePath)) {
            try {
                Logger.debug("Populating local storage cache from database file '{}' as the reader has declared that it can be read.", this.databasePath);
                this.cache = this.localStorageReader.read(this.databasePath);
                Logger.info("Successfully initialized local storage cache from database file '{}'.", this.databasePath);
            } catch (KeyValueFileStorageReadException e) {
                Logger.error("Could not read stored settings from file, using empty settings. See the exception for details.", e);
                this.cache = new HashMap<String, String>();
            }
        } else {
            Logger.debug("Using empty local storage database as the reader has declared that the file at path '{}' cannot be read.", this.databasePath);
            this.cache = new HashMap<String, String>();
            // In both paths isInitialized is set only after cache is assigned, so a reader of the
            // volatile flag never sees true with a null cache.
            this.isInitialized = true;
            Logger.info("The local storage database has been initialized as empty as an existing local storage database file at '{}' does not exist.", this.databasePath);
            return;
        }

        this.isInitialized = true;
    }

    private void getItem(String key, CallbackContext callbackContext) {
        try {
            // A key that is absent yields null from the map, and that null is sent with an OK
            // status rather than as an error.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getItem(key)));
        } catch (IllegalStateException e) {
            callbackContext.error(String.format("Could not get the item with key '%s' as the plugin is not yet initialized.", key));
        }
    }

    private String getItem(String key) {
        // The check relies on isInitialized being volatile, because initialize and this method may
        // run on different pool threads.
        if (!this.isInitialized) {
            throw new IllegalStateException("Cannot get an item as the plugin is not initialized.");
        }
        return this.cache.get(key);
    }

    private void setItem(String key, String value, CallbackContext callbackContext) {
        try {
            Logger.debug("Setting item for key '{}' by updating local cache and writing to storage.", key);
            // cache stays null until initialize has completed.
            if (!this.isInitialized) {
                throw new IllegalStateException("Cannot set an item as the plugin is not initialized.");
            }
            // The cache is updated before the write starts and is not rolled back if the write
            // fails, so later getItem calls return the new value either way.
            this.cache.put(key, value);

            // get blocks this queued action until the write finishes, so success and the log below
            // are reached only after a successful save.
            setItemAsync(key, value).get();
            callbackContext.success();
            Logger.info("Value for key '{}' has been saved to disk.", key);
        } catch (IllegalStateException e) {
            callbackContext.error(String.format("Could not set the item for key '%s' as the plugin is not initialized.", key));
        } catch (InterruptedException e) {
            Logger.error("Failed to save the cache to the database as the operation was interrupted.", e);
            callbackContext.error(String.format("Could not set the item for key '%s' as the operation was interrupted.", key));
        } catch (ExecutionException e) {
            Logger.error("Failed to save the cache to the database as the operation encountered an error.", e);

            // ExecutionException wraps whatever the write task threw. SaveFileOperation throws
            // KeyValueFileStorageWriteException unchecked, so a file that cannot be opened reports
            // the NotWritable reason here.
            Throwable cause = e.getCause();
            if (cause instanceof KeyValueFileStorageWriteException) {
                callbackContext.error(String.format(
                    "Could not set the item for key '%s' as the operation failed due to '%s'.",
                    key,
                    ((KeyValueFileStorageWriteException) cause).getFailureReason()));
            } else {
                callbackContext.error(String.format("Could not set the item for key '%s' as the operation failed for an unknown reason.", key));
            }
        }
    }

    /**
     * The entire cache map is handed to the writer, not just this entry; setItem must put the
     * entry into the cache before calling this.
     */
    private Future<?> setItemAsync(String key, String value) {
        if (!this.isInitialized) {
            throw new IllegalStateException("Cannot set an item as the plugin is not initialized.");
        }

        // The writer receives the live cache map, not a copy made here.
        return this.localStorageWriter.writeAsync(this.cache);
    }

    private void removeItem(String key, CallbackContext callbackContext) {
        try {
            Logger.debug("Removing item for key '{}' by updating local cache and writing to storage.", key);
            if (!this.isInitialized) {
                throw new IllegalStateException("Cannot remove an item as the plugin is not initialized.");
            }
            // Removing a key that is absent still writes the whole cache and reports success.
            this.cache.remove(key);

            // Success is reported once the cache has been written to disk.
            removeItemAsync(key).get();
            callbackContext.success();
            Logger.info("Value for key '{}' has been removed from disk.", key);
        } catch (IllegalStateException e) {
            callbackContext.error(String.format("Could not remove the item for key '%s' as the plugin is not initialized.", key));
        } catch (InterruptedException e) {
            Logger.error("Failed to save the cache to the database as the operation was interrupted.", e);
            callbackContext.error(String.format("Could not remove the item for key '%s' as the operation was interrupted.", key));
        } catch (ExecutionException e) {
            Logger.error("Failed to save the cache to the database as the operation encountered an error.", e);

            Throwable cause = e.getCause();
            if (cause instanceof KeyValueFileStorageWriteException) {
                callbackContext.error(String.format(
                    "Could not remove the item for key '%s' as the operation failed due to '%s'.",
                    key,
                    ((KeyValueFileStorageWriteException) cause).getFailureReason()));
            } else {
                callbackContext.error(String.format("Could not remove the item for key '%s' as the operation failed for an unknown reason.", key));
            }
        }
    }

    /**
     * Like setItemAsync, this writes the whole cache, so removeItem must remove the key from the
     * cache before calling it.
     */
    private Future<?> removeItemAsync(String key) {
        if (!this.isInitialized) {
            throw new IllegalStateException("Cannot remove an item as the plugin is not initialized.");
        }

        return this.localStorageWriter.writeAsync(this.cache);
    }

    //endregion
}
