/*
 * Checks that RuntimeUnpacker copies the runtime tree into the files directory and writes an
 * install marker holding the version. It also checks that this marker decides whether a later
 * unpack copies again.
 */
package com.amazon.webruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RuntimeUnpackerTest {

    @Test
    public void unpacksTheTreeOncePerVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeUnpacker unpacker = new RuntimeUnpacker(context);
        File top = new File(context.getFilesDir(), "webruntime/README.txt");
        File nested = new File(context.getFilesDir(), "webruntime/lib/runtime.js");
        File marker = new File(context.getFilesDir(), RuntimeUnpacker.FILE_INSTALL_DONE);

        unpacker.unpackRuntime();
        assertTrue(top.isFile() && nested.isFile());
        // The marker holds exactly the version string, with nothing around it.
        assertEquals("1.0", new String(Files.readAllBytes(marker.toPath())));
        assertTrue(unpacker.validateInstallation());

        // a valid install copies nothing
        assertTrue(nested.delete());
        unpacker.unpackRuntime();
        assertFalse(nested.exists());

        // a marker of another version copies again, also one that begins with this version
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write("1.0.1".getBytes());
        }
        // The version must match the marker exactly: 1.0.1 does not count, although it begins with
        // 1.0.
        assertFalse(unpacker.validateInstallation());
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write("0.9".getBytes());
        }
        assertFalse(unpacker.validateInstallation());
        // a current target SDK refuses world-readable files
        context.getApplicationInfo().targetSdkVersion = 35;
        // The marker now reads 0.9, so this unpack copies the whole tree again under the higher
        // target SDK and rewrites the marker to 1.0.
        unpacker.unpackRuntime();
        assertTrue(nested.isFile());
        assertEquals("1.0", new String(Files.readAllBytes(marker.toPath())));
    }
}
