/*
 * Collects device and app identifiers from IdentifyManager and Build into a SignIn4VehicleRequest.
 * It serializes that request to JSON with Gson and posts it to the vehicle sign-in endpoint
 * through OkHttp. The server reply and any failure are only logged, so callers get no result back.
 */
package com.quarero.carnet.lottery.stat;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.quarero.carnet.lottery.utils.IdentifyManager;
import com.quarero.carnet.lottery.utils.okhttp.OkCallback;
import com.quarero.carnet.lottery.utils.okhttp.OkHttp;

public class SignIn4VehicleManager {

    private static final String TAG = "SignIn4VehicleManager";

    private static final String DOMAIN_TEST = "http://api.test.example";
    private static final String DOMAIN_PRO = "http://api.prod.example";


    /**
     * Every URL below is built from this constant when the class initialises, so changing it
     * switches all endpoints at once.
     */
    private static final String DOMAIN_URL = DOMAIN_PRO;

    // 签到url
    public static final String URL_SIGNIN4_VG = DOMAIN_URL + "/carNet/sc/vg/signIn4Vehicle";


    /**
     * Fire-and-forget: there is no retry, and the caller cannot learn whether the sign-in
     * succeeded.
     */
    public void signIn4Vehicle(Context mContext) {

        SignIn4VehicleRequest request = getSignIn4VehicleRequest(mContext);

        String json = new Gson().toJson(request);

        Log.d(TAG, "signIn4Vehicle json: " + json);

        OkHttp.doPost(mContext, URL_SIGNIN4_VG, json, null, new OkCallback() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "signIn4Vehicle onResponse " + result);
            }

            @Override
            public void onFailure(String errCode, String msg) {
                Log.d(TAG, "signIn4Vehicle onFailure msg" + msg);
            }
        });
    }

    /**
     * Fills every field except avnCid, which stays null; Gson omits null fields by default, so
     * avnCid is absent from the JSON.
     */
    public SignIn4VehicleRequest getSignIn4VehicleRequest(Context mContext) {

        SignIn4VehicleRequest request = new SignIn4VehicleRequest();

        String imsi = IdentifyManager.getDeviceID(mContext);

        Log.d(TAG, "imsi:" + imsi);

        // A null device ID is sent as an empty string so the imsi key is always present.
        if (imsi != null) {
            request.imsi = imsi;
        } else {
            request.imsi = "";
        }

        // 车机操作系统类型： ANDROID  IOS

        request.avnOsType = "ANDROID";

        // Brand and model are joined with no separator, e.g. brand "Acme" and model "X1" give
        // "AcmeX1".
        request.avnModuleType = Build.BRAND + Build.MODEL;

        request.apkVersion = IdentifyManager.getVersion(mContext);

        request.identificationCode = IdentifyManager.getIdentifyCode(mContext);

        request.solutionProvider = IdentifyManager.getSolutionProvider();

        request.manufacturer = IdentifyManager.getManufacturer();

        request.icChip = IdentifyManager.getIcChip();

        request.newDeviceSeriesNo = IdentifyManager.getDeviceSeriesNoNew(mContext);

        request.oldDeviceSeriesNo = IdentifyManager.getDeviceSeriesNo(mContext);


        return request;
    }

}
