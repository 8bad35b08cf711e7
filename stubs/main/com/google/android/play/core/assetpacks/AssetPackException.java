// Stand-in for Play asset delivery's AssetPackException: a failure carrying a Play asset pack error code.
package com.google.android.play.core.assetpacks;

public class AssetPackException extends Exception {
  private final int errorCode;

  public AssetPackException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
