package com.amazon.webruntime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the "webruntime" asset tree from the APK into the app's files directory once per package
 * version. A marker file holding the version name records that the copy completed.
 */
public class RuntimeUnpacker {

    private static final String FILE_CHROME_DIR = "webruntime";


    private static final String LOG_TAG = "WebRuntimeControlService.Unpacker";

    private static final int READ_BUFFER_SZ = 8192;
    static final String FILE_INSTALL_DONE = "install_done";    // name of file to mark that install has completed

    private final Context mContext;
    private final String mVersion;

    public RuntimeUnpacker(Context context) {
        mContext = context;
        mVersion = getPackageVersion();
    }

    /**
     * Synchronized so concurrent unpack requests on one instance do not interleave. The marker is
     * cleared before extraction and written only after it, so an interrupted copy leaves no marker
     * and the next call extracts again.
     */
    synchronized void unpackRuntime() {

        if(validateInstallation()) {
            Log.i(LOG_TAG, "skipped an unpack request because we already have a valid installation");
            return;
        }

        if (!checkSpaceRequirements()) {
            Log.e(LOG_TAG, "No enough room to unpack webruntime");
            return;
        }

        /*
         * unpack the webruntime assets
         */
        clearInstallCompleteMarker();
        extractDirFromAPK(FILE_CHROME_DIR);
        writeInstallCompleteMarker();
    }

    // No space check is performed; there is always assumed to be enough room.
    private boolean checkSpaceRequirements() {
        return true;
    }

    boolean validateInstallation() {
        // Check if an installation-complete marker exists.
        // Ensure that the marker contains the same version as this build.
        boolean isInstallUpToDate = false;
        InputStream in = null;
        try {
            File marker = new File(mContext.getFilesDir(), FILE_INSTALL_DONE);
            // install needed if marker doesn't exist
            if (!marker.exists()) {
                return false;
            }

            in = new BufferedInputStream(new FileInputStream(marker));
            // Reads one byte more than the current version name has, in a single read, so a longer
            // marker such as "1.2.3.1" does not match version "1.2.3".
            byte[] buffer = new byte[mVersion.length() + 1];
            int bytesRead = in.read(buffer);
            // an empty marker yields no version
            String installVersion = bytesRead > 0 ? new String(buffer, 0, bytesRead) : "";
            Log.i(LOG_TAG, "Package version " + mVersion + " install version read: " + installVersion);

            // if installing the same version, it's up to date :)
            isInstallUpToDate = installVersion.equals(mVersion);
        } catch (IOException e) {
            // A read failure is fatal: it throws Error instead of reporting the install as out of
            // date.
            throw new Error("Unable to read version from marker: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Unable to close InstallComplete marker", e);
                }
            }
        }

        return isInstallUpToDate;
    }

    /**
     * write the install_done file for this package version
     */
    private void writeInstallCompleteMarker() {
        FileOutputStream out = null;
        try {
            // openFileOutput without MODE_APPEND replaces any previous marker contents with the
            // current version.
            out = mContext.openFileOutput(FILE_INSTALL_DONE, Context.MODE_PRIVATE);
            out.write(mVersion.getBytes());
        } catch (IOException e) {
            throw new Error("Unable to write installComplete marker: " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                throw new Error("Unable to close installComplete marker: " + e.getMessage());
            }
        }
    }

    /**
     * Clear the install complete marker.
     */
    public void clearInstallCompleteMarker() {
        File marker = new File(mContext.getFilesDir(), FILE_INSTALL_DONE);
        if(marker.exists()) {
            marker.delete();
        }
    }

    /**
     * inflate the web resources from the apk to the data partition
     */
    private void extractDirFromAPK(String parent) {
        try {
            // AssetManager.list returns an empty array for a plain file, so an entry with no
            // children is copied as a file. Paths stay relative, e.g. "webruntime/a/b.js", and are
            // mirrored under getFilesDir().
            String[] children = mContext.getAssets().list(parent);
            Log.i(LOG_TAG, "extractDirFromAPK: " + parent);

            // copy file if not a dir.
            if (children.length == 0) {
                copyFile(parent);
            }
            // iterate all child
            for (String child : children) {
                // use parent for complete relative path
                extractDirFromAPK(parent + "/" + child);
            }
        } catch (IOException e) {
            throw new Error("Unable to extract dir from APK: " + e.getMessage());
        }
    }

    /**
     * copy apk asset raw byte file to data partition.
     */
    private void copyFile(String name) {
        InputStream in = null;
        OutputStream out = null;
        IOException ioe = null;
        Log.i(LOG_TAG, "copyFile" + name);
        try {
            in = mContext.getAssets().open(name);
            File target = new File(mContext.getFilesDir(), name);
            // A stale file from an earlier version is removed first. If it cannot be deleted,
            // extraction aborts.
            if ( target.exists() && !target.delete() ) {
                throw new Error("Unable to delete old target " + target
                    + " [target.isFile: " + target.isFile() + "]");
            }
            File parent = target.getParentFile();
            if ( !parent.exists() ) {
                if ( !parent.mkdirs() ) {
                    throw new Error("Unable to create parent directory: " + parent + " for "
                        + target);
                }
            }
            else if ( !parent.isDirectory() ) {
                throw new Error("Parent entry exists but it's not a directory: " + parent + " for "
                    + target);
            }

            out = new FileOutputStream(target);

            byte[] buffer = new byte[READ_BUFFER_SZ];
            int bytesRead;
            // Stops when read returns -1 at end of stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            ioe = e;

        } finally {
            try {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } finally {
                    // closed even when flushing or closing the output fails
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException e) {
                throw new Error("Unable to close input and output streams", e);
            }
            // The copy error is rethrown only after both streams are closed. A failure while
            // closing throws first and replaces it.
            if (ioe != null) {
                throw new Error("Unable to write file", ioe);
            }
        }
    }

    /**
     * @return the version name of this package
     */
    private String getPackageVersion() {
        // Called from the constructor, so the version is fixed for the life of the instance. A
        // missing package is fatal.
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new Error("Unable to obtain package version");
        }
    }

}
