/*
 * Runs CacheManager.deleteRecursive on a new thread named DeleteService and returns at once, so
 * the caller gets no result or completion signal; the context is unused.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;

import java.io.File;

import unnamed.CacheManager;

/** Deletes a cache directory off the caller's thread. */
public class DeleteService {

    public static void deleteInBackground(Context context, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheManager.deleteRecursive(new File(path));
            }
        }, "DeleteService").start();
    }
}
