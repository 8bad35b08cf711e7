// Stand-in for Play asset delivery's AssetPackManagerFactory: hands out the local-folder AssetPackManager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
  private AssetPackManagerFactory() {}

  public static AssetPackManager getInstance(Context context) {
    return new AssetPackManager(context);
  }
}
