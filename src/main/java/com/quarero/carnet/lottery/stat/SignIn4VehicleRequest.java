/*
 * Plain holder for the sign-in payload; Gson turns its public field names straight into JSON keys,
 * so renaming a field changes the wire format. Every field starts as null.
 */
package com.quarero.carnet.lottery.stat;

public class SignIn4VehicleRequest {

    // APK版本
    public String apkVersion;

    // CID
    public String avnCid;

    // 车机型号
    public String avnModuleType;

    // 车机操作系统类型： ANDROID  IOS
    public String avnOsType;

    // 芯片
    public String icChip;

    // 识别码
    public String identificationCode;

    // IMSI
    public String imsi;

    // 生产厂家
    public String manufacturer;

    // 新车机串码
    public String newDeviceSeriesNo;

    // 车载网关设备序列号
    public String oldDeviceSeriesNo;

    // 解决方案商标识
    public String solutionProvider;

}
