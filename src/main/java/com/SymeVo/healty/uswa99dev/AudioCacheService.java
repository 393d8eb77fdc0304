/*
 * Runs an Android service that keeps a map of audio download items for the active cache file. It
 * starts helper services that download files, save and load cache files, and record finished
 * downloads into cache files other than the active one, and it reacts to their local broadcasts
 * through four inner receivers. Requests arrive as start intents handled in onStartCommand or as
 * direct calls through the binder from onBind. Each status change on the active map is broadcast
 * locally and marks the cache dirty, so a later save writes it. A download counter keeps the
 * service in the foreground until the last download ends, then it saves if dirty and leaves the
 * foreground.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
    implements StatusListenerService {

  /**
   * Shared by every instance and reachable through getCache and putCache, so helper services that
   * get only a file name can find the map object registered under it. It is created on the first
   * putCache and is null before that. ConcurrentHashMap allows access from several threads without
   * extra locking, but it rejects null values.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
  /**
   * Raised once for each download that download() actually starts. It is lowered by every end
   * event for a key that is pending or belongs to the active cache file, and clamped at zero.
   * Reaching zero is the signal to save if dirty and to leave the foreground.
   */
  private int activeDownloads;
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * The wall-clock time at which the save now in flight was started. A SAVED confirmation copies
   * it into lastSaveTime.
   */
  private long saveStartTime;
  /**
   * Given to every map that becomes active here, so deletions the map carries out itself are
   * reported as a DELETED broadcast or as an error broadcast with a message. The key goes out as
   * the FILE extra.
   */
  private AudioCacheMap.DeleteCallback deleteCallback
      = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteFinished(final String key,
            final String path, boolean ok) {
          if(ok) {
            broadcastDeleted(key, path);
          } else {
            broadcastErrorMessage(key,
                getString(R.string.unable_to_delete_file, path));
          }
        }
      };
  AudioCacheMap audioCache = new AudioCacheMap(deleteCallback);
  /**
   * An empty name means no cache file has been chosen yet. switchCache treats that case by
   * adopting the new file and merging the items gathered so far.
   */
  private String currentFileName = "";
  /**
   * When a save finishes, is cancelled or fails, a non-empty name here is loaded and then cleared.
   * startLoader also clears it once it loads that name.
   */
  private String pendingFileName = "";
  /**
   * Names of the cache files whose save or load is in flight, with empty meaning none. A second
   * request for the same name is skipped, and result broadcasts for any other name are ignored.
   */
  private String savingFile;
  private String loadingFile;
  /**
   * An optional second recipient of status changes, called after the local broadcast. Null is
   * allowed.
   */
  private StatusListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Keys of downloads that this service started or that the downloader reported as downloading. It
   * is created lazily and set back to null whenever it becomes empty, so every reader checks for
   * null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Installed on each map that becomes active. Every change stamps lastChangeTime, which makes
   * hasUnsavedChanges true, and broadcasts STATUS_CHANGE with the status name and the key.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(final String key,
        final CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(
          "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.SymeVo.healty.uswa99dev.extra.STATUS",
          status.name());
      intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILE", key);
      broadcastManager.sendBroadcast(intent);
      if(listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkUtil.init(this);
    notificationManager
        = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer has already made a map. This replaces it only when it was cleared or
    // is the EMPTY placeholder, so the status listener is never attached to the shared
    // placeholder.
    if(audioCache == null || audioCache == AudioCacheMap.EMPTY) {
      audioCache = new AudioCacheMap(deleteCallback);
    }
    audioCache.statusListener = statusListener;
    // Each receiver is registered at most once per instance, and onDestroy unregisters it and sets
    // it back to null. All four filters also carry the default category that the service's own
    // broadcasts use.
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.PROGRESS");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.CANCELLED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.SAVED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save or load is in flight at start, so the guards in startSaver and startLoader begin
        // open.
        savingFile = "";
      }
    }
    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.LOADED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction(
          "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent,
      final int flags, final int startId) {
    String action = intent.getAction();
    if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.START")) {

    } else if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra(
          "com.SymeVo.healty.uswa99dev.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current cache file. If both are empty,
      // startSaver receives an empty or null name and does nothing.
      if((fileName == null || fileName.length() == 0)
          && (currentFileName != null && currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      // With ONLY_IF_CHANGED false or absent the save always runs. With it true the save runs only
      // when hasUnsavedChanges is true.
      if(!intent.getBooleanExtra(
          "com.SymeVo.healty.uswa99dev.extra.ONLY_IF_CHANGED",
          false) || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra(
          "com.SymeVo.healty.uswa99dev.extra.FILENAME");
      if((fileName == null || fileName.length() == 0)
          && (currentFileName != null && currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      startLoader(fileName);
    } else if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.SET_ITEM")) {

    } else if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.DOWNLOAD")) {
      // The source URI, FROM_URI, doubles as the cache key for the item.
      String key = intent.getStringExtra(
          "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra(
          "com.SymeVo.healty.uswa99dev.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra(
          "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(
          "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY_INTENT");
      download(key, overwrite, autoplay, autoplayIntent);
    } else if(action.equals(
        "com.SymeVo.healty.uswa99dev.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra(
          "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
      deleteFromCache(key);
    }
    return START_NOT_STICKY;
  }

  /**
   * Called at the end of the last download and on destroy, and it always targets the current cache
   * file.
   */
  private void saveIfChanged() {
    if(hasUnsavedChanges()) {
      startSaver(currentFileName, audioCache);
    }
  }

  private void saveCache(final String cacheFileName) {
    startSaver(cacheFileName, audioCache);
  }

  /**
   * Needs a non-empty name and a map. A save of the same file that is still in flight blocks a new
   * one. The map is registered under the name before the saver starts, because the intent carries
   * only the file name. On Android 8 and later a service started with startForegroundService has
   * to enter the foreground shortly after it starts.
   */
  private void startSaver(final String cacheFileName,
      final AudioCacheMap cacheMap) {
    if(cacheFileName != null && cacheFileName.length() > 0
        && cacheMap != null) {
      if(!cacheFileName.equals(savingFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(cacheFileName, cacheMap);
        intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILENAME",
            cacheFileName);
        savingFile = cacheFileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Skipped for an empty name or for the file already loading. A different name replaces
   * loadingFile, so a result for the earlier name no longer matches it.
   */
  final void startLoader(final String cacheFileName) {
    if(cacheFileName != null && cacheFileName.length() > 0) {
      if(!cacheFileName.equals(loadingFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILENAME",
            cacheFileName);
        loadingFile = cacheFileName;
        startService(intent);
        if(cacheFileName.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name and before the first putCache.
   */
  public static AudioCacheMap getCache(final String cacheFileName) {
    if(cacheFileName != null && cacheFileName.length() > 0
        && cacheMaps != null) {
      return cacheMaps.get(cacheFileName);
    }
    return null;
  }

  /**
   * A null map removes the entry, because the concurrent map cannot hold null. A null or empty
   * name is ignored.
   */
  public static void putCache(final String cacheFileName,
      final AudioCacheMap cacheMap) {
    if(cacheFileName != null && cacheFileName.length() > 0) {
      if(cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if(cacheMaps != null) {
        if(cacheMap != null) {
          cacheMaps.put(cacheFileName, cacheMap);
        } else {
          cacheMaps.remove(cacheFileName);
        }
      }
    }
  }

  /**
   * cacheFileName must not be null. The notfound_ flag, written by markNotFound, skips files that
   * are already known to be missing or already merged. The current file is never merged into
   * itself. The loader is started with MERGE_AND_DELETE, so its LOADED result goes to mergeCache
   * instead of replacing the active cache.
   */
  public final void loadAndMerge(final String cacheFileName) {
    if(cacheFileName.length() > 0) {
      boolean notFound = false;
      SharedPreferences preferences
          = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(preferences != null) {
        notFound = preferences.getBoolean("notfound_"
            + cacheFileName, false);
      }
      if(!notFound) {
        if(!cacheFileName.equals(currentFileName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILENAME",
              cacheFileName);
          intent.putExtra(
              "com.SymeVo.healty.uswa99dev.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * When the name has no registered map, a fresh map is made active, registered and loaded. The
   * loader's later LOADED for the current name then calls back here and finds that registered map.
   * When a map is registered, it gets this service's callbacks, optionally has merge called with
   * the old active map, and becomes active. Either way the name becomes current.
   */
  private void setCurrentCache(final String cacheFileName,
      final boolean merge) {
    AudioCacheMap cacheMap = getCache(cacheFileName);
    if(cacheMap == null) {
      audioCache = new AudioCacheMap(deleteCallback);
      audioCache.statusListener = statusListener;
      putCache(cacheFileName, audioCache);
      startLoader(cacheFileName);
    } else {
      cacheMap.deleteCallback = deleteCallback;
      cacheMap.statusListener = statusListener;
      if(merge && audioCache != null && cacheMap != audioCache) {
        cacheMap.merge(audioCache);
      }
      audioCache = cacheMap;
    }
    currentFileName = cacheFileName;
  }

  /**
   * cacheFileName must not be null. The same name does nothing. With no current name, the new file
   * is adopted with merging, so items tracked before any file was chosen are kept. Otherwise the
   * old map is registered and saved under its own name before switching without a merge. With no
   * active map, the switch happens without saving.
   */
  public final void switchCache(final String cacheFileName) {
    if(cacheFileName.length() > 0) {
      if(audioCache != null) {
        if(cacheFileName.equals(currentFileName)) {
          return;
        }
        if(currentFileName == null || currentFileName.length() <= 0) {
          setCurrentCache(cacheFileName, true);
          return;
        } else {
          putCache(currentFileName, audioCache);
          saveCache(currentFileName);
        }
      }
      setCurrentCache(cacheFileName, false);
    }
  }

  private boolean hasUnsavedChanges() {
    // Both are wall-clock times starting at 0. lastChangeTime moves on every status change and on
    // each load. lastSaveTime moves only when the saver confirms SAVED, to the time that save
    // started, so changes made during it and a cancelled or failed save leave the cache dirty.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * The set is created on first use because the release steps drop it to null when it empties.
   */
  private void addPending(final String key) {
    if(pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPending(final String key) {
    return pendingDownloads != null && key != null
        && pendingDownloads.contains(key);
  }

  /**
   * Starts without overwrite or autoplay and gives the same return value as download.
   */
  public final boolean startDownload(final String key) {
    return download(key, false, false, null);
  }

  /**
   * A single builder is reused for every download notification. Progress updates therefore change
   * the same object, and download resets its content text before each new start. It is ongoing,
   * alerts only once, shows no time, and uses the channel created in onCreate.
   */
  private android.support.v4.app.NotificationCompat.Builder
    getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder
          = new android.support.v4.app.NotificationCompat.Builder(
              getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true without any new work when the key is already pending. It also returns true after
   * announcing a cached file that exists on disk with status READY, and true after starting a
   * download. It returns false when there is no active map, the key is empty, or no network is
   * available. A key flagged as cached whose file is missing falls through and is downloaded
   * again.
   */
  public final boolean download(final String key,
      final boolean overwrite, final boolean autoplay,
      final PendingIntent autoplayIntent) {
    if(isPending(key)) {
      return true;
    }
    // The content text is emptied so a new download does not show the previous file name before
    // its first progress update.
    Notification notification
        = getNotificationBuilder().setContentText("").build();
    if(audioCache != null) {
      if(key != null && key.length() > 0) {
        if(!overwrite && audioCache.isCached(key)) {
          String path = audioCache.getPath(key);
          File file = new File(path);
          if(file.exists()) {
            audioCache.setStatus(key, CacheItem.Status.READY);
            Intent intent = new Intent();
            intent.setAction(
                "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI",
                key);
            intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TO_PATH",
                path);
            broadcastManager.sendBroadcast(intent);
            return true;
          }
        }
        if(NetworkUtil.isAvailable()) {
          audioCache.setStatus(key, CacheItem.Status.QUEUED);
          // The directory is created before a path is generated in it, so the downloader has
          // somewhere to write.
          File dirReady = new File(audioCache.getDirectory());
          dirReady.mkdirs();
          String path = audioCache.createPath(key);
          audioCache.setPath(key, path);
          Intent intent
              = new Intent(this, FileDownloader.class);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI",
              key);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TO_PATH",
              audioCache.getPath(key));
          intent.putExtra(
              "com.SymeVo.healty.uswa99dev.extra.ACCEPT_HEADER",
              "audio/*");
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.AUTOPLAY",
              autoplay);
          // Records which cache file the download belongs to. The receiver compares it with
          // currentFileName when the result arrives, so a switch made in between sends the result
          // to the updater instead.
          intent.putExtra(
              "com.SymeVo.healty.uswa99dev.extra.AUDIO_CACHE_FILENAME",
              currentFileName);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TIMESTAMP",
              System.currentTimeMillis());
          if(autoplayIntent != null) {
            intent.putExtra(
                "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY_INTENT",
                autoplayIntent);
          }
          // The downloader always receives OVERWRITE false. The overwrite argument only decides
          // whether the cached check above is skipped.
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.OVERWRITE",
              false);
          ArrayList<String> unacceptable = new ArrayList<>();
          unacceptable.add("text/html");
          intent.putStringArrayListExtra(
              "com.SymeVo.healty.uswa99dev.extra.UNACCEPTABLE_MIME_TYPES",
              unacceptable);
          // The counter is raised and the foreground entered before the downloader starts. The key
          // becomes pending last, so a repeated request returns early from now on.
          activeDownloads++;
          startForeground(R.id.audio_download_notification, notification);
          startService(intent);
          addPending(key);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only a QUEUED or DOWNLOADING item sends a cancel to the downloader. Its CANCELLED broadcast
   * later releases the counter and the pending key.
   */
  public final void cancelDownload(final String key) {
    if(audioCache != null) {
      if(key != null && key.length() > 0) {
        CacheItem.Status status = audioCache.getStatus(key);
        if(status == CacheItem.Status.QUEUED
            || status == CacheItem.Status.DOWNLOADING) {
          Intent intent = new Intent(
              "com.SymeVo.healty.uswa99dev.FileDownloader.action.CANCEL",
              null, getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI",
              key);
          intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TIMESTAMP",
              System.currentTimeMillis());
          intent.putExtra(
              "com.SymeVo.healty.uswa99dev.extra.AUDIO_CACHE_FILENAME",
              currentFileName);
          startService(intent);
        }
      }
    }
  }

  /**
   * Returns true whenever the key is flagged as cached. That holds when the path is empty and
   * nothing happens, and when the delete still runs in the background. An existing file is deleted
   * asynchronously, and success clears the flag, sets READY and broadcasts DELETED. A file that is
   * already gone has its flag cleared at once without a broadcast.
   */
  public final boolean deleteFromCache(final String key) {
    if(audioCache != null) {
      if(key != null && key.length() > 0) {
        if(audioCache.isCached(key)) {
          final String path = audioCache.getPath(key);
          if(path != null && path.length() > 0) {
            File file = new File(path);
            if(file.exists()) {
              new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onFinished(boolean ok) {
                  if(ok) {
                    audioCache.setCached(key, false);
                    audioCache.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                  } else {
                    broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else {
              audioCache.setCached(key, false);
              audioCache.setStatus(key, CacheItem.Status.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  public final CacheItem getItem(final String key) {
    if(audioCache != null) {
      return audioCache.getItem(key);
    }
    // Callers get CacheItem.empty() rather than null when there is no active map.
    return CacheItem.empty();
  }

  /**
   * The full path of a cached file's name.
   */
  public final String getCachedFilePath(final String fileName) {
    // Resolves against the static cache directory, independent of which map is active.
    return new File(AudioCacheMap.getDirectory(), fileName).getPath();
  }

  public final boolean isTracked(final String key) {
    if(audioCache != null) {
      return audioCache.hasItem(key);
    }
    return false;
  }

  public final boolean isInCache(final String key) {
    if(audioCache != null) {
      return audioCache.isCached(key);
    }
    return false;
  }

  public final void setFlagged(final String key, final boolean flagged) {
    if(audioCache != null) {
      // The flag set here is the same cached flag that download and deleteFromCache check.
      audioCache.setCached(key, flagged);
    }
  }

  public final void setProgress(final String key, final int progress) {
    if(audioCache != null) {
      audioCache.setProgress(key, progress);
    }
  }

  public final void setStatus(final String key,
      final CacheItem.Status status) {
    if(audioCache != null) {
      audioCache.setStatus(key, status);
    }
  }

  public final String getPath(final String key) {
    if(audioCache != null) {
      return audioCache.getPath(key);
    }
    return "";
  }

  @Override
  public void onDestroy() {
    if(downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if(loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if(updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if(audioCache != null) {
      audioCache.statusListener = null;
      audioCache.deleteCallback = null;
    }
    audioCache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a new LocalBinder wrapping this instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", key);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String cacheFileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILENAME",
        cacheFileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String cacheFileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILENAME",
        cacheFileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FROM_URI", key);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty FILE extra and no message, for failures that have no key or text
   * attached.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The first argument goes out as the FILE extra. The delete paths pass the download key here.
   */
  final void broadcastErrorMessage(String cacheFileName, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(
        "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.ERROR_MESSAGE",
        errorMessage);
    intent.putExtra("com.SymeVo.healty.uswa99dev.extra.FILE",
        cacheFileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Persists a notfound_ flag per file name that loadAndMerge reads. apply writes the change in
   * the background.
   */
  private static void markNotFound(final Context context,
      final String fileName) {
    if(fileName != null && fileName.length() > 0) {
      SharedPreferences preferences
          = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Only files other than the current one are merged. merge is called on the map the loader
   * registered under that name, with the active map as its argument. That map then becomes active
   * and is registered under the current name. The old file is deleted from app storage, flagged
   * not found so loadAndMerge skips it, and removed from the registry. For example, merging old
   * into main leaves one map under main, deletes old and sets notfound_old. Returns false when no
   * map was registered.
   */
  private boolean mergeCache(final String cacheFileName) {
    if(cacheFileName != null && cacheFileName.length() > 0) {
      if(!cacheFileName.equals(currentFileName)) {
        AudioCacheMap cacheMap = getCache(cacheFileName);
        if(cacheMap != null) {
          cacheMap.deleteCallback = deleteCallback;
          cacheMap.statusListener = statusListener;
          if(cacheMap != audioCache && audioCache != null) {
            cacheMap.merge(audioCache);
          }
          audioCache = cacheMap;
          putCache(currentFileName, audioCache);
          File file = getFileStreamPath(cacheFileName);
          final String path = file.getAbsolutePath();
          if(file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public final void onFinished(boolean ok) {

              }
            }).execute(path);
          }
          markNotFound(this, cacheFileName);
          if(cacheMaps != null) {
            cacheMaps.remove(cacheFileName);
          }
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    return true;
  }

  /**
   * Handles results from the updater, which records downloads into cache files other than the
   * active one. SAVED fires the autoplay intent when asked, releases the key if pending and
   * broadcasts DOWNLOADED either way. CANCELLED and ERROR only release a pending key.
   */
  public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if("com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.SAVED"
          .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.KEY");
        if(key != null && key.length() > 0) {
          String path = intent.getStringExtra(
              "com.SymeVo.healty.uswa99dev.extra.PATH");
          if(intent.getBooleanExtra(
              "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignore) {
              }
            }
          }
          // The release sequence shared by the receivers removes the key, drops the set once
          // empty, and lowers the counter. At zero it clamps, saves if dirty, and leaves the
          // foreground, and stopForeground(true) also removes the notification.
          if(isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.CANCELLED"
              .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.broadcast.ERROR"
              .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.KEY");
        if(key != null && key.length() > 0) {
          if(isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles the downloader's broadcasts. Each download carries the cache file it was started for.
   * An event updates the active map when that file is current or when the active map already
   * tracks the key.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      final String fileName = intent.getStringExtra(
          "com.SymeVo.healty.uswa99dev.extra.AUDIO_CACHE_FILENAME");
      boolean current = fileName != null
          && fileName.equals(currentFileName);
      if("com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.DOWNLOADING"
          .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
        if(key != null && key.length() > 0) {
          if(current || audioCache.hasItem(key)) {
            String path = intent.getStringExtra(
                "com.SymeVo.healty.uswa99dev.extra.TO_PATH");
            audioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
            // Marking the key pending lets the end events below release it. The counter is not
            // raised here, and the clamp at zero in the release steps keeps it from going
            // negative.
            addPending(key);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(
                "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra(
                "com.SymeVo.healty.uswa99dev.extra.FROM_URI", key);
            downloadingIntent.putExtra(
                "com.SymeVo.healty.uswa99dev.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if("com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.DOWNLOADED"
          .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
        if(key != null && key.length() > 0) {
          if(current || audioCache.hasItem(key)) {
            String path = intent.getStringExtra(
                "com.SymeVo.healty.uswa99dev.extra.TO_PATH");
            audioCache.setCached(key, true);
            audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A download for another cache file autoplays and is broadcast once the updater below
            // has recorded it.
            if(current && intent.getBooleanExtra(
                "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(
                  "com.SymeVo.healty.uswa99dev.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
              }
            }
            // Computed before the key is removed, because the removal would make isPending false.
            boolean hasActiveDownload
                = current || isPending(key);
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if(current) {
              broadcastDownloaded(key, path);
            }
            if(hasActiveDownload) {
              activeDownloads--;
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if(!current) {
            // downloaded for another cache file: let the updater record it there
            final String path = intent.getStringExtra(
                "com.SymeVo.healty.uswa99dev.extra.TO_PATH");
            // The file name, key and path must all be non-empty. All the downloader extras are
            // copied first and KEY, PATH and the cache file name are set after, so AUTOPLAY and
            // AUTOPLAY_INTENT travel to the updater too.
            if(fileName != null && !fileName.isEmpty()) {
              if(key != null && !key.isEmpty()) {
                if(path != null && !path.isEmpty()) {
                  Intent updaterIntent = new Intent(
                      "com.SymeVo.healty.uswa99dev.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null, getApplicationContext(), AudioCacheUpdater.class);
                  if(intent != null) {
                    updaterIntent.putExtras(intent.getExtras());
                  }
                  updaterIntent.putExtra(
                      "com.SymeVo.healty.uswa99dev.extra.AUDIO_CACHE_FILENAME",
                      fileName);
                  updaterIntent.putExtra(
                      "com.SymeVo.healty.uswa99dev.extra.KEY",
                      key);
                  updaterIntent.putExtra(
                      "com.SymeVo.healty.uswa99dev.extra.PATH",
                      path);
                  ContextCompat.startForegroundService(
                      AudioCacheService.this, updaterIntent);
                }
              }
            }
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.PROGRESS"
              .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
        if(key != null && key.length() > 0) {
          if(current || audioCache.hasItem(key)) {
            long progress = intent.getLongExtra(
                "com.SymeVo.healty.uswa99dev.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra(
                "com.SymeVo.healty.uswa99dev.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra(
                "com.SymeVo.healty.uswa99dev.extra.TO_PATH");
            // Shows only the last path segment. For example, /data/audio/song.mp3 becomes
            // song.mp3, a backslash is tried when there is no slash, and a path without either is
            // shown whole.
            String filename = "";
            if(path != null) {
              int i = path.lastIndexOf('/');
              if(i < 0) {
                i = path.lastIndexOf('\\');
              }
              filename = i >= 0 ? path.substring(i + 1) : path;
            }
            Notification notification = getNotificationBuilder()
                .setContentText(filename)
                .setProgress((int) total, (int) progress, false)
                .build();
            // Uses the same notification id that startForeground used, so the foreground
            // notification itself shows the progress.
            notificationManager.notify(
                R.id.audio_download_notification, notification);
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.CANCELLED"
              .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
        if(key != null && key.length() > 0) {
          if(current || audioCache.hasItem(key)) {
            audioCache.setStatus(key, CacheItem.Status.CANCELLED);
          }
          // A download started for another cache is released even when this map does not track
          // the key.
          boolean hasActiveDownload
              = current || isPending(key);
          if(hasActiveDownload) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.FileDownloader.broadcast.ERROR"
              .equals(action)) {
        String key = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FROM_URI");
        if(key != null && key.length() > 0) {
          if(current || audioCache.hasItem(key)) {
            audioCache.setStatus(key, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra(
                "com.SymeVo.healty.uswa99dev.extra.ERROR_MESSAGE");
            if(errorMessage != null && errorMessage.length() > 0) {
              // A non-empty message from the downloader is forwarded with the key as FILE.
              // Otherwise the plain error without a message is sent.
              Intent errorIntent = new Intent();
              errorIntent.setAction(
                  "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra(
                  "com.SymeVo.healty.uswa99dev.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra(
                  "com.SymeVo.healty.uswa99dev.extra.FILE", key);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
          }
          // A download started for another cache is released even when this map does not track
          // the key.
          boolean hasActiveDownload
              = current || isPending(key);
          if(hasActiveDownload) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Only a result for the file named in savingFile counts, so results of older saves are ignored.
   * All three outcomes clear savingFile and then start the pending load, so a load queued behind a
   * save runs whatever the save's outcome.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if("com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.SAVED"
          .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          // For example, if a save started at 1000 and a change came at 1500, a SAVED arriving at
          // 2000 sets lastSaveTime to 1000, which stays below 1500.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(
              "com.SymeVo.healty.uswa99dev.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(
              "com.SymeVo.healty.uswa99dev.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(savedIntent);
          savingFile = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.CANCELLED"
              .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          broadcastCancelled(fileName);
          savingFile = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheSaver.broadcast.ERROR"
              .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A result flagged MERGE_AND_DELETE comes from loadAndMerge and goes to
   * mergeCache. Other results apply only to the current file or clear loadingFile.
   */
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context,
        final Intent intent) {
      String action = intent.getAction();
      if("com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.LOADED"
          .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(fileName != null
            && fileName.length() > 0) {
          if(intent.getBooleanExtra(
              "com.SymeVo.healty.uswa99dev.extra.MERGE_AND_DELETE",
              false)) {
            if(mergeCache(fileName)) {
              // A successful merge counts as a change, so the combined cache is saved later. An
              // unsuccessful merge sends nothing.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              return;
            }
          } else {
            if(fileName.equals(currentFileName)) {
              // Picks up the map the loader registered under this name. Because it is the current
              // file, the result is applied even when loadingFile was replaced.
              setCurrentCache(fileName, true);
              if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFile = "";
            } else if(fileName.equals(loadingFile)) {
              loadingFile = "";
            }
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.CANCELLED"
              .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(fileName != null && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
              .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        if(intent.getBooleanExtra(
            "com.SymeVo.healty.uswa99dev.extra.MERGE_AND_DELETE",
            false)) {
          // A file missing during a merge is flagged so loadAndMerge does not try it again, and no
          // error is broadcast.
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if(fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if(
          "com.SymeVo.healty.uswa99dev.AudioCacheLoader.broadcast.ERROR"
              .equals(action)) {
        String fileName = intent.getStringExtra(
            "com.SymeVo.healty.uswa99dev.extra.FILENAME");
        // Loader errors during a merge are ignored. Other errors count only for the file in
        // loadingFile.
        if(!intent.getBooleanExtra(
            "com.SymeVo.healty.uswa99dev.extra.MERGE_AND_DELETE",
            false)) {
          if(fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }
}
