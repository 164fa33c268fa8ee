/*
 * Produces the form fields for the app's HTTP API calls as instances of the loopj client's
 * RequestParams. That type is always written fully qualified because it shares its simple name
 * with this class. Each method works on its own: it creates a new parameter object and a new
 * string list, formats the current time once, passes the list to Api.sign and puts the result
 * under "sign". No method reads anything another method leaves behind, so calls can come in any
 * order. The dp field is the only instance state.
 */
package com.fentaria.android.api;

import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.data.DataPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Builds the parameter object for each API call. Every builder follows one pattern: put each field
 * into the HTTP client's RequestParams, mirror it as "key=value" in listStr with the same key and
 * the same text, add the shared timestamp, then add the sign computed over the list. Changing a key
 * or a value on one side only breaks the match between what is sent and what is signed.
 */
public class RequestParams {

	/**
	 * Initialized from CfbbApplication.getInstance() whenever this class is instantiated. None of
	 * the builder methods read it, so every request field comes only from method arguments and the
	 * clock.
	 */
	private DataPreference dp = new DataPreference(CfbbApplication.getInstance());

	/**
	 * Smallest signed request: only "time" and "sign". The list handed to Api.sign holds the
	 * single "time=..." entry, so the sign depends only on the current second.
	 */
	public com.loopj.android.http.RequestParams createBaseParams() throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		List<String> listStr = new ArrayList<String>();
		// Pattern letters: yyyy is the year, MM the month, dd the day, kk the hour in the 1–24
		// range, mm the minutes and ss the seconds, each zero-padded. Because of kk, the midnight
		// hour prints as "24" rather than "00". For example, 00:07:30 ends in "240730" instead of
		// "000730". The formatter uses the device's default time zone, so two devices in different
		// zones produce different text for the same instant.
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		// The same timestamp variable goes into the list here and into params a few steps later.
		// The signed time and the sent time therefore cannot differ, even if the clock ticks over
		// a second in between.
		listStr.add("time=" + timestamp);
		params.put("time", timestamp);
		// Api.sign sees only the "key=value" strings, never params itself. Any field put into
		// params without a matching list entry is sent but not reflected in the sign. "sign" is
		// added after signing, so it never appears in the list it is computed from.
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 登录
	 * 
	 * @param userId
	 * @param userPwd
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams login(String userId, String userPwd) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Login uses the key "username", while register and resetPassword use "user_name". The
		// keys are not interchangeable between calls, and each list entry must repeat the exact
		// key used in its put.
		params.put("username", userId);
		params.put("password", userPwd);

		// List entries are built by plain string concatenation with no escaping. A value
		// containing '=' or '&' enters the signed text as it is, and a null argument becomes the
		// text "null" (for example "username=null").
		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("username=" + userId);
		listStr.add("password=" + userPwd);

		// "time" is put into params last but listed first in listStr. params carries no ordering
		// for signing; only the order of the list reaches Api.sign. Any reordering therefore
		// matters only on the list side.
		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 注册
	 * 
	 * @param userName
	 * @param userPwd
	 * @param userPhone
	 * @param verifyCode
	 * @param referrerPhone
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams register(String userName, String userPwd, String userPhone,
			String verifyCode, String referrerPhone) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Argument names and wire keys differ here: userPhone goes out as "mobile", verifyCode as
		// "verify_code" and userName as "user_name". Together with time, the list ends up with six
		// entries.
		params.put("mobile", userPhone);
		params.put("verify_code", verifyCode);
		params.put("user_name", userName);
		params.put("password", userPwd);
		params.put("referrer_phone", referrerPhone);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		// The list starts with "time" and then follows the same order as the puts. Adding a field
		// means adding both a put and a list entry with identical key text.
		listStr.add("time=" + timestamp);
		listStr.add("mobile=" + userPhone);
		listStr.add("verify_code=" + verifyCode);
		listStr.add("user_name=" + userName);
		listStr.add("password=" + userPwd);
		listStr.add("referrer_phone=" + referrerPhone);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取不同类型的动态密码
	 * 
	 * @param userName
	 * @param userPhone
	 * @param sendType
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams sendVerifyCode(String userName, String userPhone, String sendType)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Only the exact string "23" adds a username. Any other sendType leaves username out of
		// both params and the list. A null sendType throws NullPointerException here, before
		// anything is built.
		if (sendType.equals("23")) {
			params.put("username", userName);
		}
		params.put("mobile", userPhone);
		params.put("type", sendType);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		// The "23" test is repeated so the list mirrors params. With type "23" the list holds four
		// entries: time, username, mobile and type. Any other type gives three. If the condition
		// changes, it must change in both places together.
		if (sendType.equals("23")) {
			listStr.add("username=" + userName);
		}
		listStr.add("mobile=" + userPhone);
		listStr.add("type=" + sendType);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 重置密码
	 * 
	 * @param userName
	 * @param newPwd
	 * @param verifyCode
	 * @param userPhone
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams resetPassword(String userName, String newPwd, String verifyCode,
			String userPhone) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// The new password travels under "new_password", the same key changePassword uses. The
		// verification code goes under "verify_code", as in register.
		params.put("user_name", userName);
		params.put("new_password", newPwd);
		params.put("verify_code", verifyCode);
		params.put("mobile", userPhone);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		// The list order here is time, user_name, mobile, new_password, verify_code, while mobile
		// was put last into params. The two sides hold the same pairs; only the list order reaches
		// the sign.
		listStr.add("time=" + timestamp);
		listStr.add("user_name=" + userName);
		listStr.add("mobile=" + userPhone);
		listStr.add("new_password=" + newPwd);
		listStr.add("verify_code=" + verifyCode);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 交易密码修改
	 * 
	 * @param oldPassword
	 * @param newPassword
	 * @param confirmPassword
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams changeTradePassword(String oldPassword, String newPassword,
			String confirmPassword) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Trade-password keys are the short "old_pwd", "pwd" and "repwd", unlike the
		// "old_password"/"new_password" pair in changePassword. This method does not compare
		// newPassword with confirmPassword; both are sent exactly as given.
		params.put("old_pwd", oldPassword);
		params.put("pwd", newPassword);
		params.put("repwd", confirmPassword);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("old_pwd=" + oldPassword);
		listStr.add("pwd=" + newPassword);
		listStr.add("repwd=" + confirmPassword);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取产品列表
	 * 
	 * @param productType
	 * @param sort
	 * @param productPageIndex
	 * @return
	 */
	public com.loopj.android.http.RequestParams getProductList(int productType, int sort, int productPageIndex)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// The int arguments go through the loopj put overload for int, which stores the decimal
		// text. The list side uses String.valueOf, so both produce the same digits, for example
		// "3" for productType 3.
		params.put("type_id", productType);
		params.put("product_sort", sort);
		// product_desc is fixed at 0 and never taken from an argument. The list mirrors it with
		// the literal "0". Example: productType 3, sort 1 and page 2 give the entries time,
		// "type_id=3", "product_sort=1", "product_desc=0" and "product_pageIndex=2".
		params.put("product_desc", 0);
		params.put("product_pageIndex", productPageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("type_id=" + String.valueOf(productType));
		listStr.add("product_sort=" + String.valueOf(sort));
		listStr.add("product_desc=" + "0");
		listStr.add("product_pageIndex=" + String.valueOf(productPageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取产品详情
	 * 
	 * @param productId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getProductDetail(String productId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// productId is a String here, so it is sent and signed exactly as the caller formatted it.
		// No parsing or trimming happens before it enters the list.
		params.put("product_id", productId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("product_id=" + productId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取投标记录
	 * 
	 * @param productId
	 * @param productPageIndex
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getProductBids(String productId, int productPageIndex)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("product_id", productId);
		// Paging for bids uses the key "product_pageIndex", matching getProductList. The account
		// record lists use plain "pageIndex" instead.
		params.put("product_pageIndex", productPageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("product_id=" + productId);
		listStr.add("product_pageIndex=" + String.valueOf(productPageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getUserInfo(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// getUserInfo, getAccountSummary, getUserBalance, getUserStatus, getBankList and
		// getMyLoans all build the same pair of fields, user_id and time. Given the same userId
		// within the same second, they produce identical parameters and identical signs.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 投标
	 * 
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams placeBid(String userId, String productId, String bidMoney)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("user_id", userId);
		params.put("product_id", productId);
		// bidMoney is a String, sent and signed exactly as written by the caller. "100" and
		// "100.00" are therefore different sign inputs, even though they name the same amount.
		params.put("bid_money", bidMoney);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("product_id=" + productId);
		listStr.add("bid_money=" + bidMoney);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 登录之后密码修改
	 * 
	 * @param userId
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams changePassword(String userId, String oldPassword,
			String newPassword) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Unlike changeTradePassword, this call names the user explicitly with "user_id". It
		// carries no confirmation field: only the old and new password.
		params.put("user_id", userId);
		params.put("old_password", oldPassword);
		params.put("new_password", newPassword);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("old_password=" + oldPassword);
		listStr.add("new_password=" + newPassword);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 修改手机号
	 * 
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams changePhone(String userId, String oldMobile, String oldVerCode,
			String newMobile, String newVerCode) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// Two phone/code pairs are sent under distinct keys: "old_phone"/"old_vercode" and
		// "new_phone"/"new_vercode". The list repeats them in the same order after time, giving
		// six entries in total.
		params.put("user_id", userId);
		params.put("old_phone", oldMobile);
		params.put("old_vercode", oldVerCode);
		params.put("new_phone", newMobile);
		params.put("new_vercode", newVerCode);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("old_phone=" + oldMobile);
		listStr.add("old_vercode=" + oldVerCode);
		listStr.add("new_phone=" + newMobile);
		listStr.add("new_vercode=" + newVerCode);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 设置用户的真实姓名
	 * 
	 * @param userId
	 * @param realName
	 * @param cardId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams verifyRealName(String userId, String realName, String cardId)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("user_id", userId);
		// The real name and the identity number are put into params and the list as given. Any
		// characters outside ASCII reach Api.sign unchanged as Java strings.
		params.put("real_name", realName);
		params.put("id_card", cardId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("real_name=" + realName);
		listStr.add("id_card=" + cardId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取账号总览信息
	 * 
	 * @return
	 */
	public com.loopj.android.http.RequestParams getAccountSummary(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// Only user_id is sent, with no page or filter. The whole request is therefore determined
		// by userId and the current second.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取账户余额
	 * 
	 * @return
	 */
	public com.loopj.android.http.RequestParams getUserBalance(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// Same field set as getAccountSummary; the parameter object alone does not tell these two
		// requests apart.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取用户 绑卡和电子帐户状态
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getUserStatus(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// Also just user_id plus time. Because the key set is identical to the other single-user
		// calls, a sign captured from one of them covers the same pairs as the others at that
		// second.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 读取交易记录
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getTransactionRecords(String userId, int pageIndex)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// pageIndex is an int converted with String.valueOf on the list side. Page 0 signs as
		// "pageIndex=0" and a negative page as, for example, "pageIndex=-1", since nothing here
		// checks the range.
		params.put("pageIndex", pageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("pageIndex=" + String.valueOf(pageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 读取财富记录
	 * 
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getWealthRecords(String userId, int wealth_type, int pageIndex)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Two ints are sent, wealth_type and pageIndex, each mirrored through String.valueOf. With
		// wealth_type 2 and page 1, the list reads time, "user_id=...", "wealth_type=2",
		// "pageIndex=1".
		params.put("wealth_type", wealth_type);
		params.put("pageIndex", pageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("wealth_type=" + String.valueOf(wealth_type));
		listStr.add("pageIndex=" + String.valueOf(pageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 读取投资（出借）记录
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getInvestRecords(String userId, int pageIndex) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Same shape as getTransactionRecords: user_id plus an int pageIndex under the plain
		// "pageIndex" key.
		params.put("pageIndex", pageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("pageIndex=" + String.valueOf(pageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取绑定的银行卡
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getBankList(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// Lists the user's cards with no paging argument, so the request carries only user_id and
		// time.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 查看绑定的银行卡信息
	 * 
	 * @param userId
	 * @param myBankId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getBankCardDetail(String userId, String myBankId)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// The card is chosen by "my_bank_id", the same key unbindBankCard and recharge use to
		// refer to an already bound card.
		params.put("my_bank_id", myBankId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("my_bank_id=" + myBankId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 绑定银行卡
	 * 
	 * @param userId
	 * @param bankCode
	 * @param bankNum
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams bindBankCard(String userId, String bankCode, String bankNum)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Binding sends the bank code under "bank_code" and the card number under "bank_num".
		// payWithBankCard reuses "bank_code" but names the card number "bank_card_no".
		params.put("bank_code", bankCode);
		params.put("bank_num", bankNum);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("bank_code=" + bankCode);
		listStr.add("bank_num=" + bankNum);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 解绑银行卡
	 * 
	 * @param userId
	 * @param myBankId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams unbindBankCard(String userId, String myBankId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Takes the same arguments and keys as getBankCardDetail. The parameter sets of the two
		// calls are identical for the same user, card and second.
		params.put("my_bank_id", myBankId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("my_bank_id=" + myBankId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 充值
	 * 
	 * @param userId
	 * @param myBankId
	 * @param depositAmount
	 * @param verCode
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams recharge(String userId, String myBankId, String depositAmount,
			String verCode) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		params.put("my_bank_id", myBankId);
		params.put("deposit_amount", depositAmount);
		// The code key here is the camel-case "verCode", unlike "verify_code" in register and
		// resetPassword. The exact spelling has to match on both sides, since the list copies it
		// verbatim.
		params.put("verCode", verCode);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("my_bank_id=" + myBankId);
		listStr.add("deposit_amount=" + depositAmount);
		listStr.add("verCode=" + verCode);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取红包列表
	 * 
	 * @param userId
	 * @param packetType
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getRedPacketList(String userId, int packetType)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// packetType is an int, mirrored as its decimal text through String.valueOf, so packet
		// type 1 signs as "packet_type=1".
		params.put("packet_type", packetType);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("packet_type=" + String.valueOf(packetType));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 开红包
	 * 
	 * @param userId
	 * @param packetId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams openRedPacket(String userId, String packetId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// openRedPacket and getRedPacketDetail send the same keys, user_id and packet_id, and
		// differ only in the method name. Their parameter objects are interchangeable.
		params.put("packet_id", packetId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("packet_id=" + packetId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取红包详情
	 * 
	 * @param userId
	 * @param packetId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getRedPacketDetail(String userId, String packetId)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		params.put("packet_id", packetId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("packet_id=" + packetId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 读取红包记录
	 * 
	 * @param userId
	 * @param pageIndex
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getRedPacketRecords(String userId, int pageIndex)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Red-packet history uses the plain "pageIndex" key, like the transaction and investment
		// record calls.
		params.put("pageIndex", pageIndex);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("pageIndex=" + String.valueOf(pageIndex));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 阅读消息
	 * 
	 * @param userId
	 * @param messageId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams readMessage(String userId, String messageId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Identifies the message by "message_id", sent and signed as the caller's string.
		params.put("message_id", messageId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("message_id=" + messageId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 发布贷款标
	 * 
	 * @param userId
	 * @param boTitle
	 * @param boAmount
	 * @param boType
	 * @param boTime
	 * @param boRate
	 * @param repayModeId
	 * @param boForDays
	 * @param area
	 * @param boDescribe
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams publishLoan(String userId, String boTitle, String boAmount,
			int boType, String boTime, String boRate, int repayModeId,
			String boForDays, String area, String boDescribe)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		params.put("bo_title", boTitle);
		params.put("bo_amount", boAmount);
		// boType and repayModeId are ints and are mirrored with String.valueOf. repayModeId goes
		// out under "repay_mode", not under its argument name. Together with time and the eight
		// other fields, the list ends up with eleven entries.
		params.put("bo_type", boType);
		params.put("bo_time", boTime);
		params.put("bo_rate", boRate);
		params.put("repay_mode", repayModeId);
		// The key "bo_ForDays" has mixed case and appears with the same spelling in the list. The
		// two spellings must stay identical, or the sent field and the signed field will describe
		// different keys.
		params.put("bo_ForDays", boForDays);
		params.put("area", area);
		params.put("bo_describe", boDescribe);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("bo_title=" + boTitle);
		listStr.add("bo_amount=" + boAmount);
		listStr.add("bo_type=" + String.valueOf(boType));
		listStr.add("bo_time=" + boTime);
		listStr.add("bo_rate=" + boRate);
		listStr.add("repay_mode=" + String.valueOf(repayModeId));
		listStr.add("bo_ForDays=" + boForDays);
		listStr.add("area=" + area);
		listStr.add("bo_describe=" + boDescribe);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取我的贷款列表
	 * 
	 * @param userId
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getMyLoans(String userId) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// Only user_id plus time, with no paging, so the whole list of the user's loans is
		// requested in one call.
		params.put("user_id", userId);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 设置自动投标
	 * 
	 * @param userId
	 * @param auto_type
	 * @param auto_amount
	 * @param rate_begin
	 * @param rate_end
	 * @param day_begin
	 * @param day_end
	 * @param repayMode_id
	 * @param is_using
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams setAutoInvest(String userId, int auto_type, String auto_amount,
			String rate_begin, String rate_end, String day_begin,
			String day_end, String repayMode_id, boolean is_using)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		params.put("auto_type", auto_type);
		params.put("auto_amount", auto_amount);
		params.put("rate_begin", rate_begin);
		params.put("rate_end", rate_end);
		params.put("day_begin", day_begin);
		params.put("day_end", day_end);
		params.put("repayMode_id", repayMode_id);

		// The boolean is boxed before the put. The list side uses String.valueOf(is_using), which
		// gives "true" or "false".
		params.put("is_using", Boolean.valueOf(is_using));

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("auto_type=" + String.valueOf(auto_type));
		listStr.add("auto_amount=" + auto_amount);
		listStr.add("rate_begin=" + rate_begin);
		listStr.add("rate_end=" + rate_end);
		listStr.add("day_begin=" + day_begin);
		listStr.add("day_end=" + day_end);
		// repayMode_id is already a String, so String.valueOf returns the same text, or "null"
		// when the argument is null. This keeps the list entry equal to the value put into params.
		listStr.add("repayMode_id=" + String.valueOf(repayMode_id));
		listStr.add("is_using=" + String.valueOf(is_using));

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 通过身份信息修改手机号
	 * 
	 * @param userId
	 * @param trueName
	 * @param cardId
	 * @param newPhone
	 * @param newPhoneVercode
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams changePhoneByIdentity(String userId, String trueName,
			String cardId, String newPhone, String newPhoneVercode)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// Identity fields use the "user_" prefix ("user_true_name", "user_cardid",
		// "user_new_phone"), while the code goes under "new_phone_vcode". These keys differ from
		// the "real_name"/"id_card" pair in verifyRealName.
		params.put("user_true_name", trueName);
		params.put("user_cardid", cardId);
		params.put("user_new_phone", newPhone);
		params.put("new_phone_vcode", newPhoneVercode);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("user_true_name=" + trueName);
		listStr.add("user_cardid=" + cardId);
		listStr.add("user_new_phone=" + newPhone);
		listStr.add("new_phone_vcode=" + newPhoneVercode);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 获取银行信息
	 * 
	 * @param bankCode
	 * @return
	 * @throws JSONException
	 */
	public com.loopj.android.http.RequestParams getBankInfo(String bankCode) throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// The argument is named bankCode but travels under the key "bank_id". The list entry uses
		// "bank_id" too, so both sides agree.
		params.put("bank_id", bankCode);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("bank_id=" + bankCode);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 上传头像
	 * 
	 * @param userId
	 * @param pic_base64_str
	 * @param fileTypeName
	 * @return
	 */
	public com.loopj.android.http.RequestParams uploadAvatar(String userId, String pic_base64_str,
			String fileTypeName) {
		// Unlike the other builders, this method does not declare JSONException, so callers need
		// no handler for it.
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		params.put("user_id", userId);
		// The whole base64 text of the picture is put into params and also concatenated into the
		// list. The input to Api.sign is therefore as long as the encoded image, which makes
		// signing cost grow with picture size.
		params.put("avatar_content", pic_base64_str);
		params.put("file_type_name", fileTypeName);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("user_id=" + userId);
		listStr.add("avatar_content=" + pic_base64_str);
		listStr.add("file_type_name=" + fileTypeName);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}

	/**
	 * 
	 * @param userId
	 * @param noAgree
	 * @param type
	 * @param bankCode
	 * @param amount
	 * @param bankCardNo
	 * @return
	 */
	public com.loopj.android.http.RequestParams payWithBankCard(String userId, String noAgree, String type,
			String bankCode, String amount, String bankCardNo)
			throws JSONException {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

		// no_agree is put first here. After time, the list follows exactly the same order as the
		// puts: no_agree, user_id, type, bank_code, amount, bank_card_no.
		params.put("no_agree", noAgree);
		params.put("user_id", userId);
		params.put("type", type);
		params.put("bank_code", bankCode);
		// amount is a String and is signed as written, so "50" and "50.0" give different sign
		// inputs. The card number goes under "bank_card_no", a different key from the "bank_num"
		// that bindBankCard uses.
		params.put("amount", amount);
		params.put("bank_card_no", bankCardNo);

		List<String> listStr = new ArrayList<String>();
		String timestamp = new SimpleDateFormat("yyyyMMddkkmmss")
				.format(new Date());
		listStr.add("time=" + timestamp);
		listStr.add("no_agree=" + noAgree);
		listStr.add("user_id=" + userId);
		listStr.add("type=" + type);
		listStr.add("bank_code=" + bankCode);
		listStr.add("amount=" + amount);
		listStr.add("bank_card_no=" + bankCardNo);

		params.put("time", timestamp);
		String sign = Api.sign(listStr);
		params.put("sign", sign);
		return params;
	}
}
