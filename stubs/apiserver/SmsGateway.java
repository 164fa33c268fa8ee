/*
 * Stand-in for the SMS gateway that the app's API server uses to send verification codes: it sends
 * nothing, it keeps and logs each message so that tests and the start example can read the codes.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;

public class SmsGateway {

    public static class Sms {
        public final String phone;
        public final String type;
        public final String code;
        public final String text;
        public final long time;

        Sms(String phone, String type, String code, String text) {
            this.phone = phone;
            this.type = type;
            this.code = code;
            this.text = text;
            this.time = System.currentTimeMillis();
        }
    }

    private final List<Sms> sent = new ArrayList<Sms>();

    public synchronized void send(String phone, String type, String code) {
        Sms sms = new Sms(phone, type, code, "【验证码】您的验证码是" + code + "，10分钟内有效，请勿告诉他人。");
        sent.add(sms);
        System.out.println("[sms] to " + phone + " (type " + type + "): " + sms.text);
    }

    /** All messages sent so far, oldest first. */
    public synchronized List<Sms> sent() {
        return new ArrayList<Sms>(sent);
    }

    /** The code of the latest message to that phone, or null. */
    public synchronized String lastCode(String phone) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).phone.equals(phone)) return sent.get(i).code;
        }
        return null;
    }

    /** The code of the latest message of that type to that phone, or null. */
    public synchronized String lastCode(String phone, String type) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            Sms s = sent.get(i);
            if (s.phone.equals(phone) && s.type.equals(type)) return s.code;
        }
        return null;
    }
}
