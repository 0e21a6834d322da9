/*
 * Clears, by reflection, the static singletons that would carry one test's application, storage
 * folders, client, tools' database or FileProvider roots into the next test, as a fresh process
 * would. start has to run before the test touches any of those classes.
 */
package com.RK.voiceover;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import app.dropbox.DropboxClientHolder;
import app.voiceover.StorageDirectories;

import com.RK.voiceover.feature.FeatureDatabase;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs every test in one process, where statics outlive the test that set them; on a
 * device each run is a new process. Here the statics that hold a test's application or storage
 * forget them, so the next test resolves its own.
 */
public final class NewProcess {

    private NewProcess() {
    }

    /**
     * Forgets the view models' application (AndroidViewModelFactory's instance), the recordings
     * folders (StorageDirectories), the Dropbox client, the tools' database (seeded again when next
     * opened) and FileProvider's shared roots.
     */
    public static void start() throws ReflectiveOperationException {
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(StorageDirectories.class, "instance");
        clear(DropboxClientHolder.class, "client");
        clear(FeatureDatabase.class, "instance");
        // The roots cache is emptied in place rather than nulled, so the field still holds the
        // same map object.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * getDeclaredField finds only fields declared on owner itself; a renamed field throws
     * NoSuchFieldException, which start passes on to the test.
     */
    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
