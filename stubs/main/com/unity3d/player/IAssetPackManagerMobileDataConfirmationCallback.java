// Stand-in for the Unity engine's IAssetPackManagerMobileDataConfirmationCallback interface.
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
  void onMobileDataConfirmationResult(boolean confirmed);
}
