/*
 * Serves colors, images and files by key from JSON cache manifests and keeps the stored copy up to
 * date. A default manifest is read from bundled assets, and an active manifest is read from app
 * storage, found by a hash kept in shared preferences under a per-appKey key; both are indexed for
 * key lookups. initializePendingManifest compares a server hash with the active and pending hashes
 * and then prunes old files, resumes item downloads, or fetches a new manifest. Download callbacks
 * check the manifest's MD5, store it as pending, count item downloads down to zero, then validate
 * and promote it to active. The static getters resolve the cache through ApplicationInstance, with
 * the root instance able to override a sub-app's result.
 */
package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.SetupDelegate;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import http.DownloadManager;

/**
 * Uses content delivery manifest to provide cache data services.
 */
public class LocalCache implements DownloadManager.DownloadListener {
    /**
     * Asset folder that holds the default manifest; initializeCache also prefixes default item
     * URLs with it.
     */
    private static final String DIR = "LocalCache";
    private static final String FILE_LOCALCACHE_SCHEME = "file";
    /**
     * Formatted with appKey so each app key keeps its own hash, e.g. appKey "abc" gives
     * "localCacheHashActive_abc".
     */
    private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
    private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";
    private static final String FILENAME_MANIFEST = "cache.json";
    private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";

    /**
     * Set to NONE in the constructor, UNKNOWN while items download, SUCCESS on activation and
     * FAILED by pendingManifestFailed; only debugAppendCacheData reads it.
     */
    private enum ManifestStatus {
        NONE,
        SUCCESS,
        FAILED,
        UNKNOWN
    }

    private static final String TAG = "LocalCache";

    private String appKey;
    private CacheManifest manifestDefault;
    private CacheManifest manifestActive;
    /**
     * Holds a parsed manifest from its verified download until activation or failure; lookups
     * never read it.
     */
    private CacheManifest manifestPending;
    private ManifestStatus manifestStatus;
    private String manifestStatusMessage;
    /**
     * Outstanding item downloads, plus one guard while downloadPendingManifestItems is still
     * starting them.
     */
    private int pendingDownloads;

    public LocalCache(String appKey) {
        pendingDownloads = 0;
        manifestStatus = ManifestStatus.NONE;
        manifestStatusMessage = null;
        this.appKey = appKey;
        // Reads the asset and stored manifests on the calling thread before the constructor
        // returns.
        initializeCache();
    }

    /**
     * Moves the pending hash into the active key and clears the pending key with a synchronous
     * commit, then swaps the in-memory manifests and builds the lookup index.
     */
    private void activatePendingManifest() {
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString(getActiveHashKey(), defaultPrefs.getString(getPendingHashKey(), null));
        editor.remove(getPendingHashKey());
        editor.commit();
        manifestStatus = ManifestStatus.SUCCESS;
        manifestStatusMessage = "Manifest Loaded";
        manifestActive = manifestPending;
        manifestPending = null;
        if (manifestActive != null) manifestActive.index();
    }

    /**
     * Reports the hashes of the current instance only, with "none" when a key is absent; the error
     * text is added only after a failure.
     */
    public static void debugAppendCacheData(List<Pair<String, String>> data) {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        LocalCache cache = currentInstance.getLocalCache();
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        data.add(new Pair("active manifest hash", defaultPrefs.getString(cache.getActiveHashKey(), "none")));
        data.add(new Pair("pending manifest hash", defaultPrefs.getString(cache.getPendingHashKey(), "none")));
        if (cache.manifestStatus == ManifestStatus.FAILED)
            data.add(new Pair("manifest error", cache.manifestStatusMessage));
    }

    /**
     * pendingDownloads starts at 1 so that completions arriving while the loop still runs cannot
     * bring it to zero early. Example: three items, two of them invalid, take the counter 1→3 and
     * then 2 after the loop, and the second completion reaches 0 and triggers validation. If it is
     * still 1 after the loop, nothing needed downloading and the manifest is activated at once.
     */
    private void downloadPendingManifestItems() {
        manifestStatusMessage = null;
        manifestStatus = ManifestStatus.UNKNOWN;
        if (this.manifestPending == null) {
            pendingManifestFailed("Pending manifest missing");
        } else {
            List<CacheItem> cacheItems = manifestPending.cacheItems;
            if (cacheItems == null) {
                pendingManifestFailed("Pending manifest missing cache items");
            } else {
                pendingDownloads = 1;
                for (CacheItem item : cacheItems) {
                    // Only items whose own validate() fails are fetched, each to the key_hash path
                    // that lookups later open.
                    if (!item.validate()) {
                        pendingDownloads++;
                        String filePath = getFilePathForCacheItem(item);
                        DownloadManager.startDownload(item.url, item.hash, this, filePath);
                    }
                }
                if (pendingDownloads == 1) {
                    activatePendingManifest();
                }
                --pendingDownloads;
            }
        }
    }

    private String getActiveHashKey() {
        return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
    }

    public static CacheItem getCacheImageItem(String key, int width) {
        CacheItem item = LocalCache.getCachedItem(key, CacheItem.CacheItemType.Image);
        if (item != null && item.imageSet != null) {
            URL url = item.imageSet.getOptimalUrl(width, 0, null);
            if (url == null)
                return null;
            item.url = getFilePathForImageUrl(url);
            return item;
        }
        return null;
    }

    /**
     * Returns null for a null item. A local file path opens directly and an asset URL opens
     * through AssetManager. Anything else opens "<storage>/<key>_<hash>", the path
     * getFilePathForCacheItem gives downloads.
     */
    public static InputStream getCacheItemStream(CacheItem item) throws IOException {
        if (item != null) {
            if (FileUtil.isLocalFile(item.url)) {
                return new FileInputStream(item.url);
            } else if (NetworkUtils.isAssetUrl(item.url)) {
                String assetPath = NetworkUtils.getAssetPath(item.url);
                return TheChurchApp.getAppContext().getAssets().open(assetPath);
            } else {
                String cachePath = String.format("%s/%s_%s",
                        DownloadManager.getStorageDirectory(LocalCache.class), item.key, item.hash);
                return new FileInputStream(cachePath);
            }
        }
        return null;
    }

    /**
     * The decoder gets a source that opens a fresh stream from the cache item each time it is
     * asked, with maxSize serving as both the image width choice and the decode limit.
     */
    public static Bitmap getCachedBitmap(String key, int maxSize) {
        final CacheItem item = getCacheImageItem(key, maxSize);
        if (item == null) return null;
        return BitmapUtil.BitmapOps.decodeSampled(new BitmapUtil.BitmapOps.BitmapStreamSource() {
            @Override
            public InputStream getBitmapStream() throws IOException {
                return LocalCache.getCacheItemStream(item);
            }
        }, maxSize);
    }

    /**
     * Returns 0 when no Color item matches; Color.parseColor throws IllegalArgumentException for a
     * string it cannot parse.
     */
    public static int getCachedColor(String key) {
        CacheItem item = getCachedItem(key, CacheItem.CacheItemType.Color);
        if (item != null)
            return Color.parseColor(item.color);
        return 0;
    }

    /**
     * Returns null when no File item matches, because the null stream is skipped, and also on any
     * read error. Otherwise it holds the bytes from one read sized by available().
     */
    public static byte[] getCachedFile(String key) {
        byte[] result = null;
        CacheItem item = getCachedItem(key, CacheItem.CacheItemType.File);
        try (InputStream fileStream = getCacheItemStream(item)) {
            if (fileStream != null) {
                result = new byte[fileStream.available()];
                fileStream.read(result, 0, fileStream.available());
            }
        } catch (Exception e) {
            // SWALLOW //
        }
        return result;
    }

    /**
     * Color and Image lookups use the theming instance, and other types use the current one. Its
     * active manifest is tried before its default. For a sub-app, the root's active item wins when
     * the sub-app found nothing or the root item is marked isGlobal; otherwise the sub-app result
     * stands.
     */
    private static CacheItem getCachedItem(String key, CacheItem.CacheItemType type) {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (type == CacheItem.CacheItemType.Color || type == CacheItem.CacheItemType.Image) {
            instance = ApplicationInstance.getInstanceForTheming();
        }

        LocalCache cache = instance.getLocalCache();
        CacheItem result = null;

        if (cache.manifestActive != null) {
            result = getCachedItem(key, type, cache.manifestActive.indexedItems);
        }

        if (result == null && cache.manifestDefault != null) {
            result = getCachedItem(key, type, cache.manifestDefault.indexedItems);
        }

        if (instance.getIsSubApp()) {
            cache = ApplicationInstance.getRootInstance().getLocalCache();
            if (cache.manifestActive != null) {
                CacheItem rootResult = getCachedItem(key, type, cache.manifestActive.indexedItems);
                if (rootResult != null && (result == null || rootResult.isGlobal)) {
                    return rootResult;
                }
            }
        }

        return result;
    }

    /**
     * Asset URLs come back unchanged. Other items map to "<storage>/<key>_<hash>", e.g. key "logo"
     * and hash "ab12" give ".../logo_ab12". A null item gives null.
     */
    public static String getFilePathForCacheItem(CacheItem item) {
        String cachePath = null;
        if (item != null) {
            if (NetworkUtils.isAssetUrl(item.url)) {
                return item.url;
            }
            cachePath = String.format("%s/%s_%s",
                    DownloadManager.getStorageDirectory(LocalCache.class), item.key, item.hash);
        }
        return cachePath;
    }

    public static String getFilePathForImageUrl(URL url) {
        return url.getPath().replaceFirst("^\\/", "");
    }

    /**
     * Builds "<storage>/cache.json_<hash>". When no hash is stored, the formatted name ends in
     * "null", so opening it fails and loadManifest clears the key.
     */
    private static String getFilePathForManifest(String hashKey) {
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        String hashValue = defaultPrefs.getString(hashKey, null);
        return String.format("%s/%s_%s",
                DownloadManager.getStorageDirectory(LocalCache.class), FILENAME_MANIFEST, hashValue);
    }

    private String getPendingHashKey() {
        return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
    }

    /**
     * Default item URLs get "LocalCache/" prepended, e.g. "logo.png" becomes
     * "LocalCache/logo.png", so they resolve inside the bundled asset folder.
     */
    private void initializeCache() {
        manifestDefault = loadDefaultManifest();
        if (manifestDefault != null) {
            for (CacheItem item : manifestDefault.cacheItems) {
                item.url = String.format("%s/%s", DIR, item.url);
            }
            manifestDefault.index();
        }

        manifestActive = loadManifest(getActiveHashKey());
        if (manifestActive != null) manifestActive.index();
    }

    /**
     * Any error yields null, and lookups then fall back only on the active manifest.
     */
    private CacheManifest loadDefaultManifest() {
        CacheManifest result = null;
        try {
            InputStream stream = TheChurchApp.getAppContext().getAssets().open(String.format("%s/%s", DIR, FILE_LOCALCACHE_DEFAULT));
            result = parseManifest(stream);
            stream.close();
        } catch (Exception e) {
            // swallow
        }
        return result;
    }

    /**
     * Any read or parse failure removes the stored hash key, so the same missing or broken file is
     * not tried again on the next start.
     */
    private CacheManifest loadManifest(String hashKey) {
        String manifestFile = getFilePathForManifest(hashKey);
        CacheManifest result = null;
        if (manifestFile != null) {
            try {
                InputStream stream = new FileInputStream(manifestFile);
                result = parseManifest(stream);
                stream.close();
            } catch (Exception ex) {
                SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
                editor.remove(hashKey);
                editor.commit();
            }
        }

        return result;
    }

    /**
     * Returns lower-case hex with two characters per byte, so a 16-byte digest gives 32
     * characters. Returns null when the digest cannot be computed, including null input.
     */
    public static String md5Hash(byte[] dataBytes) {
        byte[] digestBytes;
        try {
            MessageDigest digestProvider = MessageDigest.getInstance("MD5");
            digestProvider.update(dataBytes);
            digestBytes = digestProvider.digest();
        } catch (Exception ex) {
            return null;
        }

        StringBuilder hexBuilder = new StringBuilder();
        for (byte b : digestBytes) {
            hexBuilder.append(String.format(Locale.US, "%02x", b));
        }
        return hexBuilder.toString();
    }

    /**
     * Decodes the bytes with the platform default charset before Gson parsing.
     */
    private CacheManifest parseManifest(InputStream stream) throws IOException {
        byte[] response = new byte[stream.available()];
        stream.read(response, 0, stream.available());
        return parseManifest(new String(response));
    }

    /**
     * Clears only the in-memory pending manifest; the pending hash stays in preferences, so a
     * later call with the same hash reloads it from disk.
     */
    private void pendingManifestFailed(String message) {
        manifestStatusMessage = message;
        manifestStatus = ManifestStatus.FAILED;
        manifestPending = null;
    }

    /**
     * Empty url or hash is ignored. The hash is lower-cased to match md5Hash output before it is
     * compared with the stored active and pending hashes.
     */
    public void initializePendingManifest(String url, String hash) {
        if (!StringUtils.isNotEmpty(url) || !StringUtils.isNotEmpty(hash)) return;

        hash = hash.toLowerCase();
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        String currentActive = defaultPrefs.getString(getActiveHashKey(), null);
        String targetFile = String.format("%s/%s_%s",
                DownloadManager.getStorageDirectory(LocalCache.class), FILENAME_MANIFEST, hash);
        // The manifest is already active, so stored files it does not list are deleted. This
        // happens only with at least one instance, outside preview mode, for a root app and with
        // the active manifest loaded.
        if (hash.equals(currentActive)) {
            // remove stored files that the active manifest does not list
            if (ApplicationInstance.getInstanceCount() > 0 && !ApiConfig.isPreviewMode() && !ApplicationInstance.getCurrentInstance().getIsSubApp() && manifestActive != null) {
                File storageDir = new File(DownloadManager.getStorageDirectory(LocalCache.class));
                List<String> filesToKeep = manifestActive.createFileList();
                // The active manifest file itself is kept; matching compares exact path strings,
                // so createFileList must build them the same way as this method.
                filesToKeep.add(targetFile);

                for (File localFile : storageDir.listFiles()) {
                    if (!filesToKeep.contains(localFile.getPath())) {
                        localFile.delete();
                    }
                }
            }
        } else {
            String currentPending = defaultPrefs.getString(getPendingHashKey(), null);
            // A verified manifest was stored earlier but never activated, so it is reloaded and
            // its missing items are fetched again.
            if (hash.equals(currentPending)) {
                manifestPending = loadManifest(getPendingHashKey());
                downloadPendingManifestItems();
            } else {
                // The hash goes with the download and comes back as the parameter that
                // onDownloadComplete checks against the file's MD5.
                DownloadManager.startDownload(url, hash, this, targetFile);
            }
        }
    }

    @Override
    public boolean shouldBeginDownload(String url, String target, Object parameter) {
        // Every download request is accepted.
        return true;
    }

    @Override
    public void onDownloadComplete(byte[] data, String url, String target, Object parameter) {
        // Manifest downloads are told apart from item downloads by "cache.json" in the target
        // path.
        if (StringUtils.isNotEmpty(target) && target.indexOf(FILENAME_MANIFEST) >= 0) {
            // this is the manifest file.  try to parse it, and if successful, put in pending slot.
            String hash = (String) parameter;
            boolean success = false;
            String error = "";
            try {
                InputStream stream = new FileInputStream(target);
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer, 0, stream.available());
                stream.close();

                // The file is re-read from disk and its MD5 must equal the expected lower-case
                // hash before parsing is tried.
                String downloadedHash = md5Hash(buffer);
                success = hash.equals(downloadedHash);
                error = !success ?
                        String.format("Hash mismatch for %s[url]. Downloaded file hash:%s != Expected hash:%s",
                                "cache_manifest", downloadedHash, hash) : "";
                if (success) {
                    manifestPending = parseManifest(new String(buffer));
                    success &= (manifestPending != null);
                    error = !success ? String.format("Missing data in response for %s[url]",
                            "cache_manifest") : "";
                }

            } catch (Exception e) {
                success = false;
                error = String.format("Failed to parse response for %s[url]: %s", "cache_manifest", e.getMessage());
            }
            // The pending hash is saved before items download, so a later
            // initializePendingManifest with the same hash resumes instead of fetching the
            // manifest again.
            if (success) {
                // store the pending hash, and begin downloads.
                SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
                editor.putString(getPendingHashKey(), hash);
                editor.commit();
                downloadPendingManifestItems();
            } else {
                pendingManifestFailed(error);
            }
        } else if (pendingDownloads > 0) {
            // this is a pending item.  this is dealt with when all pending downloads are complete.
            --pendingDownloads;
            // Once the last item finishes, the whole pending manifest is validated; the delegate
            // collects only failure messages, which are joined with commas into the error.
            if (pendingDownloads == 0 && manifestPending != null) {
                final List<String> errors = new ArrayList<>();
                boolean success = manifestPending.validate(new CacheItem.ValidateDelegate() {
                    @Override
                    public void onValidateComplete(boolean success, String message) {
                        if (success) return;
                        errors.add(message);
                    }
                });
                if (success) {
                    activatePendingManifest();
                } else {
                    String message = errors.size() > 0 ?
                            String.format("%s:%s", "Failed to validate pending manifest", TextUtils.join(",", errors)) :
                            "Failed to validate pending manifest";
                    pendingManifestFailed(message);
                }
            }
        }
    }

    @Override
    public void onDownloadCancelled(String url, String target, Object parameter) {

    }

    /**
     * Any failure, of the manifest or of an item, drops the pending manifest. Later item
     * completions still count down, but activation needs manifestPending to be non-null.
     */
    @Override
    public void onDownloadFailed(String url, String target, Object parameter) {
        pendingManifestFailed(String.format("Failed to download: %s", url));
    }

    @Override
    public void onProgressChanged(String url, Object parameter, long progress, long maxProgress, long remainingMsec) {

    }

    private SetupDelegate setupDelegate = null;

    public void setDelegate(SetupDelegate delegate) {
        setupDelegate = delegate;
    }

    private CacheManifest parseManifest(String manifestData) {
        CacheManifest result = null;
        if (manifestData != null) {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            result = gson.fromJson(manifestData, CacheManifest.class);
        }
        return result;
    }

    /**
     * A key whose stored item has a different type counts as a miss, so getCachedItem goes on to
     * the next manifest.
     */
    private static CacheItem getCachedItem(String key, CacheItem.CacheItemType type, HashMap<String, CacheItem> items) {
        if (items != null && items.containsKey(key)) {
            CacheItem item = items.get(key);
            if (item.itemType == type) return item;
        }
        return null;
    }
}
