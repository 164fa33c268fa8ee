/*
 * Declares the Jackson data classes that JSON replies from the app's server API are read into,
 * with no logic of their own. Every class named ...Response is a wrapper with the same three keys,
 * data, msg and is_success. These wrappers differ only in what data holds: a nested payload
 * object, an ArrayList of items, a plain String or an untyped Object. Jackson builds each class
 * through its implicit no-arg constructor and fills its public fields. It matches JSON keys to the
 * exact strings in @JsonProperty, not to the Java field names. All classes but the two version
 * types ignore keys they do not declare.
 */
package com.fentaria.android.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds no fields or methods of its own and only groups the nested classes. These are static so
 * Jackson can build each one through its no-arg constructor without an enclosing ApiModels
 * instance.
 */
public class ApiModels {

    // =========================
    // Response wrappers and their payloads (payment order / bound banks / avatar / withdraw limit / terms / auto invest / repay mode / recharge / version / messages / packets / me / banks / bank cards)
    // =========================

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaymentOrder implements Serializable {
        /**
         * Every field is a String, so values keep the exact text the server sent: an amount sent
         * as "10.00" stays "10.00" instead of becoming a double 10.0. The class is Serializable
         * but declares no serialVersionUID, so its serial form is tied to the field layout. Adding
         * or renaming a field therefore makes copies serialized before the change fail to read
         * back.
         */
        @JsonProperty("busi_partner")
        public String busiPartner;

        @JsonProperty("no_order")
        public String noOrder;

        @JsonProperty("dt_order")
        public String dtOrder;

        @JsonProperty("name_goods")
        public String nameGoods;

        @JsonProperty("money_order")
        public String moneyOrder;

        @JsonProperty("notify_url")
        public String notifyUrl;

        @JsonProperty("risk_item")
        public String riskItem;

        @JsonProperty("oid_partner")
        public String oidPartner;

        @JsonProperty("user_id")
        public String userId;

        @JsonProperty("sign_type")
        public String signType;

        @JsonProperty("sign")
        public String sign;

        @JsonProperty("version")
        public String version;

        @JsonProperty("timestamp")
        public String timestamp;

        @JsonProperty("acct_name")
        public String acctName;

        @JsonProperty("id_no")
        public String idNo;

        @JsonProperty("id_type")
        public String idType;

        @JsonProperty("card_no")
        public String cardNo;

        @JsonProperty("no_agree")
        public String noAgree;

        @JsonProperty("bank_code")
        public String bankCode;
    }

    /**
     * If the reply has no data key, or data is null, the data field stays null. Code reading a
     * field such as data.noOrder must check data first.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaymentOrderResponse {
        @JsonProperty("data")
        public PaymentOrder data;

        @JsonProperty("msg")
        public String msg;

        /**
         * This is a primitive boolean, so when the key is absent it keeps false. A reply lacking
         * is_success then looks the same as one reporting failure, and this holds for every
         * wrapper in this class.
         */
        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Serializable, so a bank entry can be written out with Java serialization. no_agree and
     * bank_code are read from the same JSON keys that PaymentOrder uses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BoundBank implements Serializable {
        @JsonProperty("bank_image_url")
        public String bankImageUrl;

        @JsonProperty("bank_name")
        public String bankName;

        @JsonProperty("no_agree")
        public String noAgree;

        @JsonProperty("bank_no")
        public String bankNo;

        @JsonProperty("bank_code")
        public String bankCode;
    }

    /**
     * An absent or null data key leaves the list null, while an empty JSON array gives an empty
     * ArrayList. Callers iterating the banks need to handle both.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BoundBankListResponse {
        @JsonProperty("data")
        public ArrayList<BoundBank> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Only avatar_url is read; with ignoreUnknown, any other keys inside data are dropped rather
     * than failing the whole reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AvatarData {
        @JsonProperty("avatar_url")
        public String avatarUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AvatarResponse {
        @JsonProperty("data")
        public AvatarData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * The limit arrives as text and nothing here checks that it is numeric. A value like "1,000"
     * reaches callers unchanged, and any parsing into a number happens outside this class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WithdrawLimit {
        @JsonProperty("max_withdraw_amount")
        public String maxWithdrawAmount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WithdrawLimitResponse {
        @JsonProperty("data")
        public WithdrawLimit data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TermsData {
        @JsonProperty("terms_url")
        public String termsUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TermsResponse {
        @JsonProperty("data")
        public TermsData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Here data is a String, which fits replies whose data is a scalar. By Jackson's default
     * coercion a JSON number or boolean is taken as its text, so 5 becomes "5".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StringDataResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * auto_type is an int, so an absent key leaves 0, which reads the same as a sent 0. The
     * amount, day and rate bounds stay Strings and are not checked against each other here, so a
     * begin value above its end passes through as sent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AutoInvestPlan {
        @JsonProperty("auto_type")
        public int autoType;

        @JsonProperty("is_using")
        public boolean isUsing;

        @JsonProperty("auto_amount")
        public String autoAmount;

        @JsonProperty("day_begin")
        public String dayBegin;

        @JsonProperty("rate_end")
        public String rateEnd;

        @JsonProperty("repayMode_id")
        public String repayModeId;

        @JsonProperty("day_end")
        public String dayEnd;

        @JsonProperty("rate_begin")
        public String rateBegin;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AutoInvestPlanResponse {
        @JsonProperty("data")
        public AutoInvestPlan data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Has the same three fields as StringDataResponse and the other String-data wrappers in this
     * class, so one reply maps equally into any of them. They are still separate types, so a
     * change to one does not reach the others.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TextDataResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * repay_type is an int, so a missing key leaves 0. A text value that is not a number there
     * fails the mapping of the whole reply instead of leaving the field empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RepayMode {
        @JsonProperty("repay_type")
        public int repayType;

        @JsonProperty("repay_mode")
        public String repayMode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RepayModeListResponse {
        @JsonProperty("data")
        public ArrayList<RepayMode> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RechargeData {
        @JsonProperty("recharge_url")
        public String rechargeUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RechargeResponse {
        @JsonProperty("data")
        public RechargeData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Unlike the other classes, this one and VersionInfo carry no ignoreUnknown annotation.
     * Whether an extra key in the reply is skipped or rejected therefore depends on how the
     * ObjectMapper reading it is configured.
     */
    public static class VersionResponse {
        @JsonProperty("data")
        public VersionInfo data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    public static class VersionInfo {
        @JsonProperty("version_name")
        public String versionName;

        /**
         * An absent version_code leaves 0, which is below any positive version code.
         */
        @JsonProperty("version_code")
        public int versionCode;

        @JsonProperty("version_desc")
        public String versionDesc;

        @JsonProperty("url")
        public String url;

        /**
         * A boxed Boolean rather than boolean, so it is null when the key is missing or null.
         * Unboxing it in an if or assigning it to a boolean then throws NullPointerException
         * unless null is checked first, for example with Boolean.TRUE.equals(forceUpdate).
         */
        @JsonProperty("force_update")
        public Boolean forceUpdate;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MsgData {
        @JsonProperty("msg_url")
        public String msgUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MsgResponse {
        @JsonProperty("data")
        public MsgData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MsgHtml {
        @JsonProperty("msg_htmlStr")
        public String msgHtmlStr;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MsgHtmlResponse {
        @JsonProperty("data")
        public MsgHtml data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * message_time is kept as the server's text, not parsed into a date type. Ordering messages by
     * time needs parsing first, because comparing the raw strings only sorts correctly when the
     * format has fixed width.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message2 {
        @JsonProperty("message_id")
        public String messageId;

        @JsonProperty("message_time")
        public String messageTime;

        @JsonProperty("message_title")
        public String messageTitle;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MessageListResponse {
        @JsonProperty("data")
        public ArrayList<Message2> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Declares its fields in a different order from the other wrappers, which makes no difference:
     * Jackson matches by key, not position.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultStringResponse {
        @JsonProperty("is_success")
        public boolean isSuccess;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("data")
        public String data;
    }

    /**
     * packet_amount and packet_limit are Strings, so an amount like "5.00" keeps its text.
     * packet_id is also a String, so ids with leading zeros are not altered.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Packet {
        @JsonProperty("packet_name")
        public String packetName;

        @JsonProperty("packet_amount")
        public String packetAmount;

        @JsonProperty("packet_id")
        public String packetId;

        @JsonProperty("packet_rule")
        public String packetRule;

        @JsonProperty("packet_limit")
        public String packetLimit;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PacketListResponse {
        @JsonProperty("data")
        public ArrayList<Packet> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * The reply to using a red packet. Only is_success and msg are read; a scalar data value is
     * kept as text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusDataResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MeData {
        @JsonProperty("me_url")
        public String meUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MeResponse {
        @JsonProperty("data")
        public MeData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FlagStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Serializable, holding only a code and a name under the same bank_code and bank_name keys
     * that BoundBank and BankCard use.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BankItem implements Serializable {
        @JsonProperty("bank_code")
        public String bankCode;

        @JsonProperty("bank_name")
        public String bankName;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BankListResponse {
        @JsonProperty("data")
        public ArrayList<BankItem> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MessageStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * can_withdraw is a String, not a boolean, so callers compare its text; a JSON true arrives as
     * "true".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Withdrawable {
        @JsonProperty("can_withdraw")
        public String canWithdraw;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WithdrawableResponse {
        @JsonProperty("data")
        public Withdrawable data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Serializable. can_delete is a primitive boolean, so a card whose reply omits the key reads
     * as false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BankCard implements Serializable {
        @JsonProperty("bank_image_url")
        public String bankImageUrl;

        @JsonProperty("bank_type")
        public String bankType;

        @JsonProperty("my_bank_id")
        public String myBankId;

        @JsonProperty("bank_name")
        public String bankName;

        @JsonProperty("can_delete")
        public boolean canDelete;

        /**
         * tail_num is a String, so a tail such as "0123" keeps its leading zero; mapping it to an
         * int would turn it into 123.
         */
        @JsonProperty("tail_num")
        public String tailNum;

        @JsonProperty("bank_code")
        public String bankCode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BankCardListResponse {
        @JsonProperty("data")
        public ArrayList<BankCard> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    // =========================
    // Records / statements (invest records / invest details / cash flows / account summary / user info)
    // =========================

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestRecord {
        @JsonProperty("invest_amount")
        public String investAmount;

        @JsonProperty("trade_time")
        public String tradeTime;

        @JsonProperty("state")
        public String state;

        @JsonProperty("rate")
        public String rate;

        @JsonProperty("serial_number")
        public String serialNumber;

        @JsonProperty("repay_mode")
        public String repayMode;

        @JsonProperty("repay_limit")
        public String repayLimit;

        /**
         * The JSON key is matched exactly as spelled in the annotation, while the Java field uses
         * a different spelling. Renaming the Java field is harmless, but changing the key string
         * stops this value from being filled.
         */
        @JsonProperty("recerveable_amout")
        public String recerveableAmount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestRecordListResponse {
        @JsonProperty("data")
        public ArrayList<InvestRecord> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Shares several keys with InvestRecord, including the same recerveable_amout key, and adds
     * collect_date, notRec_amount and effective_date. The two are separate classes, so a key
     * change has to be made in both.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestDetail {
        @JsonProperty("invest_amount")
        public String investAmount;

        @JsonProperty("collect_date")
        public String collectDate;

        @JsonProperty("rate")
        public String rate;

        @JsonProperty("serial_number")
        public String serialNumber;

        @JsonProperty("repay_mode")
        public String repayMode;

        @JsonProperty("repay_limit")
        public String repayLimit;

        @JsonProperty("recerveable_amout")
        public String recerveableAmount;

        @JsonProperty("notRec_amount")
        public String notRecAmount;

        @JsonProperty("effective_date")
        public String effectiveDate;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestDetailListResponse {
        @JsonProperty("data")
        public ArrayList<InvestDetail> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * in_or_ex is free text, not an enum or boolean, so any value the server sends is accepted and
     * callers must handle values they do not expect.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CashFlow {
        @JsonProperty("in_or_ex")
        public String inOrEx;

        @JsonProperty("trade_time")
        public String tradeTime;

        @JsonProperty("explain_info")
        public String explainInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CashFlowListResponse {
        @JsonProperty("data")
        public ArrayList<CashFlow> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountSummary {
        @JsonProperty("have_accrue")
        public String haveAccrue;

        @JsonProperty("loan_amount")
        public String loanAmount;

        @JsonProperty("accrue_ex")
        public String accrueEx;

        @JsonProperty("usable")
        public String usable;

        @JsonProperty("top_up_amount")
        public String topUpAmount;

        @JsonProperty("regret_margin")
        public String regretMargin;

        @JsonProperty("overdue_amount")
        public String overdueAmount;

        @JsonProperty("catch_amount")
        public String catchAmount;

        @JsonProperty("will_capital")
        public String willCapital;

        @JsonProperty("overdue_repay")
        public String overdueRepay;

        @JsonProperty("will_repay_date")
        public String willRepayDate;

        @JsonProperty("borrow_amount")
        public String borrowAmount;

        @JsonProperty("also_amount")
        public String alsoAmount;

        @JsonProperty("willAlso_amount")
        public String willAlsoAmount;

        @JsonProperty("freeze")
        public String freeze;

        @JsonProperty("total")
        public String total;

        @JsonProperty("bitFreeze")
        public String bitFreeze;

        @JsonProperty("catchFreeze")
        public String catchFreeze;

        @JsonProperty("will_accrue")
        public String willAccrue;

        @JsonProperty("will_latest_date")
        public String willLatestDate;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountSummaryResponse {
        @JsonProperty("data")
        public AccountSummary data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * The flags isPhone, isRealname and isBank use camelCase keys and primitive booleans, so any
     * of them that is missing reads as false. can_cast and borrowed are Strings, not flags.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfo {
        @JsonProperty("isPhone")
        public boolean isPhone;

        @JsonProperty("can_cast")
        public String canCast;

        @JsonProperty("user_name")
        public String userName;

        @JsonProperty("isRealname")
        public boolean isRealname;

        @JsonProperty("isBank")
        public boolean isBank;

        @JsonProperty("borrowed")
        public String borrowed;

        /**
         * The key here is user_blance, whereas BalanceData reads the balance from user_balance, so
         * the two classes do not fill from the same reply key.
         */
        @JsonProperty("user_blance")
        public String userBalance;

        @JsonProperty("avatar_url")
        public String avatarUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfoResponse {
        @JsonProperty("data")
        public UserInfo data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    // =========================
    // Others (RealName / Generic responses etc.)
    // =========================

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RealNameData {
        /**
         * id_card here is a String, while ProductDetail maps the same key to a boolean, so each
         * class only fits the reply it is written for.
         */
        @JsonProperty("id_card")
        public String idCard;

        @JsonProperty("real_name")
        public String realName;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RealNameResponse {
        @JsonProperty("data")
        public RealNameData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NoticeStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExtraStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BalanceData {
        @JsonProperty("user_balance")
        public String userBalance;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BalanceResponse {
        @JsonProperty("data")
        public BalanceData data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Like ExtraStringResponse, NoticeStringResponse and ContentStringResponse above, this types
     * data as a String, so a reply whose data is a JSON object will not map into it.
     * ObjectResponse accepts data of any JSON shape.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OperationResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestItem {
        @JsonProperty("invest_name")
        public String investName;

        @JsonProperty("invest_amount")
        public String investAmount;

        @JsonProperty("invest_time")
        public String investTime;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InvestItemListResponse {
        @JsonProperty("data")
        public ArrayList<InvestItem> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * The keys are imageURL and imageName, with URL in capitals, while the Java field is imageUrl.
     * Only the annotation string decides which key fills it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageData {
        @JsonProperty("imageURL")
        public String imageUrl;

        @JsonProperty("imageName")
        public String imageName;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageListResponse {
        @JsonProperty("data")
        public ArrayList<ImageData> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Serializable. valid, base_data, id_card, income and phone are primitive booleans, so any of
     * them that is missing reads as false, while the amounts, rate and progress stay Strings as
     * sent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductDetail implements Serializable {
        @JsonProperty("valid")
        public boolean valid;

        @JsonProperty("loan_title")
        public String loanTitle;

        @JsonProperty("loan_deadline")
        public String loanDeadline;

        @JsonProperty("loan_money")
        public String loanMoney;

        @JsonProperty("loan_rate")
        public String loanRate;

        @JsonProperty("max_bid_amount")
        public String maxBidAmount;

        @JsonProperty("min_bid_amount")
        public String minBidAmount;

        @JsonProperty("bid_pen")
        public String bidPen;

        @JsonProperty("product_detailUrl")
        public String productDetailUrl;

        @JsonProperty("base_data")
        public boolean baseData;

        @JsonProperty("id_card")
        public boolean idCard;

        @JsonProperty("income")
        public boolean income;

        @JsonProperty("phone")
        public boolean phone;

        @JsonProperty("detail_progress")
        public String detailProgress;

        @JsonProperty("refund_way")
        public String refundWay;

        @JsonProperty("assure_company")
        public String assureCompany;

        @JsonProperty("failing_amount")
        public String failingAmount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductDetailResponse {
        @JsonProperty("data")
        public ProductDetail data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * product_limit and product_limitUnit are separate Strings, so the number and its unit are
     * read independently; nothing here joins or checks them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Product {
        @JsonProperty("product_id")
        public String productId;

        @JsonProperty("product_name")
        public String productName;

        @JsonProperty("product_amount")
        public String productAmount;

        @JsonProperty("product_rate")
        public String productRate;

        @JsonProperty("product_limit")
        public String productLimit;

        @JsonProperty("product_limitUnit")
        public String productLimitUnit;

        @JsonProperty("product_progress")
        public String productProgress;

        @JsonProperty("loan_way")
        public String loanWay;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductListResponse {
        @JsonProperty("data")
        public ArrayList<Product> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * ad_id is an int, so a missing id reads as 0. The image key adImageURL is camelCase while
     * ad_url is snake_case.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdItem {
        @JsonProperty("adImageURL")
        public String adImageUrl;

        @JsonProperty("ad_id")
        public int adId;

        @JsonProperty("ad_url")
        public String adUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdListResponse {
        @JsonProperty("data")
        public ArrayList<AdItem> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * Serializable with an int type_id, so a type_id missing from the reply leaves 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductType implements Serializable {
        @JsonProperty("type_id")
        public int typeId;

        @JsonProperty("type_name")
        public String typeName;

        @JsonProperty("type_description")
        public String typeDescription;

        @JsonProperty("type_state")
        public String typeState;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductTypeListResponse {
        @JsonProperty("data")
        public ArrayList<ProductType> data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlainStringResponse {
        @JsonProperty("data")
        public String data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * id is an int and verify_code a String. Keeping the code as a String preserves leading zeros,
     * so "0042" is not turned into 42.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VerifyCode {
        @JsonProperty("id")
        public int id;

        @JsonProperty("verify_code")
        public String verifyCode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VerifyCodeResponse {
        @JsonProperty("data")
        public VerifyCode data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * uid is an int here, while AuthUser reads the same uid key into a String. A uid sent as
     * non-numeric text therefore fails this class but not AuthUser, and a missing login_counts
     * reads as 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserProfile {
        @JsonProperty("uid")
        public int uid;

        @JsonProperty("mobile")
        public String mobile;

        @JsonProperty("nickname")
        public String nickname;

        @JsonProperty("truename")
        public String truename;

        @JsonProperty("login_counts")
        public int loginCounts;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserProfileResponse {
        @JsonProperty("data")
        public UserProfile data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * isAuth is a primitive boolean, so an absent key reads as false, and uid is kept as text
     * rather than a number.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AuthUser {
        @JsonProperty("uid")
        public String uid;

        @JsonProperty("true_name")
        public String trueName;

        @JsonProperty("mobile")
        public String mobile;

        @JsonProperty("isAuth")
        public boolean isAuth;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AuthUserResponse {
        @JsonProperty("data")
        public AuthUser data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }

    /**
     * data is typed as Object, so Jackson picks a type from the JSON itself. An object becomes a
     * LinkedHashMap, an array an ArrayList and a string a String; a number becomes an Integer,
     * Long, BigInteger or Double, true or false a Boolean, and null stays null. Callers must check
     * the runtime type before casting.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ObjectResponse {
        @JsonProperty("data")
        public Object data;

        @JsonProperty("msg")
        public String msg;

        @JsonProperty("is_success")
        public boolean isSuccess;
    }
}
