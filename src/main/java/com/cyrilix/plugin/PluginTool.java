/*
 * Gives Unity scripts access to Android services: bundled asset files, the package name and
 * version, the telephony device id, the plain-text clipboard, and opening an external app through
 * a URI. Every public method except Init falls back to UnityPlayer.currentActivity when the
 * activity field is still null, so Init need not be called first. Asset reads go through the
 * activity's AssetManager, and OpenFile passes its stream to readtextbytes. Where a method catches
 * an exception, it logs it and returns a default value instead of throwing.
 */
package com.cyrilix.plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PluginTool {

    /**
     * Activity whose resources and services each call uses; set by Init, or lazily by the first
     * other call.
     */
    private Activity mActivity;

    /**
     * Caches the current Unity activity and returns false when Unity has none yet, so a caller can
     * retry later.
     */
    public boolean Init(){
        Log.d("unity", "Init");
        mActivity = UnityPlayer.currentActivity;
        if(mActivity == null){
            Log.d("Unity", "mActivity == null");
            return false;
        }
        return true;
    }

    /**
     * Checks existence by opening the asset and closing it at once; any IOException, such as a
     * missing path, yields false.
     */
    public boolean FileExist(String filePath){
        try {
            Log.d("Unity", "FileExist: " + filePath);
            if(mActivity == null){
                mActivity = UnityPlayer.currentActivity;
            }
            AssetManager assets = mActivity.getResources().getAssets();
            InputStream is = assets.open(filePath);
            is.close();
            return true;
        }
        catch (IOException ioe)
        {
            Log.e("unity", ioe.getMessage());
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the whole stream into memory in chunks of up to 1024 bytes until read returns -1,
     * then closes it; for example, a 2500-byte asset could take reads of 1024, 1024 and 452. If a
     * read fails, the bytes gathered so far are returned.
     */
    private byte[] readtextbytes(InputStream is){
        Log.d("Unity", "readtextbytes");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read = 0;
        byte[] buffer = new byte[1024];

        try {
            while((read = is.read(buffer)) != -1){
                bos.write(buffer, 0, read);
            }
            bos.close();
            is.close();
        } catch (IOException e) {
            Log.e("Untiy", e.getMessage());
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Lists the entry names under an asset folder; an IOException leaves the initial empty array,
     * so callers get zero names rather than null.
     */
    public String[] GetFiles(String path){
        String[] files = new String[0];
        Log.d("unity", "GetFiles: " + path);
        try{
            if(mActivity == null){
                mActivity = UnityPlayer.currentActivity;
            }
            AssetManager assets = mActivity.getResources().getAssets();
            files = assets.list(path);
        } catch (IOException ioe) {
            Log.e("unity", ioe.getMessage());
            ioe.printStackTrace();
        }
        return files;
    }

    public byte[] OpenFile(String filePath){
        Log.d("unity", "OpenFile: " + filePath);
        // Stays a one-byte array when the asset cannot be opened, so a failed read returns length
        // 1 rather than an empty array.
        byte[] readbytes = new byte[1];
        try {
            if(mActivity == null){
                mActivity = UnityPlayer.currentActivity;
            }
            AssetManager assets = mActivity.getResources().getAssets();
            InputStream is = assets.open(filePath);
            if(is != null){
                readbytes = readtextbytes(is);
                is.close();
            }
        } catch (IOException e) {
            Log.e("unity", e.getMessage());
            e.printStackTrace();
        }
        return readbytes;
    }

    public String GetBundleId(){
        if(mActivity == null){
            mActivity = UnityPlayer.currentActivity;
        }
        return mActivity.getPackageName();
    }

    /**
     * Reads versionName for this package with no extra flags; any exception returns the empty
     * string.
     */
    public String GetBundleVersion(){
        if(mActivity == null){
            mActivity = UnityPlayer.currentActivity;
        }
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mActivity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetDeviceId(){
        String deviceId = "";
        if(mActivity == null){
            mActivity = UnityPlayer.currentActivity;
        }
        try{
            // Any exception from the service lookup or the id query is printed and the empty
            // string returned; a null id from the service is returned as is.
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Static, so it is shared by all instances. Set by the first clipboard call.
     */
    public static ClipboardManager clipboard;
    public void copyTextToClipboard(String text) {
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }

        // Reassigns the shared field on each copy, so a later getTextFromClipboard reuses it.
        clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(clip);
    }

    public String getTextFromClipboard() {
        if (mActivity == null) {
            mActivity =  UnityPlayer.currentActivity;
        }
        if (clipboard == null) {
            clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        String pasteData = "";
        // Returns "" when there is no clip or it is not plain text. Only the first item is read.
        if (clipboard.hasPrimaryClip()) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        }
        return pasteData;
    }

    /**
     * Opens an external app through a fixed URI with the key appended unencoded at its end; the
     * intent carries only data, and the method returns false when startActivity throws, for
     * example when no installed app handles the URI.
     */
    public boolean joinQQGroup(String key) {
        Log.d("unity", "joinQQGroup: " + key);
        if (mActivity == null) {
            mActivity = UnityPlayer.currentActivity;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));

        boolean result = true;
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Log.e("unity", e.toString());
            result = false;
        }
        return result;
    }
}
