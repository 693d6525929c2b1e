package com.ixlerel.dev5820.app775610;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file of the app's files dir and registers the map it read under the file name
 * ({@link AudioCacheService#registerCacheMap}). It answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap();
        Cancellable task = startTask();
        String result;
        try {
            map.load(this, filename, task);
            result = task.isCancelled() ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (result.equals("LOADED")) {
            AudioCacheService.registerCacheMap(filename, map);
        }
        broadcastResult(result, intent);
    }
}
