/*
 * Gives the app a stable installation id and its manifest version. The id is made once as a random
 * UUID and written to a file in the app's files directory. It is then read back and cached in a
 * static field, so later calls in the same process touch no file.
 */
package com.evrafen.celreport.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Identifies this installation and the app's version.
 */
public class Installation {

    private static final String INSTALLATION_FILE = "INSTALLATION";

    /**
     * Cache for getDeviceId, guarded by that method's synchronized lock so two threads cannot both
     * write the file.
     */
    private static String sId = null;

    /**
     * A random id made on first use and kept in a file of the app, so it stays the same until the
     * app is removed.
     */
    public static synchronized String getDeviceId(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
            try {
                if (!installation.exists()) {
                    // The id is always read back from the file, so the first call and every later
                    // one return the same text.
                    writeInstallationFile(installation);
                }
                sId = readInstallationFile(installation);
            } catch (IOException e) {
                // A write or read failure becomes an unchecked exception and sId stays null, so
                // the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            // Reads the whole file into one array; a UUID string is 36 bytes.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The versionCode of the manifest, 0 when unknown.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package manager does not know the app's own package.
        return info != null ? info.versionCode : 0;
    }

    /**
     * The versionName of the manifest, "" when unknown.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
