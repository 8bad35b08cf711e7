/*
 * Adapts the Play asset pack manager to Unity's IAssetPackManagerWrapper as a single shared
 * instance. Each result is delivered by posting a Runnable to the Looper of the thread that made
 * the request. fetchPacks first queries each pack's state and reports packs that are already final
 * or have an error right away. Every other pack is fetched through fetchPack, which registers one
 * shared StateUpdateListener and records the pack as pending. handleState removes a pack once it
 * reaches status 4, 5 or 0, and drops the shared listener when no pack is left. pendingListener
 * and pendingPacks are used by both the fetch calls and the update callbacks, which all lock on
 * instance.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements IAssetPackManagerWrapper {
  /**
   * Set once by getInstance, and also used as the lock object for the pending-fetch state.
   */
  private static AssetPackManagerWrapper instance;
  private AssetPackManager packManager;
  /**
   * The one listener that serves every pack started by fetchPack. It is null when no fetch is
   * pending.
   */
  private StateUpdateListener pendingListener;
  /**
   * Names of packs passed to fetchPack that have not yet reached status 4, 5 or 0.
   */
  private HashSet<String> pendingPacks;

  private AssetPackManagerWrapper(Context ctx) throws RuntimeException {
    if (instance != null) {
      throw new RuntimeException(
          "AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
    }
    this.packManager = AssetPackManagerFactory.getInstance(ctx);
    this.pendingPacks = new HashSet<>();
  }

  /**
   * The first call creates the instance from ctx. Later calls ignore ctx and return that same
   * instance.
   */
  public static IAssetPackManagerWrapper getInstance(Context ctx) {
    if (instance == null) {
      instance = new AssetPackManagerWrapper(ctx);
    }
    return instance;
  }

  /**
   * Needs instance to be set, because it locks on it. If a shared listener already exists, cb is
   * added to it and the looper argument is not used, so later callers get their updates on the
   * looper of the first listener.
   */
  private void fetchPack(String pack, IAssetPackManagerDownloadStatusCallback cb, Looper looper) {
    synchronized (instance) {
      if (this.pendingListener == null) {
        StateUpdateListener listener = new StateUpdateListener(cb, looper);
        this.packManager.registerListener(listener);
        this.pendingListener = listener;
      } else {
        this.pendingListener.addCallback(cb);
      }
      // The pack is recorded before fetch is called, and handleState waits on the same lock, so an
      // early update still finds the pack pending.
      this.pendingPacks.add(pack);
      this.packManager.fetch(Collections.singletonList(pack));
    }
  }

  /**
   * Walks the cause chain to the first AssetPackException. For example, a
   * RuntimeExecutionException that wraps one returns that exception's code. If the chain has no
   * such exception, the result is -100.
   */
  private static int getErrorCode(Throwable ex) {
    Throwable cur = ex;
    do {
      if (cur instanceof AssetPackException) {
        return ((AssetPackException) cur).getErrorCode();
      }
      cur = cur.getCause();
    } while (cur != null);
    return -100;
  }

  @Override
  public final Object registerStatusListener(IAssetPackManagerDownloadStatusCallback cb) {
    // The listener uses the calling thread's Looper. The returned object is an opaque handle that
    // callers pass back to unregisterStatusListener.
    StateUpdateListener listener = new StateUpdateListener(cb);
    this.packManager.registerListener(listener);
    return listener;
  }

  @Override
  public final String getPackPath(String pack) {
    AssetPackLocation location = this.packManager.getPackLocation(pack);
    // When the manager has no location for the pack, an empty string is returned instead of null.
    if (location == null) {
      return "";
    }
    return location.assetsPath();
  }

  @Override
  public final void requestMobileDataConfirmation(Activity act,
      IAssetPackManagerMobileDataConfirmationCallback cb) {
    // Only the success path is handled, so if the dialog task fails, cb is never called.
    this.packManager.showCellularDataConfirmation(act).addOnSuccessListener(
        new MobileDataConfirmationListener(cb));
  }

  @Override
  public final void unregisterStatusListener(Object cb) {
    // Any handle that this class did not create, null included, is ignored.
    if (!(cb instanceof StateUpdateListener)) {
      return;
    }
    this.packManager.unregisterListener((StateUpdateListener) cb);
  }

  @Override
  public final void cancelPacks(String[] packs) {
    this.packManager.cancel(Arrays.asList(packs));
  }

  @Override
  public final void fetchPacks(String[] packs, IAssetPackManagerDownloadStatusCallback cb) {
    // Each pack is queried on its own, so a failure is tied to one pack and does not hide the
    // results of the others.
    for (String pack : packs) {
      this.packManager.getPackStates(Collections.singletonList(pack)).addOnCompleteListener(
          new PackDownloadListener(cb, pack));
    }
  }

  @Override
  public final void queryPackStates(String[] packs, IAssetPackManagerStatusQueryCallback cb) {
    this.packManager.getPackStates(Arrays.asList(packs)).addOnCompleteListener(
        new PackQueryListener(cb, packs));
  }

  @Override
  public final void deletePack(String pack) {
    this.packManager.removePack(pack);
  }

  private static final class MobileDataConfirmationListener implements OnSuccessListener<Integer> {
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;

    public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback cb) {
      this.callback = cb;
      // The thread that asked is captured here so that the result is delivered back on that same
      // thread.
      this.looper = Looper.myLooper();
    }

    private void notifyResult(Integer status) {
      if (this.callback != null) {
        // Only RESULT_OK counts as confirmed. Any other value reports false.
        new Handler(this.looper)
            .post(new MobileDataResultRunnable(this.callback, status == Activity.RESULT_OK));
      }
    }

    public final void onSuccess(Integer status) {
      notifyResult(status);
    }

    private static final class MobileDataResultRunnable implements Runnable {
      private IAssetPackManagerMobileDataConfirmationCallback callback;
      private boolean confirmed;

      MobileDataResultRunnable(
          IAssetPackManagerMobileDataConfirmationCallback cb, boolean confirmation) {
        this.callback = cb;
        this.confirmed = confirmation;
      }

      public final void run() {
        this.callback.onMobileDataConfirmationResult(this.confirmed);
      }
    }
  }

  private final class StateUpdateListener implements AssetPackStateUpdateListener {
    private HashSet<IAssetPackManagerDownloadStatusCallback> callbacks;
    private Looper looper;

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback cb) {
      this(cb, Looper.myLooper());
    }

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback cb, Looper looper) {
      this.callbacks = new HashSet<>();
      this.callbacks.add(cb);
      this.looper = looper;
    }

    private static Set<IAssetPackManagerDownloadStatusCallback> copyCallbacks(
        HashSet<IAssetPackManagerDownloadStatusCallback> callbacks) {
      // A shallow snapshot, so callbacks added later through addCallback do not change the set
      // that a posted runnable walks.
      return (Set<IAssetPackManagerDownloadStatusCallback>) callbacks.clone();
    }

    /**
     * Takes the wrapper's lock before this listener's, in the order fetchPack takes them, so an
     * update on the fetch thread and a fetchPack on the main thread cannot deadlock.
     */
    private void handleState(AssetPackState state) {
      synchronized (AssetPackManagerWrapper.instance) {
        synchronized (this) {
          // Statuses 4, 5 and 0 end a pack's pending fetch. Any other status leaves the pack
          // pending.
          if (state.status() == 4 || state.status() == 5 || state.status() == 0) {
            // Drop the shared listener once no fetched pack is pending.
            AssetPackManagerWrapper.this.pendingPacks.remove(state.name());
            if (AssetPackManagerWrapper.this.pendingPacks.isEmpty()) {
              AssetPackManagerWrapper.this.unregisterStatusListener(AssetPackManagerWrapper.this.pendingListener);
              // Cleared so that the next fetchPack registers a new listener instead of adding to
              // the one just removed.
              AssetPackManagerWrapper.this.pendingListener = null;
            }
          }
          // Posting happens after the bookkeeping, so the final update still reaches the callbacks
          // after the listener has been dropped.
          if (this.callbacks.size() != 0) {
            new Handler(this.looper).post(new StatusUpdateRunnable(copyCallbacks(this.callbacks),
                state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(),
                state.transferProgressPercentage(), state.errorCode()));
          }
        }
      }
    }

    /**
     * Locks on this listener, which handleState also holds while it takes its snapshot, so an add
     * cannot interleave with the copy.
     */
    public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback cb) {
      this.callbacks.add(cb);
    }

    public final void onStateUpdate(AssetPackState state) {
      handleState(state);
    }
  }

  /**
   * Holds one pack's state values and, on the target looper, passes them to each callback in the
   * set. A HashSet gives no fixed order.
   */
  private static final class StatusUpdateRunnable implements Runnable {
    private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
    private long bytesDownloaded;
    private int errorCode;
    private String packName;
    private int progressPercent;
    private int status;
    private long totalBytes;

    StatusUpdateRunnable(Set<IAssetPackManagerDownloadStatusCallback> cbs, String pack, int stat,
        long total, long bytesDl, int progress, int error) {
      this.callbacks = cbs;
      this.packName = pack;
      this.status = stat;
      this.totalBytes = total;
      this.bytesDownloaded = bytesDl;
      this.progressPercent = progress;
      this.errorCode = error;
    }

    public final void run() {
      for (IAssetPackManagerDownloadStatusCallback callback : this.callbacks) {
        callback.onStatusUpdate(this.packName, this.status, this.totalBytes, this.bytesDownloaded,
            this.progressPercent, this.errorCode);
      }
    }
  }

  private static final class PackQueryListener implements OnCompleteListener<AssetPackStates> {
    private IAssetPackManagerStatusQueryCallback callback;
    private Looper looper;
    private String[] packNames;

    public PackQueryListener(IAssetPackManagerStatusQueryCallback cb, String[] packs) {
      this.callback = cb;
      this.looper = Looper.myLooper();
      this.packNames = packs;
    }

    public final void onComplete(Task<AssetPackStates> task) {
      // With no callback there is nobody to report to, so the task result is never read.
      if (this.callback == null) {
        return;
      }
      AssetPackStates states;
      try {
        states = task.getResult();
      } catch (RuntimeExecutionException exception) {
        String exceptionMessage = exception.getMessage();
        // Tries to pin the failure on one pack by finding its name in the exception message. If
        // packs are {"a","b"} and the message mentions "b", only "b" is reported, with status 0
        // and the extracted error code, and "a" gets no report.
        for (String packName : this.packNames) {
          if (exceptionMessage.contains(packName)) {
            new Handler(this.looper).post(
                new PackQueryResultRunnable(this.callback, 0, new String[]{packName},
                    new int[]{0},
                    new int[]{AssetPackManagerWrapper.getErrorCode(exception)}));
            return;
          }
        }
        // When no name matches, every requested pack is reported with status 0, the same error
        // code and total bytes of 0.
        int[] statuses = new int[this.packNames.length];
        int[] errors = new int[this.packNames.length];
        for (int i = 0; i < this.packNames.length; i++) {
          statuses[i] = 0;
          errors[i] = AssetPackManagerWrapper.getErrorCode(exception);
        }
        new Handler(this.looper).post(
            new PackQueryResultRunnable(this.callback, 0, this.packNames, statuses, errors));
        return;
      }
      // The arrays are filled in the map's order, and index i in names, statuses and errors
      // describes the same pack. The count comes from the returned map, not from the request.
      Map<String, AssetPackState> packs = states.packStates();
      int count = packs.size();
      String[] names = new String[count];
      int[] statuses = new int[count];
      int[] errors = new int[count];
      int counter = 0;
      for (AssetPackState state : packs.values()) {
        names[counter] = state.name();
        statuses[counter] = state.status();
        errors[counter] = state.errorCode();
        counter++;
      }
      new Handler(this.looper).post(
          new PackQueryResultRunnable(this.callback, states.totalBytes(), names, statuses,
              errors));
    }

    private static final class PackQueryResultRunnable implements Runnable {
      private IAssetPackManagerStatusQueryCallback callback;
      private int[] errorCodes;
      private String[] packNames;
      private int[] statuses;
      private long totalBytes;

      PackQueryResultRunnable(IAssetPackManagerStatusQueryCallback cb, long totalBytes,
          String[] names, int[] statuses, int[] errors) {
        this.callback = cb;
        this.totalBytes = totalBytes;
        this.packNames = names;
        this.statuses = statuses;
        this.errorCodes = errors;
      }

      public final void run() {
        this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errorCodes);
      }
    }
  }

  private static final class PackDownloadListener implements OnCompleteListener<AssetPackStates> {
    private IAssetPackManagerDownloadStatusCallback callback;
    private Looper looper;
    private String packName;

    public PackDownloadListener(IAssetPackManagerDownloadStatusCallback cb, String pack) {
      this.callback = cb;
      this.looper = Looper.myLooper();
      this.packName = pack;
    }

    private void notifyStatus(String packName, int status, int errorCode, long totalBytes) {
      new Handler(this.looper).post(new StatusUpdateRunnable(Collections.singleton(this.callback),
          packName, status, totalBytes, status == 4 ? totalBytes : 0, 0, errorCode));
    }

    public final void onComplete(Task<AssetPackStates> task) {
      AssetPackStates states;
      try {
        states = task.getResult();
      } catch (RuntimeExecutionException exception) {
        // A failed query is reported as status 0 with the extracted error code and no byte counts.
        notifyStatus(this.packName, 0, AssetPackManagerWrapper.getErrorCode(exception), 0);
        return;
      }
      Map<String, AssetPackState> packs = states.packStates();
      // An empty result produces no callback at all.
      if (packs.size() == 0) {
        return;
      }
      for (AssetPackState state : packs.values()) {
        // A pack that has an error, or is already at status 4, 5 or 0, is reported right away
        // without a fetch. Any other pack goes to fetchPack, and its later updates arrive through
        // the shared listener.
        if (state.errorCode() != 0 || state.status() == 4 || state.status() == 5 || state.status() == 0) {
          notifyStatus(state.name(), state.status(), state.errorCode(), states.totalBytes());
        } else {
          // Reached through the static instance. That instance is always set here, because this
          // listener is only created by a method on it.
          AssetPackManagerWrapper.instance.fetchPack(state.name(), this.callback, this.looper);
        }
      }
    }
  }
}
