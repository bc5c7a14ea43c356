package com.quarero.carnet.lottery.upgrade.bean;

/**
 * APP升级信息
 *
 */
public class UpgradeInfo {
    //最新的版本号
    public int versionCode;
    //最新的版本名
    public String versionName;
    //安装包大小
    public long size;
    //下载地址
    public String downloadUrl;
    //MD5值
    public String md5;
    //更新日志
    public String comments;
    //是否必须更新
    public int isForce; //0->不必须更新 1->必须更新
}
