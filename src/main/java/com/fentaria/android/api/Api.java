/*
 * Holds the server endpoint URLs and one static method per endpoint. Each method builds its form
 * parameters with a RequestParams builder method and hands them to HttpHelper.postLogged, which
 * posts asynchronously and reports back only through the supplied ResponseHandlerInterface. None
 * of the endpoint methods return data or block; results arrive later in the handler's callbacks.
 * sign makes a request signature: it sorts "key=value" strings by key, joins them with "&",
 * appends SALT and hashes the result with StringUtils.md5. All state here is static and fixed once
 * the class is initialized.
 */
package com.fentaria.android.api;

import com.fentaria.android.util.StringUtils;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

public class Api {
    /**
     * Read once when the class is initialized: the api.base.url system property wins, otherwise
     * the built-in host is used. Every URL constant below is concatenated from it at the same
     * moment, so setting the property after this class has loaded changes nothing. Paths are
     * appended directly, so a value ending in "/" would put "//" into every URL.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://api.lender.example");

    //borrow
    public static final String BORROW_TYPE_URL = BASE_URL + "/borrow_type";

    //advertisement
    public static final String ADS_URL = BASE_URL + "/get_ads";

    //invest
    public static final String INVESTMENT_LIST_URL = BASE_URL + "/investment_list";
    /**
     * The investment endpoints sit directly under BASE_URL, while most user and account endpoints
     * below carry a /user or /account prefix in their path.
     */
    public static final String INVESTMENT_DETAIL_URL = BASE_URL + "/investment_detail";
    public static final String CONTRACT_AGREEMENT_URL = BASE_URL + "/contract_agreement";
    public static final String INVEST_RECORD_URL = BASE_URL + "/invest_record";
    public static final String USER_BALANCE_URL = BASE_URL + "/user_balance";
    public static final String GOTO_BID_URL = BASE_URL + "/goto_bid";

    //Account setting
    public static final String MODIFY_PASSWORD_URL = BASE_URL + "/user/modify_password";
    public static final String REALNAME_AUTH_URL = BASE_URL + "/user/realname_auth";
    public static final String MODIFY_PHONE_URL = BASE_URL  + "/user/modify_phone";

    //Account index
    public static final String GET_REALNAME_URL = BASE_URL + "/user/get_realname";
    public static final String GET_BASE_INFO_URL = BASE_URL + "/user/get_baseInfo";

    /**
     * These four paths use the /account prefix while the rest of the account-index group uses
     * /user; the prefix is written into each path, not shared through a constant.
     */
    public static final String ACCOUNT_DETAIL_URL = BASE_URL + "/account/account_detail";
    public static final String MONEY_RECORD_URL = BASE_URL + "/account/money_record";
    public static final String FINANCIAL_URL = BASE_URL + "/account/financial";
    public static final String BIDDING_URL = BASE_URL + "/account/bidding";

    //bankcard
    public static final String MY_BANK_CARD_URL = BASE_URL + "/user/my_bankCard";
    /**
     * The bank-card group mixes prefixes: SUPPORT_BANK_URL sits under /account, the others under
     * /user.
     */
    public static final String GET_CAN_WITHDRAW_URL = BASE_URL + "/user/get_can_withdraw";
    public static final String ADD_BANK_URL = BASE_URL + "/user/add_bank";
    public static final String SUPPORT_BANK_URL = BASE_URL + "/account/support_bank";
    public static final String DELETE_BANK_URL = BASE_URL + "/user/delete_bank";
    public static final String WEALTH_DEPOSIT_URL = BASE_URL + "/user/wealth_deposit";

    public static final String SERVICE_TERMS_URL = BASE_URL + "/service_terms";
    public static final String GET_MAX_WITHDRAW_URL = BASE_URL + "/get_max_withdraw";

    public static final String CHANGE_AVATAR_URL = BASE_URL + "/user/change_avatar";
    public static final String ABOUT_ME_URL = BASE_URL + "/about_me";
    public static final String CHANGE_PHONE_FROM_CARDID_URL = BASE_URL + "/user/change_phone_from_cardid";
    public static final String AUTO_INVEST_SET_URL = BASE_URL + "/user/autoInvest_set";
    public static final String GET_AUTO_INVEST_SETTING_URL = BASE_URL + "/user/get_autoInvestSetting";

    public static final String BORROWING_URL = BASE_URL + "/user/borrowing";
    public static final String REPAY_MODE_URL = BASE_URL + "/repay_mode";
    public static final String ACCOUNT_RECHARGE_URL = BASE_URL + "/account/recharge";
    public static final String UPDATE_VERSION_URL = BASE_URL + "/update/version";

    //message
    public static final String MESSAGE_INFO_URL = BASE_URL + "/message_info";
    public static final String MESSAGE_DETAIL_URL = BASE_URL + "/user/messageDetail";
    public static final String MESSAGE_URL = BASE_URL + "/user/message";

    //red packet
    public static final String USE_RED_PACKET_URL = BASE_URL + "/account/use_redPacket";
    public static final String RED_PACKET_URL = BASE_URL + "/account/red_packet";

    //bindcard and recharge
    public static final String BANK_LIST_URL = BASE_URL + "/user/bank_list";
    public static final String USER_RECHARGE_URL = BASE_URL + "/user/recharge";

    //user
    public static final String CAPTCHA_URL = BASE_URL + "/user/get_captcha";
    public static final String LOGIN_URL = BASE_URL + "/user/login";
    public static final String REGISTER_URL = BASE_URL + "/user/register";
    public static final String RESET_PASSWORD_URL = BASE_URL + "/user/reset_password";

    /**
     * Appended as the last component of the string that signParams hashes, so changing it changes
     * every signature this class produces.
     */
    public static final String SALT = "YOUR_SIGN_SALT";

    /**
     * Public entry point for signing; it delegates straight to signParams, so the result is the
     * hash described there.
     */
    public static String sign(List<String> paramList) {
        return signParams(paramList);
    }

    /**
     * Builds a canonical string from "key=value" items. Each item is split on "=", a TreeMap sorts
     * the keys in natural String order, and each pair is written back as key=value& before SALT is
     * appended and the whole string is hashed. For example, ["b=2", "a=1", "c"] becomes
     * "a=1&b=2&c=&" followed by SALT. An empty list hashes SALT alone.
     */
    private static String signParams(List<String> paramList) {
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        for (String item : paramList) {
            // split drops trailing empty strings, so both "c" and "c=" yield a single element and
            // get an empty value. An item like "a=b=c" splits into three parts, and only "b" is
            // kept as the value.
            String[] pair = item.split("=");
            if (pair.length > 1) {
                // Duplicate keys overwrite each other, so the last occurrence in paramList wins
                // and that key is signed only once.
                treeMap.put(pair[0], pair[1]);
            } else {
                treeMap.put(pair[0], "");
            }
        }
        // The TreeMap iterates in ascending key order, which makes the signature independent of
        // the order of paramList.
        Iterator iter = treeMap.entrySet().iterator();
        String encryptStr = "";
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object val = entry.getValue();

            // Every pair, including the last, is followed by "&", so SALT comes right after a
            // trailing ampersand.
            encryptStr = encryptStr + key + "=" + val + "&";
        }
        encryptStr += SALT;
        // The hash covers the salted string, never the raw parameters alone.
        return StringUtils.md5(encryptStr);
    }

    /**
     * Every endpoint method below follows the same pattern: build the parameters, post to a URL
     * string written out in place, and return at once; the reply or error reaches responseHandler
     * later. The URL here is not taken from LOGIN_URL, so editing that constant does not change
     * where login posts.
     */
    public static void login(String phone, String password, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/login", new RequestParams().login(phone, password), responseHandler);
    }

    /**
     * All five registration values go into one RequestParams.register call, with inviteCode and
     * device passed as given.
     */
    public static void register(String phone, String password, String captcha, String inviteCode, String device, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/register", new RequestParams().register(phone, password, captcha, inviteCode, device), responseHandler);
    }

    /**
     * type and device are forwarded to sendVerifyCode as given; nothing here checks them.
     */
    public static void getCaptcha(String phone, String type, String device, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/get_captcha", new RequestParams().sendVerifyCode(phone, type, device), responseHandler);
    }

    public static void resetPassword(String phone, String captcha, String password, String device, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/reset_password", new RequestParams().resetPassword(phone, captcha, password, device), responseHandler);
    }

    /**
     * Endpoints that need no user data, such as this one, use createBaseParams, so only what that
     * builder supplies is sent.
     */
    public static void getBorrowTypes(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/borrow_type", new RequestParams().createBaseParams(), responseHandler);
    }

    public static void getAds(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/get_ads", new RequestParams().createBaseParams(), responseHandler);
    }

    /**
     * start, count and product are forwarded to getProductList without any range check, so zero or
     * negative values are posted as they are.
     */
    public static void getInvestmentList(int start, int count, int product, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/investment_list", new RequestParams().getProductList(start, count, product), responseHandler);
    }

    public static void getInvestmentDetail(String id, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/investment_detail", new RequestParams().getProductDetail(id), responseHandler);
    }

    public static void getContractAgreement(String userid, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/contract_agreement", new RequestParams().getProductDetail(userid), responseHandler);
    }

    /**
     * id and start are forwarded to getProductBids unchanged.
     */
    public static void getInvestRecord(String id, int start, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/invest_record", new RequestParams().getProductBids(id, start), responseHandler);
    }

    /**
     * Uses the getUserInfo builder, which getBankList also uses, so both requests carry the same
     * parameter set for a given user id.
     */
    public static void getUserBalance(String uid, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user_balance", new RequestParams().getUserInfo(uid), responseHandler);
    }

    /**
     * amount is sent as a String exactly as supplied; no parsing or validation happens before
     * posting, so formatting it is left to the caller.
     */
    public static void gotoBid(String uid, String productId, String amount, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/goto_bid", new RequestParams().placeBid(uid, productId, amount), responseHandler);
    }

    /**
     * The old and new passwords travel together in one changePassword request; they are not
     * compared locally.
     */
    public static void modifyPassword(String userId, String prevPassword, String password, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/modify_password", new RequestParams().changePassword(userId, prevPassword, password), responseHandler);
    }


    /**
     * The new phone, captcha, password and device id all go into a single changePhone call along
     * with userId.
     */
    public static void modifyPhone(String userId, String newPhone, String captcha, String password, String deviceId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/modify_phone", new RequestParams().changePhone(userId, newPhone, captcha, password, deviceId), responseHandler);
    }

    public static void realnameAuth(String userId, String chineseName, String cardID, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/realname_auth", new RequestParams().verifyRealName(userId, chineseName, cardID), responseHandler);
    }

    public static void getRealname(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/get_realname", new RequestParams().getAccountSummary(userId), responseHandler);
    }

    public static void getBaseInfo(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/get_baseInfo", new RequestParams().getUserBalance(userId), responseHandler);
    }

    /**
     * getAccountDetail and accountRecharge both build their parameters with getUserStatus and
     * differ only in the endpoint path.
     */
    public static void getAccountDetail(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/account_detail", new RequestParams().getUserStatus(userId), responseHandler);
    }

    /**
     * Only start is forwarded to getTransactionRecords; unlike getFinancial, no count is passed.
     */
    public static void getMoneyRecord(String userId, int start, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/money_record", new RequestParams().getTransactionRecords(userId, start), responseHandler);
    }

    /**
     * Takes both start and count, which go to getWealthRecords unchanged.
     */
    public static void getFinancial(String userId, int start, int count, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/financial", new RequestParams().getWealthRecords(userId, start, count), responseHandler);
    }

    public static void getBidding(String userId, int start, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/bidding", new RequestParams().getInvestRecords(userId, start), responseHandler);
    }

    public static void getMyBankCard(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/my_bankCard", new RequestParams().getBankList(userId), responseHandler);
    }

    /**
     * amount travels as a String to getBankCardDetail and is not converted to a number here.
     */
    public static void getCanWithdraw(String userId, String amount, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/get_can_withdraw", new RequestParams().getBankCardDetail(userId, amount), responseHandler);
    }

    public static void addBank(String userId, String cardNo, String cardId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/add_bank", new RequestParams().bindBankCard(userId, cardNo, cardId), responseHandler);
    }

    public static void getSupportBank(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/support_bank", new RequestParams().createBaseParams(), responseHandler);
    }

    /**
     * Sends only userId and cardNo through unbindBankCard; no cardId is needed, unlike addBank.
     */
    public static void deleteBank(String userId, String cardNo, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/delete_bank", new RequestParams().unbindBankCard(userId, cardNo), responseHandler);
    }

    public static void wealthDeposit(String userId, String title, String password, String product_id, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/wealth_deposit", new RequestParams().recharge(userId, title, password, product_id), responseHandler);
    }

    public static void getAboutMe(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/about_me", new RequestParams().createBaseParams(), responseHandler);
    }

    /**
     * getRedPacket and getRedPacketByCode post to the same /account/red_packet path. Only the
     * parameters differ: getRedPacketList with a start offset here, and openRedPacket with a
     * password there.
     */
    public static void getRedPacket(String uid, int start, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/red_packet", new RequestParams().getRedPacketList(uid, start), responseHandler);
    }

    public static void getRedPacketByCode(String userId, String password, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/red_packet", new RequestParams().openRedPacket(userId, password), responseHandler);
    }

    public static void useRedPacket(String userId, String redpacketId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/use_redPacket", new RequestParams().getRedPacketDetail(userId, redpacketId), responseHandler);
    }

    public static void getMessages(String userId, int start, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/message", new RequestParams().getRedPacketRecords(userId, start), responseHandler);
    }

    public static void getMessageDetail(String userId, String messageId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/messageDetail", new RequestParams().readMessage(userId, messageId), responseHandler);
    }

    public static void getMessageInfo(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/message_info", new RequestParams().createBaseParams(), responseHandler);
    }

    /**
     * Sends only createBaseParams; this method adds no local version number of its own.
     */
    public static void checkUpdate(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/update/version", new RequestParams().createBaseParams(), responseHandler);
    }

    public static void accountRecharge(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/account/recharge", new RequestParams().getUserStatus(userId), responseHandler);
    }

    public static void getRepayMode(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/repay_mode", new RequestParams().createBaseParams(), responseHandler);
    }

    /**
     * All ten loan fields go to publishLoan in the same order as this method's arguments. period
     * and province_id are ints, and the rest are Strings.
     */
    public static void borrow(String userId, String name, String amount, int period, String contract_id, String repay_mode, int province_id, String city, String address, String cardId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/borrowing", new RequestParams().publishLoan(userId, name, amount, period, contract_id, repay_mode, province_id, city, address, cardId), responseHandler);
    }

    public static void getAutoInvestSetting(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/get_autoInvestSetting", new RequestParams().getMyLoans(userId), responseHandler);
    }

    /**
     * day is an int and success a boolean, while min_amount, min_aprilise, max_aprilise, deadline,
     * hour and minute are Strings. All nine are forwarded in order to RequestParams.setAutoInvest.
     */
    public static void setAutoInvest(String userId, int day, String min_amount, String min_aprilise, String max_aprilise, String deadline, String hour, String minute, boolean success, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/autoInvest_set", new RequestParams().setAutoInvest(userId, day, min_amount, min_aprilise, max_aprilise, deadline, hour, minute, success), responseHandler);
    }

    /**
     * positive and back are passed to changePhoneByIdentity as Strings along with cardId and
     * phone.
     */
    public static void changePhoneFromCardId(String userId, String cardId, String phone, String positive, String back, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/change_phone_from_cardid", new RequestParams().changePhoneByIdentity(userId, cardId, phone, positive, back), responseHandler);
    }

    public static void getServiceTerms(ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/service_terms", new RequestParams().createBaseParams(), responseHandler);
    }

    public static void getMaxWithdraw(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/get_max_withdraw", new RequestParams().getBankInfo(userId), responseHandler);
    }

    /**
     * The image content travels as the String fileBytesStr inside ordinary form parameters,
     * alongside fileName; nothing here encodes or checks it.
     */
    public static void changeAvatar(String userId, String fileName, String fileBytesStr, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/change_avatar", new RequestParams().uploadAvatar(userId, fileName, fileBytesStr), responseHandler);
    }

    public static void getBankList(String userId, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/bank_list", new RequestParams().getUserInfo(userId), responseHandler);
    }

    /**
     * amount, type, cardNo, identity and phone go into one payWithBankCard request; none are
     * validated here.
     */
    public static void userRecharge(String userId, String amount, String type, String cardNo, String identity, String phone, ResponseHandlerInterface responseHandler) throws JSONException {
        HttpHelper.postLogged(BASE_URL + "/user/recharge", new RequestParams().payWithBankCard(userId, amount, type, cardNo, identity, phone), responseHandler);
    }
}
