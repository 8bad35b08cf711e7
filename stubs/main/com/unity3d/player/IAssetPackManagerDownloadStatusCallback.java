// Stand-in for the Unity engine's IAssetPackManagerDownloadStatusCallback interface.
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
  void onStatusUpdate(String name, int status, long totalBytes, long bytesDownloaded,
      int transferProgress, int errorCode);
}
