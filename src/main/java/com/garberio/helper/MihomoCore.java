/*
 * Wraps the native mihomo library for the app: it loads the shared library once, exposes the
 * library's entry points as static native methods, and prepares the working directory the core
 * reads from. ensureLoaded must succeed before any native method is called, because those methods
 * only resolve once the library is loaded. ensureGeodata copies the bundled geo databases from
 * assets into that directory when they are missing, too small or stamped with another version.
 * geoStatus applies the same size checks without changing any file.
 */
package com.garberio.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import unnamed.NamedValue;
import unnamed.StringUtils;
import unnamed.ObjectUtils;
import unnamed.MapBuilders;
import unnamed.FileCopyException;
import unnamed.DirectoryCreateException;
import unnamed.Charsets;

/**
 * App-local bridge to the native mihomo core.
 */
public final class MihomoCore {
    private static final String TAG = "BridgewayMihomo";
    private static final String GEO_VERSION = "2026.12.14-3";
    /**
     * Set only after a successful load. ensureLoaded is synchronized, so concurrent callers load
     * the library once, while volatile lets the fast path and getLoadError read it without the
     * lock.
     */
    private static volatile boolean loaded;
    /**
     * Empty after a successful load or before any attempt. Otherwise it holds the last load
     * failure's message, or the throwable's toString when that message is null.
     */
    private static volatile String loadError = "";

    private MihomoCore() {
    }

    public static final MihomoCore INSTANCE = new MihomoCore();

    public interface SocketProtector {
        boolean protect(int fd);
    }

    public static final native String nativeVersion();
    public static final native String nativeValidate(String yaml, String homeDir);
    public static final native String nativeStart(String homeDir, String yaml, int tunFd, String ctlAddr, String secret, SocketProtector protector);
    public static final native void nativeStop();
    public static final native String nativeReload(String yaml);
    public static final native void nativeCloseAllConnections();

    public synchronized boolean ensureLoaded() {
        if (loaded) return true;
        try {
            System.loadLibrary("mihomo");
            loaded = true;
            loadError = "";
            return true;
        } catch (Throwable err) {
            String message = err.getMessage();
            loadError = message != null ? message : err.toString();
            Log.e(TAG, "Failed to load libmihomo.so", err);
            return false;
        }
    }

    public String getLoadError() {
        return loadError;
    }

    public File homeDir(Context context) {
        return new File(context.getFilesDir(), "mihomo");
    }

    public File activeConfigFile(Context context) {
        return new File(homeDir(context), "active_config.yaml");
    }

    /**
     * Re-extracts both databases when any check fails. For example, a stamp differing from
     * GEO_VERSION, or a GeoSite.dat of 80,000 bytes (not above 100,000), triggers a fresh copy.
     * Country.mmdb is deleted on each re-extraction. The version stamp is written last, so an
     * extraction interrupted before that point is retried on the next call.
     */
    public synchronized File ensureGeodata(Context context) throws IOException {
        File dir = homeDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File versionFile = new File(dir, ".geo_version");
        File geosite = new File(dir, "GeoSite.dat");
        File geoip = new File(dir, "geoip.metadb");
        boolean needsExtract = !versionFile.exists()
            || !StringUtils.trim(ObjectUtils.readText(versionFile, Charsets.UTF_8)).toString().equals(GEO_VERSION)
            || !geosite.exists() || geosite.length() <= 100_000L
            || !geoip.exists() || geoip.length() <= 50_000L;
        if (needsExtract) {
            new File(dir, "Country.mmdb").delete();
            extractAsset(context, "geo/GeoSite.dat", geosite);
            extractAsset(context, "geo/geoip.metadb", geoip);
            ObjectUtils.writeText(versionFile, GEO_VERSION, Charsets.UTF_8);
        }
        return dir;
    }

    private void extractAsset(Context context, String assetName, File dest) throws IOException {
        // The asset is first written to a .tmp sibling and synced to disk, and only then replaces
        // dest, so the copy loop never writes into dest directly.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        try (InputStream in = context.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.getFD().sync();
        }
        if (dest.exists()) dest.delete();
        // When the rename fails, tmp is copied byte for byte onto dest and then deleted. A missing
        // tmp, or a dest that cannot be deleted, raises FileCopyException.
        if (!tmp.renameTo(dest)) {
            // Rename failed: copy the temporary file over the destination instead.
            if (!tmp.exists()) {
                throw new FileCopyException(tmp, null, "The source file doesn't exist.");
            }
            if (dest.exists() && !dest.delete()) {
                throw new FileCopyException(tmp, dest, "Tried to overwrite the destination, but failed to delete it.");
            }
            if (tmp.isDirectory()) {
                if (!dest.mkdirs()) {
                    throw new DirectoryCreateException(tmp, dest, "Failed to create target directory.");
                }
            } else {
                File parent = dest.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (FileInputStream copyIn = new FileInputStream(tmp);
                     FileOutputStream copyOut = new FileOutputStream(dest)) {
                    byte[] copyBuf = new byte[8192];
                    for (int read = copyIn.read(copyBuf); read >= 0; read = copyIn.read(copyBuf)) {
                        copyOut.write(copyBuf, 0, read);
                    }
                }
            }
            tmp.delete();
        }
    }

    /**
     * Reads sizes only and never extracts. ready uses the same thresholds as ensureGeodata, and a
     * missing file reports 0 bytes. The version entry is the bundled constant, not the contents of
     * the stamp file.
     */
    public Map<String, Object> geoStatus(Context context) {
        File dir = homeDir(context);
        File geosite = new File(dir, "GeoSite.dat");
        File geoip = new File(dir, "geoip.metadb");
        boolean ready = geosite.exists() && geosite.length() > 100_000L
            && geoip.exists() && geoip.length() > 50_000L;
        return MapBuilders.mapOf(new NamedValue[] {
            new NamedValue("ready", ready),
            new NamedValue("geositeBytes", geosite.exists() ? geosite.length() : 0L),
            new NamedValue("countryBytes", geoip.exists() ? geoip.length() : 0L),
            new NamedValue("version", GEO_VERSION)
        });
    }
}
