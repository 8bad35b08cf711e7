// Stand-in for Play asset delivery's AssetPackManager. It does the store's work from a local
// folder: a pack is the folder <source>/<name>, where <source> is the system property
// "assetpacks.source" (default <filesDir>/assetpack-source); fetch copies it, off the caller's
// thread, to <filesDir>/assetpacks/<name>/assets and reports each state change to the listeners.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetPackManager {
  /** The system property naming the folder that holds one folder per pack. */
  public static final String SOURCE_PROPERTY = "assetpacks.source";

  // Play's published status and error numbers.
  private static final int PENDING = 1;
  private static final int DOWNLOADING = 2;
  private static final int TRANSFERRING = 3;
  private static final int COMPLETED = 4;
  private static final int FAILED = 5;
  private static final int CANCELED = 6;
  private static final int NOT_INSTALLED = 8;
  private static final int NO_ERROR = 0;
  private static final int PACK_UNAVAILABLE = -2;
  private static final int INTERNAL_ERROR = -100;

  private static final int cellularDataConfirmationResult = Activity.RESULT_CANCELED;

  private final Context context;
  private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "assetpack-fetch");
    thread.setDaemon(true);
    return thread;
  });
  // The latest state of each pack being fetched, and the ones asked to stop. Guarded by this.
  private final Map<String, AssetPackState> fetching = new HashMap<>();
  private final Set<String> canceled = new HashSet<>();

  AssetPackManager(Context context) {
    this.context = context;
  }

  public void registerListener(AssetPackStateUpdateListener listener) {
    listeners.add(listener);
  }

  public void unregisterListener(AssetPackStateUpdateListener listener) {
    listeners.remove(listener);
  }

  public Task<AssetPackStates> fetch(List<String> packNames) {
    AssetPackStates states;
    List<String> toCopy = new ArrayList<>();
    synchronized (this) {
      try {
        states = states(packNames);
      } catch (AssetPackException e) {
        return Tasks.forException(e);
      }
      for (AssetPackState state : states.packStates().values()) {
        String name = state.name();
        if (state.status() == NOT_INSTALLED) {
          AssetPackState pending =
              new AssetPackState(name, PENDING, NO_ERROR, 0, state.totalBytesToDownload(), 0);
          fetching.put(name, pending);
          executor.execute(() -> notifyListeners(pending));
          toCopy.add(name);
        } else if (state.status() == COMPLETED) {
          executor.execute(() -> notifyListeners(state));
        }
      }
      for (String name : toCopy) {
        executor.execute(() -> copy(name));
      }
    }
    return Tasks.forResult(states);
  }

  public synchronized AssetPackStates cancel(List<String> packNames) {
    Map<String, AssetPackState> map = new LinkedHashMap<>();
    long total = 0;
    for (String name : packNames) {
      AssetPackState state = fetching.get(name);
      if (state != null) {
        canceled.add(name);
        map.put(name, state);
        total += state.totalBytesToDownload();
      }
    }
    return new AssetPackStates(total, map);
  }

  public Task<AssetPackStates> getPackStates(List<String> packNames) {
    try {
      return Tasks.forResult(states(packNames));
    } catch (AssetPackException e) {
      return Tasks.forException(e);
    }
  }

  public AssetPackLocation getPackLocation(String packName) {
    File dir = packDir(packName);
    return dir.isDirectory() ? new AssetPackLocation(new File(dir, "assets").getAbsolutePath()) : null;
  }

  public Task<Void> removePack(String packName) {
    deleteTree(packDir(packName));
    return Tasks.forResult(null);
  }

  /**
   * Play shows the user a dialog asking to allow downloading over mobile data and resolves with
   * RESULT_OK or RESULT_CANCELED. This stub ignores the activity, shows nothing and always
   * resolves with RESULT_CANCELED.
   */
  public Task<Integer> showCellularDataConfirmation(Activity activity) {
    return Tasks.forResult(cellularDataConfirmationResult);
  }

  private File sourceDir() {
    return new File(System.getProperty(SOURCE_PROPERTY,
        new File(context.getFilesDir(), "assetpack-source").getPath()));
  }

  private File packDir(String name) {
    return new File(new File(context.getFilesDir(), "assetpacks"), name);
  }

  /** Fetching, installed (COMPLETED) or in the source (NOT_INSTALLED); otherwise PACK_UNAVAILABLE. */
  private synchronized AssetPackStates states(List<String> packNames) throws AssetPackException {
    Map<String, AssetPackState> map = new LinkedHashMap<>();
    long total = 0;
    for (String name : packNames) {
      AssetPackState state = fetching.get(name);
      if (state == null) {
        File installed = packDir(name);
        File source = new File(sourceDir(), name);
        if (installed.isDirectory()) {
          long size = sizeOf(installed);
          state = new AssetPackState(name, COMPLETED, NO_ERROR, size, size, 100);
        } else if (source.isDirectory()) {
          state = new AssetPackState(name, NOT_INSTALLED, NO_ERROR, 0, sizeOf(source), 0);
        } else {
          throw new AssetPackException(PACK_UNAVAILABLE, "Asset pack unavailable: " + name);
        }
      }
      map.put(name, state);
      total += state.totalBytesToDownload();
    }
    return new AssetPackStates(total, map);
  }

  /** Runs on the executor: copies into a staging folder, then moves it into place. */
  private void copy(String name) {
    File source = new File(sourceDir(), name);
    File staging = new File(new File(context.getFilesDir(), "assetpack-staging"), name);
    long total = sizeOf(source);
    long[] done = {0};
    try {
      deleteTree(staging);
      boolean copied = !isCanceled(name);
      if (copied) {
        update(name, DOWNLOADING, NO_ERROR, 0, total, 0);
        copied = copyTree(name, source, new File(staging, "assets"), done, total);
      }
      if (!copied) {
        deleteTree(staging);
        update(name, CANCELED, NO_ERROR, done[0], total, 0);
        return;
      }
      update(name, TRANSFERRING, NO_ERROR, total, total, 0);
      File target = packDir(name);
      deleteTree(target);
      target.getParentFile().mkdirs();
      if (!staging.renameTo(target)) {
        throw new IOException("Cannot move " + staging + " to " + target);
      }
      update(name, COMPLETED, NO_ERROR, total, total, 100);
    } catch (IOException e) {
      deleteTree(staging);
      update(name, FAILED, INTERNAL_ERROR, done[0], total, 0);
    }
  }

  /** Copies from into to, reporting DOWNLOADING after each file; false once the pack is canceled. */
  private boolean copyTree(String name, File from, File to, long[] done, long total)
      throws IOException {
    File[] children = from.listFiles();
    if (children != null) {
      to.mkdirs();
      for (File child : children) {
        if (!copyTree(name, child, new File(to, child.getName()), done, total)) {
          return false;
        }
      }
      return true;
    }
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      byte[] buffer = new byte[64 * 1024];
      int n;
      while ((n = in.read(buffer)) > 0) {
        if (isCanceled(name)) {
          return false;
        }
        out.write(buffer, 0, n);
        done[0] += n;
      }
    }
    update(name, DOWNLOADING, NO_ERROR, done[0], total, 0);
    return true;
  }

  private synchronized boolean isCanceled(String name) {
    return canceled.contains(name);
  }

  /** Records the state (a final one ends the fetch), then tells the listeners outside the lock. */
  private void update(String name, int status, int errorCode, long done, long total, int progress) {
    AssetPackState state = new AssetPackState(name, status, errorCode, done, total, progress);
    synchronized (this) {
      if (status == COMPLETED || status == FAILED || status == CANCELED) {
        fetching.remove(name);
        canceled.remove(name);
      } else {
        fetching.put(name, state);
      }
    }
    notifyListeners(state);
  }

  private void notifyListeners(AssetPackState state) {
    for (AssetPackStateUpdateListener listener : listeners) {
      listener.onStateUpdate(state);
    }
  }

  private static long sizeOf(File file) {
    File[] children = file.listFiles();
    if (children == null) {
      return file.length();
    }
    long size = 0;
    for (File child : children) {
      size += sizeOf(child);
    }
    return size;
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
