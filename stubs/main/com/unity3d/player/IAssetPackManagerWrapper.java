// Stand-in for the Unity engine's IAssetPackManagerWrapper interface (only what AssetPackManagerWrapper overrides).
package com.unity3d.player;

import android.app.Activity;

public interface IAssetPackManagerWrapper {
  Object registerStatusListener(IAssetPackManagerDownloadStatusCallback cb);

  void unregisterStatusListener(Object cb);

  String getPackPath(String pack);

  void requestMobileDataConfirmation(Activity act, IAssetPackManagerMobileDataConfirmationCallback cb);

  void cancelPacks(String[] packs);

  void fetchPacks(String[] packs, IAssetPackManagerDownloadStatusCallback cb);

  void queryPackStates(String[] packs, IAssetPackManagerStatusQueryCallback cb);

  void deletePack(String pack);
}
