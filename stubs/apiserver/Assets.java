/*
 * Stand-in for the app's API server (and the SMS gateway): the small PNG images and HTML pages
 * whose URLs the server hands out, made in code.
 */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Assets {

    /**
     * A width x height RGB PNG in one colour; with lines set, grey bars on the lower part make it
     * look like a page of text (contract images).
     */
    public static byte[] png(int width, int height, int rgb, boolean lines) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                boolean bar = lines && y > height / 5 && (y / 12) % 2 == 0;
                for (int x = 0; x < width; x++) {
                    int pixel = bar && x > width / 10 && x < width * 9 / 10 ? 0x999999 : rgb;
                    row[1 + x * 3] = (byte) (pixel >> 16);
                    row[2 + x * 3] = (byte) (pixel >> 8);
                    row[3 + x * 3] = (byte) pixel;
                }
                deflater.write(row);
            }
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(ihdr);
            header.writeInt(width);
            header.writeInt(height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        dataOut.writeInt(data.length);
        dataOut.write(typeBytes);
        dataOut.write(data);
        dataOut.writeInt((int) crc.getValue());
    }

    /** A small HTML page with the given title and body. */
    public static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body>"
                + "<div class=\"header\"><h2>" + esc(title) + "</h2></div>" + body + "</body></html>";
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static final String ABOUT = "<p>本平台为个人之间的借贷提供信息撮合服务。</p>"
            + "<p>产品分为车贷宝、房贷宝与信贷宝三类，每笔借款均经审核并有担保。</p><p>客服热线：400-000-0000</p>";

    public static final String TERMS = "<h3>第一条 总则</h3><p>用户注册即表示同意本协议的全部条款。</p>"
            + "<h3>第二条 账户</h3><p>用户应妥善保管账户与密码，因保管不善造成的损失由用户承担。</p>"
            + "<h3>第三条 投资风险</h3><p>出借有风险，用户应自行判断并承担相应风险。</p>";

    public static final String[] NEWS = {"平台上线公告", "新手投资指南", "节假日回款安排", "安全保障说明"};
}
