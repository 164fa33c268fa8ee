/*
 * Static helpers that each open one screen from a caller activity. Every method builds an explicit
 * Intent for its target class, attaches at most one extra, starts it, and then sets the push-left
 * enter and exit animations. Nothing is kept between calls, so the methods can be called from any
 * activity in any order. The extra keys used here ("IsSkip", "InvestDetailInfo", "INVEST_ID",
 * "RecycleType") are the contract with the started screens, so a key renamed here must also be
 * renamed where the target reads it.
 */
package com.fentaria.android.activity;

import android.app.Activity;
import android.content.Intent;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels;

public class ActivityLauncher {



    /**
     * Passes isSkip under "IsSkip" for LoginActivity. overridePendingTransition must follow
     * startActivity directly so the animation applies to this transition. When the caller is a
     * BaseActivity, its own startActivity override has already set the same pair, so the result
     * does not change.
     */
    public static void startLogin(Activity activity,boolean isSkip){
        Intent intent = new Intent(activity,LoginActivity.class);
        intent.putExtra("IsSkip",isSkip);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    public static void startChangePhoneFromCard(Activity activity){
        activity.startActivity(new Intent(activity,ChangePhoneFromCardActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * Passes the whole detail object under "InvestDetailInfo", so ProductDetail has to be a type
     * that one of the Intent.putExtra overloads accepts.
     */
    public static void startProjectDetail(Activity activity,ApiModels.ProductDetail detail){
        Intent intent = new Intent(activity,ProjectDetailActivity.class);
        intent.putExtra("InvestDetailInfo",detail);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * startInvestDetail, startContractAgreement, startInvestHistory and startGotoBid all pass the
     * id under the same "INVEST_ID" key. A null id is stored as a null extra and reaches the
     * target as null.
     */
    public static void startInvestDetail(Activity activity, String id) {
        Intent intent = new Intent(activity, InvestDetailActivity.class);
        intent.putExtra("INVEST_ID", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startContractAgreement(Activity activity, String id) {
        Intent intent = new Intent(activity, ContractAgreementActivity.class);
        intent.putExtra("INVEST_ID", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startInvestHistory(Activity activity, String id) {
        Intent intent = new Intent(activity, InvestHistoryActivity.class);
        intent.putExtra("INVEST_ID", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Methods without extras, like this one, differ only in the target class. A new screen added
     * here should keep the same start-then-animate order.
     */
    public static void startInvestRecord(Activity activity) {
        activity.startActivity(new Intent(activity, InvestRecordActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startGotoBid(Activity activity,String id){
        Intent intent = new Intent(activity,GotoBidActivity.class);
        intent.putExtra("INVEST_ID",id);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startAccountDetail(Activity activity){
        activity.startActivity(new Intent(activity,AccountDetailActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startMyPacket(Activity activity){
        activity.startActivity(new Intent(activity,MyPacketActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startIssueMoney(Activity activity) {
        activity.startActivity(new Intent(activity,IssueMoneyActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startBidingInvest(Activity activity){
        activity.startActivity(new Intent(activity,BidingInvestActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * One activity class is opened with either value of type, and the started screen can tell the
     * two cases apart only through the "RecycleType" extra.
     */
    public static void startBaseRecycleInvest(Activity activity,boolean type) {
        Intent intent = new Intent(activity, BaseRecycleInvestActivity.class);
        intent.putExtra("RecycleType", type);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startCertification(Activity activity) {
        activity.startActivity(new Intent(activity, CertificationActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startChangePswFromOld(Activity activity) {
        activity.startActivity(new Intent(activity, ChangePswFromOldActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startChangePhone(Activity activity) {
        activity.startActivity(new Intent(activity, ChangePhoneActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startMyMsg(Activity activity) {
        activity.startActivity(new Intent(activity, MyMsgActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startSysSetting(Activity activity) {
        activity.startActivity(new Intent(activity, SysSettingActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startAbout(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startAutoBid(Activity activity) {
        activity.startActivity(new Intent(activity, AutoBidActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startWithdraw(Activity activity) {
        activity.startActivity(new Intent(activity, WithdrawActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * No Intent flags are set here or in startBankList, so how repeated starts stack depends only
     * on each target's declared launch mode.
     */
    public static void startAddBankCard(Activity activity) {
        activity.startActivity(new Intent(activity, AddBankCardActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startBankList(Activity activity) {
        activity.startActivity(new Intent(activity, BankListActivity.class));
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
