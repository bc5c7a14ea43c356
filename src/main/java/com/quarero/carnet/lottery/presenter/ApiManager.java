/*
 * Talks to the lottery backend over HTTP for device binding, user info, unbinding, GPS-based stop
 * reports, stop thresholds and upgrade checks. Every request method follows the same path: it
 * reads device identifiers, builds a string map, adds a DES token from createToken over that map,
 * then posts it through OkHttp. Each callback parses the JSON "RetStatus" field and calls its
 * listener on the matching branch. The only state kept between calls is qrURL, which a successful
 * getDeviceBindInfo stores for later use.
 */
package com.quarero.carnet.lottery.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.carnet.lottery.upgrade.bean.UpgradeInfo;
import com.quarero.carnet.lottery.utils.DesUtil;
import com.quarero.carnet.lottery.utils.DeviceUtil;
import com.quarero.carnet.lottery.utils.IdentifyManager;
import com.quarero.carnet.lottery.utils.NetworkUtils;
import com.quarero.carnet.lottery.utils.TimeUtil;
import com.quarero.carnet.lottery.utils.okhttp.OkCallback;
import com.quarero.carnet.lottery.utils.okhttp.OkHttp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    private static final String TAG = "ApiManager";

    /**
     * Device type codes sent as "deviceType"; getDeviceState always reports the in-car value.
     */
    private static final String DEVICE_TYPE_VT = "1";//车机设备
    private static final String DEVICE_TYPE_RM = "2";//手机设备
    private static final String DEVICE_TYPE_RC = "3";//独立盒子设备

    private static final String DOMAIN_PRE = "http://pre.lottery-api.example";//预发服
    private static final String DOMAIN_PRO = "http://pro.lottery-api.example";//正式服
    private static final String DOMAIN_TEST = "http://test.lottery-api.example";//测试服

    /**
     * Every endpoint constant below is concatenated from this at class initialisation, so changing
     * it points all requests at another host.
     */
    private static final String DOMAIN_URL = DOMAIN_PRO;

    private static final String urlGetDeviceState = DOMAIN_URL + "/QylInterface/carnet/LinkDevice.do";//查询设备是否绑定接口
    private static final String urlGetDeviceBindInfo = DOMAIN_URL + "/QylInterface/carnet/getDeviceBinding.do";//查询设备码接口
    private static final String urlGetUserInfo = DOMAIN_URL + "/QylInterface/carnet/getBindingUserInfo.do";//获取用户信息
    private static final String urlUnbindDevice = DOMAIN_URL + "/QylInterface/carnet/releaseBinding.do";//设备解绑
    private static final String urlSendGpsInfo = DOMAIN_URL + "/QylInterface/carnet/sendGpsCoordinate.do";//发送GPS数据（即停车检测）
    private static final String urlGetStopThreshold = DOMAIN_URL + "/QylInterface/carnet/getSysParam.do";//获取停车判定阈值
    private static final String urlUpgrade = DOMAIN_URL + "/QylInterface/carnet/appUpgrade.do";//获取应用是否可升级


    /**
     * Key that createToken hands to DesUtil for every request token.
     */
    private static final String DES_KEY = "changeme";

    /**
     * Holds the QR address from the most recent successful getDeviceBindInfo; it stays null until
     * one succeeds and is overwritten on each later success.
     */
    public static String qrURL;

    /**
     * 获取设备的状态（是否已绑定）
     */
    public interface DeviceStateListener{
        /**
         * Results passed to onState: no network is decided locally, while the other three come
         * from the server status or from a failed or unparsable reply.
         */
        int STATE_NO_NETWORK = 1;
        int STATE_FAILED = 2;
        int STATE_NO_BIND = 3;
        int STATE_HAVE_BIND = 4;
        void onState(int state);
    }

    /**
     * Reports the bind state through the listener: it checks connectivity first, then posts device
     * identity fields and maps "RetStatus" to one of the four state codes.
     */
    public static void getDeviceState(final Context context, final DeviceStateListener listener) {
        // The early return only happens when a listener exists; with a null listener and no
        // network the request is still sent.
        if (!NetworkUtils.isConnected(context) && listener != null) {
            Log.d(TAG, "getDeviceState network not connect.");
            listener.onState(DeviceStateListener.STATE_NO_NETWORK);
            return;
        }

        String deviceId = DeviceUtil.getDeviceId(context);
        String deviceName = DeviceUtil.getDeviceName(context);
        String partnerNo = DeviceUtil.getPartnerNo(context);
        String schemeNo = IdentifyManager.getVendorCode();
        String produceName = DeviceUtil.getProduceName(context);

        Map<String, String> params = new HashMap<>();
        params.put("deviceCd", deviceId);
        params.put("deviceName", deviceName);
        params.put("deviceType", DEVICE_TYPE_VT);
        params.put("partnerNo", partnerNo);
        params.put("schemeNo", schemeNo);
        // An empty or null product name is left out of the map, so it is left out of the token as
        // well.
        if (!TextUtils.isEmpty(produceName)) params.put("produceName", produceName);

        // The token is computed before "token" is put into the map, so it covers only the business
        // fields and never itself.
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "getDeviceState params: " + params.toString());

        OkHttp.post(context,
                urlGetDeviceState,
                params,
                new OkCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getDeviceState onResponse: " + response);
                        // A null response or a null listener means no callback fires at all, so
                        // callers cannot rely on always hearing back.
                        if (response != null && listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retStatus = jsonObject.optString("RetStatus");
                                // "0000" means bound and "2001" means unbound; "9999" and every
                                // other code both become STATE_FAILED, so callers cannot tell them
                                // apart.
                                if (retStatus.equals("0000")) {
                                    //已绑定
                                    listener.onState(DeviceStateListener.STATE_HAVE_BIND);
                                } else if (retStatus.equals("2001")) {
                                    //未绑定状态
                                    listener.onState(DeviceStateListener.STATE_NO_BIND);
                                } else if (retStatus.equals("9999")) {
                                    //服务器处理失败
                                    listener.onState(DeviceStateListener.STATE_FAILED);
                                } else {
                                    //失败
                                    listener.onState(DeviceStateListener.STATE_FAILED);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not valid JSON counts as a failure rather than
                                // being dropped silently.
                                listener.onState(DeviceStateListener.STATE_FAILED);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "getDeviceState onFailure: " + msg);
                        if (listener != null) {
                            // Transport failures collapse to STATE_FAILED; the state and msg
                            // values are only logged.
                            listener.onState(DeviceStateListener.STATE_FAILED);
                        }
                    }
                }
        );
    }

    /**
     * 获取二维码绑定地址
     */
    public interface BindInfoListener {
        void onGetInfo(String qrUrl, String code);

        void onFailed(String msg);
    }

    /**
     * Asks the server for the QR bind address and check code for this device, keyed by device id
     * and vendor scheme number.
     */
    public static void getDeviceBindInfo(final Context context, final BindInfoListener listener) {
        String deviceId = DeviceUtil.getDeviceId(context);
        DeviceUtil.getPartnerNo(context);
        String schemeNo = IdentifyManager.getVendorCode();

        Map<String, String> params = new HashMap<>();
        params.put("deviceCd", deviceId);
        params.put("schemeNo", schemeNo);
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "getDeviceBindInfo params: " + params.toString());

        OkHttp.post(context,
                urlGetDeviceBindInfo,
                params,
                new OkCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getDeviceBindInfo onResponse: " + response);
                        if (response != null && listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retStatus = jsonObject.optString("RetStatus");
                                if (retStatus.equals("0000")) {
                                    String qrUrl = jsonObject.optString("DecordImgUrl");
                                    String code = jsonObject.optString("CheckCode");
                                    // The static field is written before the listener runs, so the
                                    // listener can already read qrURL.
                                    qrURL = qrUrl;
                                    listener.onGetInfo(qrUrl, code);
                                } else if (retStatus.equals("9999")) {
                                    // Only these fixed strings tell "9999", any other status and a
                                    // JSON error apart; onFailure passes the transport message
                                    // through unchanged.
                                    listener.onFailed("return error");
                                } else {
                                    listener.onFailed("have error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailed("have exception");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "getDeviceBindInfo onFailure: " + msg);
                        if (listener != null) {
                            listener.onFailed(msg);
                        }
                    }
                });
    }

    /**
     * 获取用户信息
     */
    public interface UserInfoListener {
        void onGetInfo(String userNo, String amount);

        void onFailed(String msg);
    }

    /**
     * Fetches the bound user's account number and balance; both are passed on as raw strings, and
     * optString yields an empty string for a missing key.
     */
    public static void getUserInfo(Context context, final UserInfoListener listener) {
        String deviceId = DeviceUtil.getDeviceId(context);
        String partnerNo = DeviceUtil.getPartnerNo(context);

        Map<String, String> params = new HashMap<>();
        params.put("deviceCd", deviceId);
        params.put("partnerNo", partnerNo);
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "getUserInfo params: " + params.toString());

        OkHttp.post(context,
                urlGetUserInfo,
                params, new OkCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getUserInfo onResponse: " + response);
                        if (response != null && listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retStatus = jsonObject.optString("RetStatus");
                                if (retStatus.equals("0000")) {
                                    String userNo = jsonObject.optString("acctNo");
                                    String amount = jsonObject.optString("acctBalance");
                                    listener.onGetInfo(userNo, amount);
                                } else if (retStatus.equals("9999")) {
                                    listener.onFailed("return error");
                                } else {
                                    listener.onFailed("have error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailed("have exception");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "getUserInfo onFailure: " + msg);
                        if (listener != null) {
                            listener.onFailed(msg);
                        }
                    }
                });
    }

    /**
     * 解绑设备
     */
    public interface UnbindListener {
        void onSuccess();

        void onFailed(String msg);
    }

    /**
     * Asks the server to release this device's binding and reports plain success or a failure
     * message.
     */
    public static void unbindDevice(Context context, final UnbindListener listener) {
        String deviceId = DeviceUtil.getDeviceId(context);
        String partnerNo = DeviceUtil.getPartnerNo(context);

        Map<String, String> params = new HashMap<>();
        params.put("deviceCd", deviceId);
        params.put("partnerNo", partnerNo);
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "unbindDevice params: " + params.toString());

        OkHttp.post(context,
                urlUnbindDevice,
                params, new OkCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "unbindDevice onResponse: " + response);
                        if (response != null && listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retStatus = jsonObject.optString("RetStatus");
                                if (retStatus.equals("0000")) {
                                    listener.onSuccess();
                                } else if (retStatus.equals("9999")) {
                                    listener.onFailed("return error");
                                } else {
                                    listener.onFailed("have error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailed("have exception");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "unbindDevice onFailure: " + msg);
                        if (listener != null) {
                            listener.onFailed(msg);
                        }
                    }
                });
    }

    /**
     * 发送GPS信息
     */
    public interface GpsSendListener {
        void onSuccess(String score, String logoUrl);

        void onFailed(String code, String msg);
    }

    /**
     * Reports a position with a send time and receives a score and ad image address when the call
     * succeeds.
     */
    public static void sendGpsInfo(
            Context context,
            double latitude,
            double longitude,
            final GpsSendListener listener) {

        String deviceId = DeviceUtil.getDeviceId(context);
        String partnerNo = DeviceUtil.getPartnerNo(context);
        String currTime = TimeUtil.convertTimeByFormat(System.currentTimeMillis());

        Map<String, String> params = new HashMap<>();
        params.put("deviceCd", deviceId);
        params.put("partnerNo", partnerNo);
        // Coordinates travel as Java decimal strings, for example 31.25 becomes "31.25".
        params.put("latValue", String.valueOf(latitude));
        params.put("lngValue", String.valueOf(longitude));
        params.put("sendTime", currTime);
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "SendGpsInfo params: " + params.toString());

        OkHttp.post(context, urlSendGpsInfo, params, new OkCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SendGpsInfo onResponse: " + response);
                if (response != null && listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String retStatus = jsonObject.optString("RetStatus");
                        if (retStatus.equals("0000")) {
                            String score = jsonObject.optString("Score");
                            String logoUrl = jsonObject.optString("carAdImg");
                            listener.onSuccess(score, logoUrl);
                        } else if (retStatus.equals("9999")) {
                            // Failure codes tell the path apart: "-101" for status 9999, "-102"
                            // for other statuses, "-103" for bad JSON and "-1" for transport
                            // failure.
                            listener.onFailed("-101", "return error");
                        } else {
                            listener.onFailed("-102", "have error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailed("-103", "have exception");
                    }
                }
            }

            @Override
            public void onFailure(String state, String msg) {
                Log.d(TAG, "SendGpsInfo onFailure: " + msg);
                if (listener != null) {
                    listener.onFailed("-1", msg);
                }
            }
        });
    }

    /**
     * 获取停车判定阈值
     */
    public interface StopThresholdListener {
        void onSuccess(int timeThreshold, int distanceThreshold);

        void onFailed(String msg);
    }

    /**
     * Fetches the stop-detection thresholds; the request carries only the parameter name and the
     * token, with no device fields.
     */
    public static void getStopThreshold(Context context, final StopThresholdListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("params", "StopValue");
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "getStopThreshold params: " + params.toString());
        OkHttp.post(context,
                urlGetStopThreshold,
                params,
                new OkCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "getStopThreshold onResponse: " + response);
                        if (response != null && listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retStatus = jsonObject.optString("RetStatus");
                                if (retStatus.equals("0000")) {
                                    // "ParamValue" is split on underscores: the first part becomes
                                    // the time threshold and the second the distance, so
                                    // "600000_1000" yields 600000 and 1000.
                                    String[] values = jsonObject.optString("ParamValue").split("_");
                                    int timeThreshold = Integer.valueOf(values[0]);
                                    int distanceThreshold = Integer.valueOf(values[1]);
                                    listener.onSuccess(timeThreshold, distanceThreshold);
                                } else if (retStatus.equals("9999")) {
                                    listener.onFailed("return error");
                                } else {
                                    listener.onFailed("have error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailed("have exception");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "getStopThreshold onFailure: " + msg);
                        if (listener != null) {
                            listener.onFailed(msg);
                        }
                    }
                });
    }


    /**
     * 检查应用是否升级
     */
    public interface UpgradeCheckListener {
        void onSuccess(UpgradeInfo info);
        void onFailure(String state, String msg);
    }

    /**
     * Checks for a newer build of this package, using GET where the other calls use POST, and
     * leaves all parsing to parseResult.
     */
    public static void checkUpgrade(Context context, final UpgradeCheckListener listener) {
        String pkgName = context.getPackageName();
        String schemeNo = IdentifyManager.getVendorCode();

        Map<String, String> params = new HashMap<>();
        params.put("appName", pkgName);
        params.put("schemeNo", schemeNo);
        String token = createToken(params);//加密令牌
        params.put("token", token);
        Log.d(TAG, "checkUpgrade params: " + params.toString());

        OkHttp.get(context,
                urlUpgrade,
                params, new OkCallback() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "onResponse response: " + result);
                        parseResult(result, listener);
                    }

                    @Override
                    public void onFailure(String state, String msg) {
                        Log.d(TAG, "onFailure state:" + state + " msg:" + msg);
                        // This branch calls the listener without the null check used in the other
                        // methods.
                        listener.onFailure("-1", msg);
                    }
                });
    }

    /**
     * Turns the upgrade reply into an UpgradeInfo. An empty body or status "9998" yields an info
     * object that carries no upgrade data, and only "0000" fills in the fields. Failures use "-2"
     * for bad JSON, "-3" for status 9999 and "-4" for other statuses.
     */
    private static void parseResult(String result, UpgradeCheckListener listener) {
        if (result != null && listener != null) {
            // An empty body is treated as "already latest" before JSON parsing, which would
            // otherwise throw on an empty string.
            if (result.length() == 0) {//已经是最新的版本
                UpgradeInfo info = new UpgradeInfo();
                listener.onSuccess(info);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String retStatus = jsonObject.optString("RetStatus");
                    if (retStatus.equals("0000")) {
                        //有升级
                        UpgradeInfo info = new UpgradeInfo();
                        info.comments = jsonObject.optString("comments");//升级描述
                        info.downloadUrl = jsonObject.optString("downloadUrl");//apk下载链接地址
                        // optInt and optLong return 0 when a key is missing or not numeric, so a
                        // missing isForce or versionCode reads as 0.
                        info.isForce = jsonObject.optInt("isForce");//是否强制升级
                        info.md5 = jsonObject.optString("md5");//md5值
                        info.versionName = jsonObject.optString("versionName");//升级版本名称
                        info.versionCode = jsonObject.optInt("versionCode");//升级版本编码
                        info.size = jsonObject.optLong("PkgSize");//升级包大小

                        listener.onSuccess(info);
                    } else if (retStatus.equals("9998")) {
                        //没有升级
                        UpgradeInfo info = new UpgradeInfo();
                        // Setting versionCode to 0 explicitly marks the no-upgrade case.
                        info.versionCode = 0;
                        listener.onSuccess(info);
                    } else if (retStatus.equals("9999")) {
                        //服务器处理失败
                        listener.onFailure("-3", "server handle failed");
                    } else {
                        //失败
                        listener.onFailure("-4", "server return error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure("-2", "response parse JSONException.");
                }
            }
        }
    }

    /**
     * 加密令牌，由key、value、时间戳3部分组成，并且进行des加密
     */
    private static String createToken(Map<String, String> params) {
        // Builds "key:value_" for each entry and then appends the current millis, for example
        // {deviceCd=A, schemeNo=B} gives "deviceCd:A_schemeNo:B_<millis>".
        StringBuilder sb = new StringBuilder();
        // Entries come out in HashMap iteration order rather than insertion order.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append("_");
        }
        // The timestamp makes the token differ on each call, even when the fields are the same.
        sb.append(System.currentTimeMillis());
        String tokenBefore = sb.toString();
        Log.d(TAG, "createToken tokenBefore: " + tokenBefore);
        String tokenAfter = null;
        try {
            tokenAfter = DesUtil.encryptByBase64(tokenBefore, DES_KEY);
            Log.d(TAG, "createToken tokenAfter: " + tokenAfter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption throws, the exception is only printed and null is returned, so the caller
        // then puts a null token into the request map.
        return tokenAfter;
    }
}
