/*
 * Bridges a Unity game to a logging and network-probe library. Unity calls these public methods to
 * set up the logger, write and clean logs, upload them and run probes. Results come back
 * asynchronously and are passed to Unity through UnitySendMessage on the GameObject "Plugins".
 * Upload results go to "OnLogSDKResult" as JSON, and probe results go to "OnLogCheckResult" as
 * plain text.
 */
package com.lannorio.unity3dAndroid_lib;

import com.dalvatra.jmlogdv.JMLogdv;
import com.dalvatra.jmlogdv.JMLogdvManger;
import com.dalvatra.jmlogdv.UploadCallBack;
import com.dalvatra.netprobe.ProbeCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUnityBridge {
    //call unity
    public void nativeToUnity3d(String resultStr) {
        // Unity must have a GameObject named "Plugins" with a method named "OnLogSDKResult", or
        // the message has nowhere to go.
        UnityPlayer.UnitySendMessage("Plugins", "OnLogSDKResult", resultStr);//Unity3dMethodName
    }

    // setup debug
    public void setDebugEnable(boolean status) {
        JMLogdvManger.Companion.getInstance().setDebug(status);
    }

    public void logSdkRegisterWithAppId(String appId, String signKey, int maxFileSize, int countMax, int expiryDay) {
        // The Application is taken from UnityPlayer.currentActivity, so this must be called after
        // Unity's activity exists. The size, count and expiry limits are passed through unchanged.
        JMLogdvManger.Companion.getInstance().register(UnityPlayer.currentActivity.getApplication(), appId, signKey, maxFileSize, countMax, expiryDay);
    }

    // log info
    public void logInfo(String tag, String msg) {
        JMLogdv.info(tag, msg);
    }

    // log debug
    public void logDebug(String tag, String msg) {
        JMLogdv.debug(tag, msg);
    }

    // log warning
    public void logWarning(String tag, String msg) {
        JMLogdv.warning(tag, msg);
    }

    // log Error
    public void logError(String tag, String msg) {
        JMLogdv.error(tag, msg);
    }

    //clean local log
    public void clean() {
        JMLogdv.clean();
    }

    public String getDeviceId() {
        return JMLogdv.getDeviceId();
    }

    public void logFileUploadLogsBy(String userId, long startTime, long endTime) {
        // The upload reports back asynchronously through this callback. For example, code 1 and
        // message "done" reach Unity as {"code":1,"message":"done"}.
        JMLogdv.upload(userId, startTime, endTime, new UploadCallBack() {
            @Override
            public void invoke(int code, String message) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", code);
                    jsonObject.put("message", message);

                    nativeToUnity3d(jsonObject.toString());
                } catch (JSONException e) {
                    // On this path Unity gets a fixed text that is not JSON, so the Unity handler
                    // must cope with both forms.
                    nativeToUnity3d("上传日志异常");
                }
            }
        });
    }

    //attach remote realm
    public void logConnect(String host, int port) {
        JMLogdvManger.Companion.getInstance().attachRemote(host, port);
    }

    //cancel attach remote realm
    public void disconnect() {
        JMLogdvManger.Companion.getInstance().detachRemote();
    }

    /**
     * Every probe method below gets a fresh callback from here. Each callback reports to
     * "OnLogCheckResult", kept separate from "OnLogSDKResult" so that Unity can tell probe results
     * from upload results.
     */
    private ProbeCallback invokeNetCheckCallback() {
        return new ProbeCallback() {
            @Override
            public void onCallback(boolean status, long cost_millisecond, final String detail) {
                // For example, status true, cost 35 and detail "ok" become "status: true,
                // duration: 35, detail: ok", which is plain text and not JSON.
                UnityPlayer.UnitySendMessage("Plugins", "OnLogCheckResult", String.format("status: %s, duration: %s, detail: %s", status, cost_millisecond, detail));//Unity3dMethodName
            }
        };
    }

    public void checkIcmp(String address, final int TTL, final long TIMEOUT, final String REQUEST_ID, final int count, String userid) {
        // userid comes last in this method's parameters but first in the library call, and the
        // same holds for every check method below.
        JMLogdv.pingProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, count, invokeNetCheckCallback());
    }

    public void checkTcp(String address, final int TTL, final long TIMEOUT, final String REQUEST_ID, long port, final int count, String userid) {
        JMLogdv.tcpProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, port, count, invokeNetCheckCallback());
    }

    public void checkHttp(String address, final int TTL, final long TIMEOUT, final String REQUEST_ID, long port, String userid) {
        JMLogdv.httpProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, port, invokeNetCheckCallback());
    }

    public void checkTr(String address, final int TTL, final long TIMEOUT, final String REQUEST_ID, final int maxHop,final int probes, String userid) {
        JMLogdv.traceRouteProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, maxHop, probes, invokeNetCheckCallback());
    }

    public void checkTls(String address, final int TTL, final long TIMEOUT, String REQUEST_ID, long port, String userid) {
        JMLogdv.tlsProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, port, invokeNetCheckCallback());
    }

    public void checkDns(String address, final int TTL, final long TIMEOUT, final String REQUEST_ID, String userid) {
        JMLogdv.dnsProbe(userid, address, TTL, TIMEOUT, REQUEST_ID, invokeNetCheckCallback());
    }


}
