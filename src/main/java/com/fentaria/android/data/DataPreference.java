/*
 * Keeps the app's persistent key/value data in the private SharedPreferences file
 * "data_preference". Typed save/get pairs form the base layer, and named accessors for version
 * info, verification-code times, login details and cached JSON are built on them. Every save uses
 * a fresh editor and commit(), so the value is on disk before the call returns. Getters read
 * straight from the shared file, so separate instances see each other's writes.
 */
package com.fentaria.android.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DataPreference {
    SharedPreferences sharedPreferences;
    private int version;

    public DataPreference(Context context) {
        // Asking for the same name in MODE_PRIVATE gives one shared file, so every DataPreference
        // and User instance works on the same data.
        sharedPreferences = context.getSharedPreferences(
                "data_preference", Context.MODE_PRIVATE);
        version = Constants.getVerCode(context);
    }

    public void saveDataStr(String key, String value) {
        // commit() writes synchronously and blocks the calling thread until the file is stored;
        // its boolean success result is not passed back to callers.
        sharedPreferences.edit().putString(key, value).commit();
    }
    /**
     * A missing key yields "", so callers cannot tell an absent string from one saved as empty.
     */
    public String getDataStr(String key) {
        return sharedPreferences.getString(key, "");
    }
    public String getDataStr(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void saveDataLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }
    /**
     * Missing keys give -1 here, while the named time getters below pass 0 instead.
     */
    public long getDataLong(String key) {
        return sharedPreferences.getLong(key, -1l);
    }
    public long getDataLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void saveDataInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }
    public int getDataInt(String key) {
        return sharedPreferences.getInt(key, -1);
    }
    public int getDataInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void saveDataBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }
    /**
     * A missing key yields false, so a user who has no stored login or auth flag reads as not
     * logged in and not authenticated.
     */
    public boolean getDataBoolean(String key) {
        return sharedPreferences.getBoolean(key,false);
    }


    public void saveVersionName(String versionName) {
        saveDataStr("CFBBVersionName", versionName);
    }
    public String getVersionName() {
        // Read directly with its own default, so a fresh install reports "1.0" and version code 1
        // instead of the generic "" or -1.
        return sharedPreferences.getString("CFBBVersionName", "1.0");
    }

    public void saveVersionCode(int versionCode) {
        saveDataInt("CFBBVersionCode", versionCode);
    }
    public int getVersionCode() {
        return sharedPreferences.getInt("CFBBVersionCode", 1);
    }

    public void saveLastGetVcodeTime(long time) {
        saveDataLong("LastGetVcodeTime", time);
    }
    public long getLastGetVcodeTime() {
        // Defaults to 0 rather than -1 when no time has been saved yet.
        return getDataLong("LastGetVcodeTime", 0l);
    }

    public void saveLastGetNewVcodeTime(long time) {
        saveDataLong("LastGetNewVcodeTime", time);
    }
    public long getLastGetNewVcodeTime() {
        return getDataLong("LastGetNewVcodeTime", 0l);
    }

    public void saveUserId(String userId) {
        saveDataStr("CFBBUserId", userId);
    }
    public String getUserId() {
        return getDataStr("CFBBUserId");
    }

    public void saveUserName(String userName) {
        saveDataStr("CFBBUserName", userName);
    }
    public String getUserName() {
        return getDataStr("CFBBUserName");
    }

    public void saveUserTrueName(String trueName) {
        saveDataStr("CFBBUserTrueName", trueName);
    }
    public String getUserTrueName() {
        return getDataStr("CFBBUserTrueName");
    }

    public void saveUserIsAuth(boolean isAuth) {
        saveDataBoolean("CFBBUserIsAuth", isAuth);
    }
    public boolean getUserIsAuth() {
        return getDataBoolean("CFBBUserIsAuth");
    }

    public void saveUserPsw(String psw) {
        saveDataStr("CFBBUserPassword", psw);
    }
    public String getUserPsw() {
        return getDataStr("CFBBUserPassword");
    }

    public void saveUserMobile(String mobile) {
        saveDataStr("CFBBUserMobile", mobile);
    }
    public String getUserMobile() {
        return getDataStr("CFBBUserMobile");
    }

    public void saveUserIsLogin(boolean isLogin) {
        saveDataBoolean("CFBBUserIsLogin", isLogin);
    }
    public boolean getUserIsLogin() {
        return getDataBoolean("CFBBUserIsLogin");
    }

    public void saveInvestDetail(String id, String json) {
        // Each id gets its own key by prefixing, e.g. id "42" is stored under "InvestDetail_42"; a
        // null id becomes the key "InvestDetail_null" through string concatenation.
        saveDataStr("InvestDetail_" + id, json);
    }
    public String getInvestDetail(String id) {
        return getDataStr("InvestDetail_" + id);
    }

    public void saveInvestListStr(String type, String json) {
        // Same prefix scheme per list type; a type with nothing cached returns "".
        saveDataStr("InvestList_" + type, json);
    }
    public String getInvestListStr(String type) {
        return getDataStr("InvestList_" + type);
    }

    public void saveContractAgreement(String id, String json) {
        saveDataStr("ContractAgreement_" + id, json);
    }
    public String getContractAgreement(String id) {
        return getDataStr("ContractAgreement_" + id);
    }

    public void saveInvestTypeStr(String json) {
        saveDataStr("InvestTypeStr", json);
    }
    public String getInvestTypeStr() {
        return getDataStr("InvestTypeStr");
    }

}
