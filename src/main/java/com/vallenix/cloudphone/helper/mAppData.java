/*
 * Static application state: mInit loads the settings and the saved token, then init, which needs
 * setting, derives every page and API URL from the server address.
 */
package com.vallenix.cloudphone.helper;

import android.app.Application;

import com.vallenix.cloudphone.BuildConfig;

public class mAppData {
    public static Application application;
    public static Setting setting;
    /**
     * Copied once in mInit; a later setUserToken on setting doesn't change it.
     */
    public static String userToken = "";
    public static String channelName = BuildConfig.FLAVOR;
    public static String urlHomePage, urlPrivacy, urlAgreement, urlSoftwareInfo, urlUpload;

    // 读取设置与用户令牌
    public static void mInit(Application app) {
        application = app;
        setting = new Setting(app);
        userToken = setting.getUserToken();
    }

    // 由服务器地址生成各页面与接口地址
    public static void init() {
        String server = setting.getServerAddress();
        // For a server address S, urlHomePage is S/ and urlUpload is S/api/upload; a trailing
        // slash in S would produce a double slash.
        urlHomePage = server + "/";
        urlPrivacy = server + "/privacy";
        urlAgreement = server + "/agreement";
        urlSoftwareInfo = server + "/api/softwareInfo";
        urlUpload = server + "/api/upload";
    }
}
