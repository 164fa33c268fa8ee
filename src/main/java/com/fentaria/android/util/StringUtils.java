/*
 * String helpers for random digits, MD5 hex, phone-number checks, a weighted-length input filter,
 * timestamp and thousands formatting, masking and blank checks. The filter and getWeightedLength
 * both rely on countWideChars, so changing how wide characters are detected changes both.
 */
package com.fentaria.android.util;

import android.annotation.SuppressLint;
import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

public class StringUtils {
	/*
	 * 生成随机digit数字
	 */
	public static String randomDigits(int digit) {
		// A digit of 0 or less returns ""; leading zeros can occur, e.g. "0071".
		String randomNumbers = "";
		Random random = new Random();
		for (int i = 0; i < digit; i++) {
			randomNumbers = randomNumbers + random.nextInt(10);
		}
		return randomNumbers;
	}

	public static String reverseString(String s) {
		return new StringBuffer(s).reverse().toString();
	}

	/*
	 * 返回字符串的MD5码
	 */
	public static String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes below 0x10 get a leading zero, so the result is always 32 characters, e.g.
			// byte 0x0A becomes "0A" after upper-casing.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString().toUpperCase();
	}

    /**
     * 验证联系方式(电话/手机)号码格式是否正确。
     *
     * @param contact 联系方式
     * @return 若格式正确返回 true，否则返回 false。
     */
    public static boolean isValidContact(String contact) {
        return isMobileNumber(contact) || isTelephoneNumber(contact);
    }

    /**
     * 手机号码正则 ^1[34578]\d{9}$
     *
     * @param mobileNumber 待判断手机号码
     * @return 是否为手机号码
     */
    public static boolean isMobileNumber(String mobileNumber) {

        // 输入是否为空
        if (mobileNumber == null || mobileNumber.equals("")) {
            return false;
        }

        // 判断长度
        int length = mobileNumber.length();
        // Only 11-character strings reach the pattern; "13812345678" matches it.
        if (length != 11) {
            return false;
        }

        Pattern p = Pattern.compile("^1[34578]\\d{9}$", Pattern.CASE_INSENSITIVE);
        try {
            return p.matcher(mobileNumber).find();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 电话号码正则
     *
     * @param phoneNumber 待判断电话号码
     * @return 是否为电话号码
     */
    public static boolean isTelephoneNumber(String phoneNumber) {
        // 输入是否为空
        if (phoneNumber == null || phoneNumber.equals("")) {
            return false;
        }

        // 判断长度
        int length = phoneNumber.length();
        if (length < 7 || length > 18) {
            return false;
        }

        // Optional area code (0 plus two or three digits, then an optional - or space), then 7 or
        // 8 digits not starting with 0, then an optional 1-4 digit extension after -, space or +.
        // For example, "010-12345678" matches.
        Pattern p = Pattern.compile("^(0\\d{2,3}[- ]?)?[1-9]\\d{6,7}([- \\+]\\d{1,4})?$",
                Pattern.CASE_INSENSITIVE);
        try {
            return p.matcher(phoneNumber).find();
        } catch (Exception e) {
            return false;
        }
    }

    public static InputFilter.LengthFilter createLengthFilter(final int maxLength) {
        return new InputFilter.LengthFilter(maxLength) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 获取已有的字符串内容
                String leftContent = dest.toString();
                // The whole existing text plus the whole incoming text is counted, including any
                // range dstart..dend being replaced. Over-limit input is rejected entirely, not
                // trimmed. E.g. with maxLength 10 and dest "abcd" (4), "中文中" (6) is accepted but
                // "中文中文" (8) is dropped.
                int keep = getWeightedLength(leftContent) + getWeightedLength(source.toString());
                if (keep > maxLength) {
                    return "";
                } else {
                    return source;
                }
            }
        };
    }

    /**
     * <pre>
     * 计算加权长度。以两个长度换算一个中文字符。
     * </pre>
     * @param original
     *            指定字符串。当 original 为 null 或 空字符串时返回 0。
     * @return 字符串加权长度
     */
    public static int getWeightedLength(String original) {
        // 空
        if (original == null || "".equals(original)) {
            return 0;
        }
        // 长度
        return original.length() + countWideChars(original);
    }

    /**
     * 计算给定字符串中非 ASCII 字符的个数。
     * @param original 指定字符串
     * @return 非 ASCII 字符个数
     */
    public static int countWideChars(String original) {
        int count = 0;
        char[] charAry = original.toCharArray();
        for (int i = 0; i < charAry.length; i++) {
            char c = charAry[i];

            // The round trip through byte sign-extends, so chars 0-127 come back unchanged and are
            // not counted. Chars U+FF80 to U+FFFF also come back unchanged and count as narrow.
            if ((char) (byte) c != c) {
                count++;
            }
        }
        return count;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(int timestamp, String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        Date date = new Date();
        // Seconds are widened to long before multiplying, since 3,000,000 × 1000 would overflow
        // int; the default time zone is used.
        date.setTime(Long.valueOf(timestamp * (long) 1000));
        return sdf.format(date);
    }

    public static String formatThousands(String num) {

        // 反转字符串
        num = new StringBuilder(num).reverse().toString();
        String numStr = "";
        for (int i = 0; i < num.length(); i++) {

            // Reversed digits are cut into groups of three from the low end. E.g. "1234567"
            // becomes "765,432,1" and then "1,234,567". Every character counts as a digit, so
            // signs and decimals are grouped too.
            if (i * 3 + 3 > num.length()) {
                numStr += num.substring(i * 3, num.length());
                break;
            }
            numStr += num.substring(i * 3, i * 3 + 3) + ",";
        }

        // 去掉最后一个逗号
        if (numStr.endsWith(",")) {
            // Needed when the length is a multiple of three: "123456" builds "654,321," because
            // the final pass appends an empty remainder.
            numStr = numStr.substring(0, numStr.length() - 1);
        }

        // 将数字重新反转
        numStr = new StringBuilder(numStr).reverse().toString();

        // 最后返回数字
        return numStr;
    }

    public static String maskString(String source, int unmaskLength){
        if (source == null || source.isEmpty()){
            return "";
        }
        // Keeps the last unmaskLength characters behind one "*", e.g. ("13812345678", 4) gives
        // "*5678". If unmaskLength is at least the length, the whole string follows the "*".
        String mask = source.substring(0, Math.max(0, source.length() - unmaskLength));
        return "*" + source.substring(mask.length());
    }

    public static boolean isBlank(String str) {
        // The literal text "null" in any case, and whitespace-only strings, also count as blank.
        return null == str || str.trim().equalsIgnoreCase("null") || str.trim().length() < 1 || str.equals("");
    }

}
