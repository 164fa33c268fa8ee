/*
 * Presents the signed-in user's profile and login state as properties. Each setter and getter goes
 * straight to DataPreference, so every User instance shares the same stored values.
 * setDataFromHttpResData fills the profile from a login response, and clearLoginInfo resets it.
 */
package com.fentaria.android.data;

import android.content.Context;

import com.fentaria.android.api.ApiModels;

public class User {
    private Context context;
    private DataPreference sp;
    private boolean isAuth;
    private boolean isLogined = false;
    private String mTrueName = "";

    public User(Context context) {
        this.context = context;
        sp = new DataPreference(context);
    }

    public void setUserId(String userId){
        sp.saveUserId(userId);
    }
    public String getUserId(){
        return sp.getUserId();
    }

    public void setUserName(String userName){
        sp.saveUserName(userName);
    }
    public String getUserName(){
        return sp.getUserName();
    }

    public void setUserPsw(String userPsw){
        sp.saveUserPsw(userPsw);
    }
    public String getUserPsw(){return sp.getUserPsw();}

    public void setUserTrueName(String trueName){
        sp.saveUserName(trueName);
    }
    public String getUserTrueName(){
        return sp.getUserName();
    }

    public void setUserIsAuth(boolean isAuth){
        sp.saveUserIsAuth(isAuth);
    }
    public boolean getUserIsAuth(){
        return sp.getUserIsAuth();
    }

    public void setUserMobile(String mobile){
        sp.saveUserMobile(mobile);
    }
    public String getUserMobile(){
        return sp.getUserMobile();
    }

    public void setUserIsLogin(boolean isLogin){
        sp.saveUserIsLogin(isLogin);
    }
    public boolean getUserIsLogin(){
        return sp.getUserIsLogin();
    }

    /**
     * Reads the stored flag rather than the isLogined field, so it reflects logins recorded
     * through any instance.
     */
    public boolean isLogined() {
        return getUserIsLogin();
    }

    public void setLogined(boolean isLogined){
        this.isLogined = isLogined;
        setUserIsLogin(isLogined);
    }

    public void setDataFromHttpResData(ApiModels.AuthUser authUser){
        // The login flag is stored first. Mobile and true name are only overwritten when the
        // response carries them, so null fields keep the previously saved values.
        this.setLogined(true);
        setUserId(authUser.uid);
        setUserIsAuth(authUser.isAuth);
        if(authUser.mobile != null){
            setUserMobile(authUser.mobile);
        }
        if(authUser.trueName != null){
            setUserTrueName(authUser.trueName);
        }
    }

    public void clearLoginInfo(){
        // Resets id, mobile and true name to "", and the login and auth flags to false.
        setUserId("");
        setLogined(false);
        setUserMobile("");
        setUserTrueName("");
        setUserIsAuth(false);
    }

}
