/*
 * Stand-in for the app's API server (and, through SmsGateway, its SMS gateway): an HTTP server on
 * 127.0.0.1 that answers every URL of the app's Api class from in-memory State, checks each
 * call's sign as the app computes it, and serves the pages and images whose URLs it hands out.
 */
package apiserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** The salt of the app's Api.sign. */
    public static final String SALT = "YOUR_SIGN_SALT";
    /** The salt RechargeActivity signs the recharge page's key with. */
    public static final String PAGE_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final int PAGE_SIZE = 20;

    public final State state = new State();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final ObjectMapper json = new ObjectMapper();

    static class Refused extends Exception {
        Refused(String msg) { super(msg); }
    }

    interface Call {
        Object run(Req r) throws Refused;
    }

    static class Route {
        final String[] signed;
        final Call call;
        Route(String[] signed, Call call) { this.signed = signed; this.call = call; }
    }

    /** One API call: its form fields and the success message. */
    class Req {
        final Map<String, String> fields;
        String msg = "操作成功";

        Req(Map<String, String> fields) { this.fields = fields; }

        String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v.trim();
        }

        State.User user() throws Refused {
            State.User u = state.users.get(get("user_id"));
            if (u == null) throw new Refused("用户不存在，请重新登录");
            return u;
        }

        int num(String key, String refusal) throws Refused {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                throw new Refused(refusal);
            }
        }

        int page(String key) {
            try {
                return Math.max(1, Integer.parseInt(get(key)));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        BigDecimal money(String key, String refusal) throws Refused {
            try {
                BigDecimal b = new BigDecimal(get(key));
                if (b.signum() <= 0 || b.scale() > 2) throw new Refused(refusal);
                return b.setScale(2);
            } catch (NumberFormatException e) {
                throw new Refused(refusal);
            }
        }
    }

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        addRoutes();
    }

    /** Starts a server on 127.0.0.1 at the port, or at a free port for 0. */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        System.out.println("test user: " + State.TEST_NAME + " / " + State.TEST_MOBILE + ", password " + State.TEST_PASSWORD);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path);
            if (route != null) {
                api(ex, path, route);
            } else if (path.equals("/pay/notify")) {
                payNotify(ex);
            } else {
                serve(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Route route) throws IOException {
        Map<String, String> fields = form(ex);
        Object data = null;
        String msg;
        boolean ok = false;
        synchronized (state) {
            try {
                String sign = fields.get("sign");
                if (sign == null || sign.isEmpty()) throw new Refused("缺少签名");
                if (!sign.equalsIgnoreCase(sign(fields, signedKeys(path, route, fields)))) throw new Refused("签名错误");
                Req r = new Req(fields);
                data = route.call.run(r);
                msg = r.msg;
                ok = true;
            } catch (Refused e) {
                msg = e.getMessage();
            }
        }
        Map<String, Object> env = new LinkedHashMap<String, Object>();
        env.put("data", data);
        env.put("msg", msg);
        env.put("is_success", ok);
        System.out.println("[api] " + path + " -> " + (ok ? "ok" : "refused: " + msg));
        send(ex, 200, "application/json; charset=utf-8", json.writeValueAsBytes(env));
    }

    /** The fields a call's builder signs; two calls sign by what they send. */
    private static String[] signedKeys(String path, Route route, Map<String, String> fields) {
        if (path.equals("/user/get_captcha") && "23".equals(fields.get("type"))) {
            return new String[]{"time", "username", "mobile", "type"};
        }
        if (path.equals("/account/red_packet") && fields.containsKey("packet_id")) {
            return new String[]{"time", "user_id", "packet_id"};
        }
        return route.signed;
    }

    /** The app's Api.sign over the given fields as they were sent ("null" for one not sent). */
    public static String sign(Map<String, String> fields, String[] keys) {
        TreeMap<String, String> tree = new TreeMap<String, String>();
        for (String key : keys) {
            String[] pair = (key + "=" + fields.get(key)).split("=");
            tree.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : tree.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return md5(sb.append(SALT).toString());
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), fields);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        parse(body.toString("UTF-8"), fields);
        return fields;
    }

    private static void parse(String text, Map<String, String> fields) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", Assets.page(title, body).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- pages, images, files

    private void serve(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), q);
        String[] seg = path.substring(1).split("/");
        String last = seg[seg.length - 1];
        synchronized (state) {
            if (path.equals("/pages/about")) {
                html(ex, 200, "关于我们", Assets.ABOUT);
            } else if (path.equals("/pages/terms")) {
                html(ex, 200, "服务条款", Assets.TERMS);
            } else if (path.equals("/pages/news")) {
                StringBuilder b = new StringBuilder("<ul>");
                for (int i = 0; i < Assets.NEWS.length; i++) {
                    b.append("<li><a href=\"").append(baseUrl()).append("/pages/news/").append(i + 1).append("\">")
                            .append(Assets.NEWS[i]).append("</a></li>");
                }
                html(ex, 200, "平台资讯", b.append("</ul>").toString());
            } else if (path.startsWith("/pages/news/") && last.matches("[1-9]\\d*") && Integer.parseInt(last) <= Assets.NEWS.length) {
                html(ex, 200, Assets.NEWS[Integer.parseInt(last) - 1], "<p>" + Assets.NEWS[Integer.parseInt(last) - 1]
                        + "：详情请关注平台公告。</p><p><a href=\"" + baseUrl() + "/pages/news\">返回资讯列表</a></p>");
            } else if (path.startsWith("/pages/product/") && state.products.containsKey(last)) {
                State.Product p = state.products.get(last);
                int bids = 0;
                for (State.Bid b : state.bids) if (b.productId.equals(p.id)) bids++;
                html(ex, 200, p.name, "<table>"
                        + "<tr><td>借款金额</td><td>" + yuan(p.amount) + "元</td></tr>"
                        + "<tr><td>年化利率</td><td>" + p.rate.toPlainString() + "%</td></tr>"
                        + "<tr><td>借款期限</td><td>" + p.limit + p.unit + "</td></tr>"
                        + "<tr><td>还款方式</td><td>" + state.repayModes.get(p.repayType) + "</td></tr>"
                        + "<tr><td>已投金额</td><td>" + yuan(p.raised) + "元（" + bids + "笔）</td></tr>"
                        + "<tr><td>担保机构</td><td>" + p.company + "</td></tr></table>"
                        + "<p>" + state.types.get(indexOfType(p.typeId)).description + "。</p>");
            } else if (path.equals("/pages/recharge")) {
                State.User u = state.users.get(q.get("user_id"));
                String key = q.get("key");
                if (u == null || key == null || !md5(key + PAGE_SALT).equalsIgnoreCase(String.valueOf(q.get("sign")))) {
                    html(ex, 403, "充值", "<p>签名无效，请从 App 重新进入。</p>");
                } else {
                    StringBuilder b = new StringBuilder("<p>用户：" + Assets.esc(u.name) + "</p><p>可用余额：" + yuan(u.balance) + "元</p><ul>");
                    for (State.Card c : state.cards.values()) {
                        if (c.userId.equals(u.id)) b.append("<li>").append(state.bank(c.bankCode).name).append(" 尾号").append(tail(c)).append("</li>");
                    }
                    html(ex, 200, "账户充值", b.append("</ul><p>请在 App 的充值页面选择银行卡完成充值。</p>").toString());
                }
            } else if (path.startsWith("/img/banner/") && last.matches("\\d+\\.png") && adColor(last) >= 0) {
                send(ex, 200, "image/png", Assets.png(640, 240, adColor(last), false));
            } else if (path.startsWith("/img/bank/") && last.endsWith(".png") && state.bank(last.replace(".png", "")) != null) {
                send(ex, 200, "image/png", Assets.png(48, 48, state.bank(last.replace(".png", "")).color, false));
            } else if (path.startsWith("/img/contract/") && last.matches("\\d+-[1-3]\\.png") && state.products.containsKey(last.split("-")[0])) {
                int n = last.charAt(last.indexOf('-') + 1) - '0';
                send(ex, 200, "image/png", Assets.png(300, 420, new int[]{0xFFFFFF, 0xFFF8E1, 0xE8F5E9}[n - 1], true));
            } else if (path.equals("/img/avatar.png")) {
                send(ex, 200, "image/png", Assets.png(96, 96, 0xBDC3C7, false));
            } else if (path.startsWith("/avatar/") && state.users.containsKey(last) && state.users.get(last).avatar != null) {
                State.User u = state.users.get(last);
                send(ex, 200, u.avatarType.equalsIgnoreCase("png") ? "image/png" : "image/jpeg", u.avatar);
            } else if (path.equals("/files/app-" + state.versionName + ".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", ("update package " + state.versionName).getBytes(StandardCharsets.UTF_8));
            } else {
                html(ex, 404, "404", "<p>页面不存在</p>");
            }
        }
    }

    private int adColor(String file) {
        int id = Integer.parseInt(file.replace(".png", ""));
        for (State.Ad a : state.ads) if (a.id == id) return a.color;
        return -1;
    }

    private int indexOfType(int typeId) {
        for (int i = 0; i < state.types.size(); i++) if (state.types.get(i).id == typeId) return i;
        return 0;
    }

    /** The payment service's notice of a paid order: no_order, result_pay and a sign over both. */
    private void payNotify(HttpExchange ex) throws IOException {
        Map<String, String> fields = form(ex);
        boolean ok = String.valueOf(fields.get("sign")).equalsIgnoreCase(sign(fields, new String[]{"no_order", "result_pay"}))
                && "SUCCESS".equals(fields.get("result_pay")) && state.markPaid(fields.get("no_order"));
        send(ex, 200, "application/json; charset=utf-8", ("{\"ret_code\":\"" + (ok ? "0000" : "9999") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String yuan(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String dateTime(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static Date plusMonths(Date d, int months) {
        return new Date(d.getTime() + months * 30L * 86400000L);
    }

    private static String mask(String name) {
        return name.isEmpty() ? "" : name.charAt(0) + "***";
    }

    private static String tail(State.Card c) {
        return c.number.substring(c.number.length() - 4);
    }

    private static String cardShown(State.Card c) {
        return c.number.substring(0, 4) + " **** **** " + tail(c);
    }

    private static <T> List<T> page(List<T> all, int pageIndex) {
        int from = Math.min(all.size(), (pageIndex - 1) * PAGE_SIZE);
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    private State.Product product(Req r) throws Refused {
        State.Product p = state.products.get(r.get("product_id"));
        if (p == null) throw new Refused("产品不存在");
        return p;
    }

    private State.Card card(State.User u, String id) throws Refused {
        State.Card c = state.cards.get(id);
        if (c == null || !c.userId.equals(u.id)) throw new Refused("银行卡不存在");
        return c;
    }

    private void checkPassword(String pw) throws Refused {
        if (pw.length() < 6 || pw.length() > 20) throw new Refused("密码长度应为6到20位");
    }

    private BigDecimal borrowed(State.User u) {
        BigDecimal sum = BigDecimal.ZERO;
        for (State.BorrowRequest b : state.borrowRequests) if (b.userId.equals(u.id)) sum = sum.add(b.amount);
        return sum;
    }

    /** The user's bids on products of the given status, newest first. */
    private List<State.Bid> bidsOf(State.User u, int status) {
        List<State.Bid> list = new ArrayList<State.Bid>();
        for (State.Bid b : state.bids) {
            if (b.userId.equals(u.id) && state.products.get(b.productId).status == status) list.add(b);
        }
        list.sort(Comparator.comparing((State.Bid b) -> b.time).reversed());
        return list;
    }

    private String avatarUrl(State.User u) {
        return u.avatar == null ? baseUrl() + "/img/avatar.png" : baseUrl() + "/avatar/" + u.id + "?v=" + u.avatarVersion;
    }

    private Map<String, Object> authUser(State.User u) {
        return obj("uid", u.id, "true_name", u.realName, "mobile", u.mobile, "isAuth", u.certified());
    }

    private void route(String path, String signed, Call call) {
        String keys = signed.isEmpty() ? "time" : "time," + signed;
        routes.put(path, new Route(keys.split(","), call));
    }

    // ---------------------------------------------------------------- the API

    private void addRoutes() {
        route("/user/login", "username,password", this::login);
        route("/user/register", "mobile,verify_code,user_name,password,referrer_phone", this::register);
        route("/user/get_captcha", "mobile,type", this::captcha);
        route("/user/reset_password", "user_name,mobile,new_password,verify_code", this::resetPassword);
        route("/borrow_type", "", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.ProductType t : state.types) {
                list.add(obj("type_id", t.id, "type_name", t.name, "type_description", t.description, "type_state", "1"));
            }
            return list;
        });
        route("/get_ads", "", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Ad a : state.ads) {
                list.add(obj("adImageURL", baseUrl() + "/img/banner/" + a.id + ".png", "ad_id", a.id, "ad_url", baseUrl() + a.page));
            }
            return list;
        });
        route("/investment_list", "type_id,product_sort,product_desc,product_pageIndex", this::investmentList);
        route("/investment_detail", "product_id", this::investmentDetail);
        route("/contract_agreement", "product_id", r -> {
            State.Product p = product(r);
            String[] names = {"借款合同", "担保函", "抵押协议"};
            List<Object> list = new ArrayList<Object>();
            for (int i = 1; i <= 3; i++) {
                list.add(obj("imageURL", baseUrl() + "/img/contract/" + p.id + "-" + i + ".png", "imageName", names[i - 1]));
            }
            return list;
        });
        route("/invest_record", "product_id,product_pageIndex", r -> {
            State.Product p = product(r);
            List<Object> list = new ArrayList<Object>();
            for (int i = state.bids.size() - 1; i >= 0; i--) {
                State.Bid b = state.bids.get(i);
                if (b.productId.equals(p.id)) {
                    list.add(obj("invest_name", mask(state.users.get(b.userId).name), "invest_amount", yuan(b.amount), "invest_time", dateTime(b.time)));
                }
            }
            return page(list, r.page("product_pageIndex"));
        });
        route("/user_balance", "user_id", r -> obj("user_balance", yuan(r.user().balance)));
        route("/goto_bid", "user_id,product_id,bid_money", this::gotoBid);
        route("/user/modify_password", "user_id,old_password,new_password", r -> {
            State.User u = r.user();
            if (!u.password.equals(r.get("old_password"))) throw new Refused("原密码错误");
            checkPassword(r.get("new_password"));
            u.password = r.get("new_password");
            r.msg = "密码修改成功";
            return null;
        });
        route("/user/modify_phone", "user_id,old_phone,old_vercode,new_phone,new_vercode", this::modifyPhone);
        route("/user/realname_auth", "user_id,real_name,id_card", r -> {
            State.User u = r.user();
            if (u.certified()) throw new Refused("已完成实名认证");
            if (r.get("real_name").isEmpty()) throw new Refused("请输入真实姓名");
            if (!r.get("id_card").matches("\\d{17}[\\dXx]|\\d{15}")) throw new Refused("身份证号格式错误");
            u.realName = r.get("real_name");
            u.idCard = r.get("id_card").toUpperCase();
            r.msg = "实名认证成功";
            return null;
        });
        route("/user/get_realname", "user_id", r -> {
            State.User u = r.user();
            if (!u.certified()) throw new Refused("尚未实名认证");
            String id = u.idCard;
            return obj("id_card", id.substring(0, 4) + "**********" + id.substring(id.length() - 4), "real_name", u.realName);
        });
        route("/user/get_baseInfo", "user_id", r -> {
            State.User u = r.user();
            boolean hasCard = false;
            for (State.Card c : state.cards.values()) hasCard |= c.userId.equals(u.id);
            return obj("isPhone", !u.mobile.isEmpty(), "can_cast", yuan(u.balance), "user_name", u.name, "isRealname", u.certified(),
                    "isBank", hasCard, "borrowed", yuan(borrowed(u)), "user_blance", yuan(u.balance), "avatar_url", avatarUrl(u));
        });
        route("/account/account_detail", "user_id", this::accountDetail);
        route("/account/money_record", "user_id,pageIndex", r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (int i = state.moneyRecords.size() - 1; i >= 0; i--) {
                State.MoneyRecord rec = state.moneyRecords.get(i);
                if (rec.userId.equals(u.id)) {
                    list.add(obj("in_or_ex", (rec.change.signum() >= 0 ? "+" : "") + yuan(rec.change), "trade_time", dateTime(rec.time), "explain_info", rec.explain));
                }
            }
            return page(list, r.page("pageIndex"));
        });
        route("/account/financial", "user_id,wealth_type,pageIndex", this::financial);
        route("/account/bidding", "user_id,pageIndex", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Bid b : bidsOf(r.user(), 0)) {
                State.Product p = state.products.get(b.productId);
                list.add(obj("invest_amount", yuan(b.amount), "trade_time", dateTime(b.time), "state", "投标中", "rate", p.rate.toPlainString() + "%",
                        "serial_number", b.serial, "repay_mode", state.repayModes.get(p.repayType), "repay_limit", p.limit + p.unit,
                        "recerveable_amout", yuan(b.amount.add(state.interest(p, b.amount)))));
            }
            return page(list, r.page("pageIndex"));
        });
        route("/user/my_bankCard", "user_id", r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (State.Card c : state.cards.values()) {
                if (c.userId.equals(u.id)) {
                    list.add(obj("bank_image_url", baseUrl() + "/img/bank/" + c.bankCode + ".png", "bank_type", "储蓄卡", "my_bank_id", c.id,
                            "bank_name", state.bank(c.bankCode).name, "can_delete", c.canDelete, "tail_num", tail(c), "bank_code", c.bankCode));
                }
            }
            return list;
        });
        route("/user/get_can_withdraw", "user_id,my_bank_id", r -> {
            State.User u = r.user();
            card(u, r.get("my_bank_id"));
            return obj("can_withdraw", yuan(u.balance));
        });
        route("/user/add_bank", "user_id,bank_code,bank_num", this::addBank);
        route("/account/support_bank", "", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Bank b : state.banks) list.add(obj("bank_code", b.code, "bank_name", b.name));
            return list;
        });
        route("/user/delete_bank", "user_id,my_bank_id", r -> {
            State.Card c = card(r.user(), r.get("my_bank_id"));
            if (!c.canDelete) throw new Refused("该银行卡不可删除");
            state.cards.remove(c.id);
            r.msg = "删除成功";
            return null;
        });
        route("/user/wealth_deposit", "user_id,my_bank_id,deposit_amount,verCode", this::withdraw);
        route("/service_terms", "", r -> obj("terms_url", baseUrl() + "/pages/terms"));
        route("/get_max_withdraw", "bank_id", r -> {
            State.Card c = state.cards.get(r.get("bank_id"));
            State.User u = state.users.get(c != null ? c.userId : r.get("bank_id"));
            if (u == null) throw new Refused("银行卡不存在");
            return obj("max_withdraw_amount", yuan(u.balance));
        });
        route("/user/change_avatar", "user_id,avatar_content,file_type_name", this::changeAvatar);
        route("/about_me", "", r -> obj("me_url", baseUrl() + "/pages/about"));
        route("/user/change_phone_from_cardid", "user_id,user_true_name,user_cardid,user_new_phone,new_phone_vcode", this::changePhoneByCard);
        route("/user/autoInvest_set", "user_id,auto_type,auto_amount,rate_begin,rate_end,day_begin,day_end,repayMode_id,is_using", this::setAutoInvest);
        route("/user/get_autoInvestSetting", "user_id", r -> {
            State.User u = r.user();
            State.AutoInvest a = u.autoInvest != null ? u.autoInvest : new State.AutoInvest();
            return obj("auto_type", a.type, "is_using", a.using, "auto_amount", a.amount, "day_begin", a.dayBegin, "rate_end", a.rateEnd,
                    "repayMode_id", a.repayModes, "day_end", a.dayEnd, "rate_begin", a.rateBegin);
        });
        route("/user/borrowing", "user_id,bo_title,bo_amount,bo_type,bo_time,bo_rate,repay_mode,bo_ForDays,area,bo_describe", this::borrowing);
        route("/repay_mode", "", r -> {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Integer, String> e : state.repayModes.entrySet()) list.add(obj("repay_type", e.getKey(), "repay_mode", e.getValue()));
            return list;
        });
        route("/account/recharge", "user_id", r -> {
            r.user();
            return obj("recharge_url", baseUrl() + "/pages/recharge");
        });
        route("/update/version", "", r -> obj("version_name", state.versionName, "version_code", state.versionCode,
                "version_desc", "1. 优化投资列表加载速度\n2. 修复已知问题", "url", baseUrl() + "/files/app-" + state.versionName + ".apk",
                "force_update", false));
        route("/message_info", "", r -> obj("msg_url", baseUrl() + "/pages/news"));
        route("/user/messageDetail", "user_id,message_id", r -> {
            State.User u = r.user();
            for (State.Message msg : state.messages) {
                if (msg.id.equals(r.get("message_id")) && msg.userId.equals(u.id)) {
                    msg.read = true;
                    return obj("msg_htmlStr", msg.html);
                }
            }
            throw new Refused("消息不存在");
        });
        route("/user/message", "user_id,pageIndex", r -> {
            State.User u = r.user();
            List<State.Message> mine = new ArrayList<State.Message>();
            for (State.Message msg : state.messages) if (msg.userId.equals(u.id)) mine.add(msg);
            mine.sort(Comparator.comparing((State.Message msg) -> msg.time).reversed());
            List<Object> list = new ArrayList<Object>();
            for (State.Message msg : page(mine, r.page("pageIndex"))) {
                list.add(obj("message_id", msg.id, "message_time", dateTime(msg.time), "message_title", msg.title));
            }
            return list;
        });
        route("/account/use_redPacket", "user_id,packet_id", r -> {
            State.User u = r.user();
            State.Packet p = state.packets.get(r.get("packet_id"));
            if (p == null || !p.userId.equals(u.id)) throw new Refused("红包不存在");
            if (p.used) throw new Refused("红包已使用");
            p.used = true;
            state.move(u, p.amount, "使用红包 " + p.name);
            r.msg = "红包使用成功，" + yuan(p.amount) + "元已存入余额";
            return yuan(u.balance);
        });
        route("/account/red_packet", "user_id,packet_type", r -> {
            State.User u = r.user();
            boolean byId = r.fields.containsKey("packet_id");
            boolean used = r.get("packet_type").equals("1");
            List<Object> list = new ArrayList<Object>();
            for (State.Packet p : state.packets.values()) {
                if (p.userId.equals(u.id) && (byId ? p.id.equals(r.get("packet_id")) : p.used == used)) {
                    list.add(obj("packet_name", p.name, "packet_amount", yuan(p.amount), "packet_id", p.id, "packet_rule", p.rule,
                            "packet_limit", "有效期至 " + p.validUntil));
                }
            }
            if (byId && list.isEmpty()) throw new Refused("红包不存在");
            return list;
        });
        route("/user/bank_list", "user_id", r -> {
            State.User u = r.user();
            List<Object> list = new ArrayList<Object>();
            for (State.Card c : state.cards.values()) {
                if (c.userId.equals(u.id)) {
                    list.add(obj("bank_image_url", baseUrl() + "/img/bank/" + c.bankCode + ".png", "bank_name", state.bank(c.bankCode).name,
                            "no_agree", c.agreement, "bank_no", cardShown(c), "bank_code", c.bankCode));
                }
            }
            return list;
        });
        route("/user/recharge", "no_agree,user_id,type,bank_code,amount,bank_card_no", this::recharge);
    }

    private Object login(Req r) throws Refused {
        State.User u = state.userByName(r.get("username"));
        if (u == null) u = state.userByMobile(r.get("username"));
        if (u == null || !u.password.equals(r.get("password"))) throw new Refused("用户名或密码错误");
        r.msg = "登录成功";
        return authUser(u);
    }

    private Object register(Req r) throws Refused {
        String name = r.get("user_name"), mobile = r.get("mobile"), referrer = r.get("referrer_phone");
        if (name.isEmpty()) throw new Refused("请输入用户名");
        if (state.userByName(name) != null) throw new Refused("用户名已被注册");
        if (!isMobile(mobile)) throw new Refused("手机号格式错误");
        if (state.userByMobile(mobile) != null) throw new Refused("该手机号已注册");
        checkPassword(r.get("password"));
        if (!referrer.isEmpty() && state.userByMobile(referrer) == null) throw new Refused("推荐人手机号不存在");
        if (!state.useCode(mobile, "1", r.get("verify_code"))) throw new Refused("验证码错误");
        State.User u = new State.User();
        u.id = state.newId();
        u.name = name;
        u.mobile = mobile;
        u.password = r.get("password");
        u.referrer = referrer;
        state.users.put(u.id, u);
        r.msg = "注册成功";
        return authUser(u);
    }

    private Object captcha(Req r) throws Refused {
        String mobile = r.get("mobile"), type = r.get("type");
        if (!isMobile(mobile)) throw new Refused("手机号格式错误");
        State.User u = state.userByMobile(mobile);
        if (type.equals("1") || type.equals("24")) {
            if (u != null) throw new Refused("该手机号已注册");
        } else if (type.equals("2") || type.equals("21") || type.equals("23")) {
            if (u == null) throw new Refused("该手机号未注册");
            if (type.equals("23") && !r.get("username").isEmpty() && !r.get("username").equals(u.name)) {
                throw new Refused("用户名与手机号不匹配");
            }
        } else {
            throw new Refused("验证码类型错误");
        }
        state.issueCode(mobile, type);
        r.msg = "验证码已发送";
        return obj("id", state.sms.sent().size());
    }

    private Object resetPassword(Req r) throws Refused {
        State.User u = state.userByMobile(r.get("mobile"));
        if (u == null) throw new Refused("该手机号未注册");
        if (!r.get("user_name").isEmpty() && !r.get("user_name").equals(u.name)) throw new Refused("用户名与手机号不匹配");
        checkPassword(r.get("new_password"));
        if (!state.useCode(u.mobile, "23", r.get("verify_code"))) throw new Refused("验证码错误");
        u.password = r.get("new_password");
        r.msg = "密码重置成功";
        return null;
    }

    private Object investmentList(Req r) throws Refused {
        int type = r.num("type_id", "产品类型错误");
        int sort = r.num("product_sort", "排序方式错误");
        List<State.Product> list = new ArrayList<State.Product>();
        for (State.Product p : state.products.values()) if (type == -1 || p.typeId == type) list.add(p);
        if (sort == 1) {
            list.sort(Comparator.comparing((State.Product p) -> p.rate).reversed());
        } else if (sort == 2) {
            list.sort(Comparator.comparing((State.Product p) -> p.published).reversed());
        } else {
            list.sort(Comparator.comparingInt((State.Product p) -> p.status));
        }
        List<Object> out = new ArrayList<Object>();
        for (State.Product p : page(list, r.page("product_pageIndex"))) {
            out.add(obj("product_id", p.id, "product_name", p.name, "product_amount", yuan(p.amount), "product_rate", p.rate.toPlainString(),
                    "product_limit", String.valueOf(p.limit), "product_limitUnit", p.unit, "product_progress", p.progress(),
                    "loan_way", state.repayModes.get(p.repayType)));
        }
        return out;
    }

    private Object investmentDetail(Req r) throws Refused {
        State.Product p = product(r);
        int bids = 0;
        for (State.Bid b : state.bids) if (b.productId.equals(p.id)) bids++;
        return obj("valid", p.status == 0, "loan_title", p.name, "loan_deadline", p.limit + p.unit, "loan_money", yuan(p.amount),
                "loan_rate", p.rate.toPlainString() + "%", "max_bid_amount", yuan(p.maxBid), "min_bid_amount", yuan(p.minBid),
                "bid_pen", String.valueOf(bids), "product_detailUrl", baseUrl() + "/pages/product/" + p.id,
                "base_data", p.baseData, "id_card", p.idCard, "income", p.income, "phone", p.phone,
                "detail_progress", p.progress(), "refund_way", state.repayModes.get(p.repayType),
                "assure_company", p.company, "failing_amount", yuan(p.remaining()));
    }

    private Object gotoBid(Req r) throws Refused {
        State.User u = r.user();
        State.Product p = product(r);
        if (p.status != 0) throw new Refused("该产品已满标");
        if (!u.certified()) throw new Refused("请先完成实名认证");
        BigDecimal amount = r.money("bid_money", "投标金额格式错误");
        if (amount.compareTo(p.minBid) < 0) throw new Refused("投标金额不能低于" + yuan(p.minBid) + "元");
        if (amount.compareTo(p.maxBid) > 0) throw new Refused("投标金额不能高于" + yuan(p.maxBid) + "元");
        if (amount.compareTo(p.remaining()) > 0) throw new Refused("投标金额超过剩余可投金额" + yuan(p.remaining()) + "元");
        if (amount.compareTo(u.balance) > 0) throw new Refused("账户余额不足");
        State.Bid b = state.bid(u, p, amount);
        r.msg = "投标成功";
        return b.serial;
    }

    private Object modifyPhone(Req r) throws Refused {
        State.User u = r.user();
        String oldPhone = r.get("old_phone"), newPhone = r.get("new_phone");
        if (!oldPhone.equals(u.mobile)) throw new Refused("原手机号不正确");
        if (!isMobile(newPhone)) throw new Refused("新手机号格式错误");
        if (state.userByMobile(newPhone) != null) throw new Refused("新手机号已被注册");
        if (!r.get("old_vercode").equals(state.codes.get(oldPhone + "|21"))) throw new Refused("原手机验证码错误");
        if (!state.useCode(newPhone, "24", r.get("new_vercode"))) throw new Refused("新手机验证码错误");
        state.useCode(oldPhone, "21", r.get("old_vercode"));
        u.mobile = newPhone;
        r.msg = "手机号修改成功";
        return null;
    }

    private Object changePhoneByCard(Req r) throws Refused {
        State.User u = r.user();
        String newPhone = r.get("user_new_phone");
        if (!u.certified()) throw new Refused("尚未实名认证，无法通过身份证修改手机号");
        if (!u.realName.equals(r.get("user_true_name")) || !u.idCard.equalsIgnoreCase(r.get("user_cardid"))) {
            throw new Refused("姓名或身份证号不正确");
        }
        if (!isMobile(newPhone)) throw new Refused("新手机号格式错误");
        if (state.userByMobile(newPhone) != null) throw new Refused("新手机号已被注册");
        if (!state.useCode(newPhone, "24", r.get("new_phone_vcode"))) throw new Refused("验证码错误");
        u.mobile = newPhone;
        r.msg = "手机号修改成功";
        return null;
    }

    private Object accountDetail(Req r) throws Refused {
        State.User u = r.user();
        BigDecimal freeze = BigDecimal.ZERO, capital = BigDecimal.ZERO, accrue = BigDecimal.ZERO, had = BigDecimal.ZERO, invested = BigDecimal.ZERO;
        Date next = null;
        for (State.Bid b : state.bids) {
            if (!b.userId.equals(u.id)) continue;
            State.Product p = state.products.get(b.productId);
            invested = invested.add(b.amount);
            if (p.status == 0) {
                freeze = freeze.add(b.amount);
            } else if (p.status == 1) {
                capital = capital.add(b.amount);
                accrue = accrue.add(state.interest(p, b.amount));
                Date end = plusMonths(p.fullTime, p.limit);
                if (next == null || end.before(next)) next = end;
            } else {
                had = had.add(state.interest(p, b.amount));
            }
        }
        BigDecimal topUp = BigDecimal.ZERO;
        for (State.MoneyRecord rec : state.moneyRecords) {
            if (rec.userId.equals(u.id) && rec.explain.equals("充值")) topUp = topUp.add(rec.change);
        }
        BigDecimal borrowed = borrowed(u);
        String zero = "0.00";
        return obj("have_accrue", yuan(had), "loan_amount", yuan(invested), "accrue_ex", yuan(had.add(accrue)), "usable", yuan(u.balance),
                "top_up_amount", yuan(topUp), "regret_margin", zero, "overdue_amount", zero, "catch_amount", yuan(capital.add(accrue)),
                "will_capital", yuan(capital), "overdue_repay", zero, "will_repay_date", borrowed.signum() > 0 ? day(plusMonths(new Date(), 1)) : "",
                "borrow_amount", yuan(borrowed), "also_amount", zero, "willAlso_amount", yuan(borrowed), "freeze", yuan(freeze),
                "total", yuan(u.balance.add(freeze).add(capital).add(accrue)), "bitFreeze", yuan(freeze), "catchFreeze", zero,
                "will_accrue", yuan(accrue), "will_latest_date", next == null ? "" : day(next));
    }

    private Object financial(Req r) throws Refused {
        State.User u = r.user();
        boolean recycled = r.get("wealth_type").equals("2");
        List<Object> list = new ArrayList<Object>();
        for (State.Bid b : bidsOf(u, recycled ? 2 : 1)) {
            State.Product p = state.products.get(b.productId);
            BigDecimal total = b.amount.add(state.interest(p, b.amount));
            Date end = plusMonths(p.fullTime, p.limit);
            list.add(obj("invest_amount", yuan(b.amount), "collect_date", day(end), "rate", p.rate.toPlainString() + "%", "serial_number", b.serial,
                    "repay_mode", state.repayModes.get(p.repayType), "repay_limit", p.limit + p.unit, "recerveable_amout", yuan(total),
                    "notRec_amount", recycled ? "0.00" : yuan(total), "effective_date", day(p.fullTime)));
        }
        return page(list, r.page("pageIndex"));
    }

    private Object addBank(Req r) throws Refused {
        State.User u = r.user();
        String code = r.get("bank_code"), number = r.get("bank_num").replace(" ", "");
        if (state.bank(code) == null) throw new Refused("请选择支持的银行");
        if (!number.matches("\\d{12,19}")) throw new Refused("银行卡号格式错误");
        for (State.Card c : state.cards.values()) {
            if (c.number.equals(number)) throw new Refused("该银行卡已绑定");
        }
        State.Card c = new State.Card();
        c.id = "C" + state.newId();
        c.userId = u.id;
        c.bankCode = code;
        c.number = number;
        c.agreement = "AGR" + c.id;
        state.cards.put(c.id, c);
        r.msg = "添加银行卡成功";
        return null;
    }

    private Object withdraw(Req r) throws Refused {
        State.User u = r.user();
        State.Card c = card(u, r.get("my_bank_id"));
        BigDecimal amount = r.money("deposit_amount", "请输入正确的提现金额");
        if (amount.compareTo(u.balance) > 0) throw new Refused("可提现金额不足");
        if (!state.useCode(u.mobile, "2", r.get("verCode"))) throw new Refused("验证码错误");
        state.move(u, amount.negate(), "提现至" + state.bank(c.bankCode).name + "尾号" + tail(c));
        State.Withdrawal w = new State.Withdrawal();
        w.userId = u.id;
        w.cardId = c.id;
        w.amount = amount;
        w.time = new Date();
        state.withdrawals.add(w);
        r.msg = "提现申请已提交";
        return yuan(u.balance);
    }

    private Object changeAvatar(Req r) throws Refused {
        State.User u = r.user();
        String content = r.get("avatar_content");
        try {
            // The app URL-encodes the Base64 text before the form encodes it again.
            if (content.contains("%")) content = URLDecoder.decode(content, "UTF-8");
            u.avatar = Base64.getMimeDecoder().decode(content);
        } catch (Exception e) {
            throw new Refused("头像数据错误");
        }
        if (u.avatar.length == 0) throw new Refused("头像数据错误");
        u.avatarType = r.get("file_type_name");
        u.avatarVersion++;
        r.msg = "头像修改成功";
        return obj("avatar_url", avatarUrl(u));
    }

    private Object setAutoInvest(Req r) throws Refused {
        State.User u = r.user();
        int type = r.num("auto_type", "请选择一项自动投资金额");
        if (type < 0 || type > 3) throw new Refused("请选择一项自动投资金额");
        if (type != 0) r.money("auto_amount", "请输入正确的金额");
        for (String code : r.get("repayMode_id").split(",")) {
            if (!code.isEmpty() && !(code.matches("\\d+") && state.repayModes.containsKey(Integer.parseInt(code)))) {
                throw new Refused("还款方式错误");
            }
        }
        State.AutoInvest a = new State.AutoInvest();
        a.type = type;
        a.amount = r.get("auto_amount");
        a.rateBegin = r.get("rate_begin");
        a.rateEnd = r.get("rate_end");
        a.dayBegin = r.get("day_begin");
        a.dayEnd = r.get("day_end");
        a.repayModes = r.get("repayMode_id");
        a.using = r.get("is_using").equals("true");
        u.autoInvest = a;
        r.msg = "保存成功";
        return null;
    }

    private Object borrowing(Req r) throws Refused {
        State.User u = r.user();
        if (r.get("bo_title").isEmpty()) throw new Refused("请输入借款标题");
        BigDecimal amount = r.money("bo_amount", "请输入正确的借款金额");
        int type = r.num("bo_type", "请选择借款方式");
        if (type != 1 && type != 3) throw new Refused("请选择借款方式");
        int mode = r.num("repay_mode", "请选择还款方式");
        if (!state.repayModes.containsKey(mode)) throw new Refused("请选择还款方式");
        if (!r.get("bo_time").matches("[1-9]\\d*")) throw new Refused("请输入正确的借款期限");
        if (!r.get("bo_rate").matches("\\d+(\\.\\d+)?")) throw new Refused("请输入正确的年利率");
        State.BorrowRequest b = new State.BorrowRequest();
        b.userId = u.id;
        b.title = r.get("bo_title");
        b.amount = amount;
        b.type = type;
        b.time = r.get("bo_time");
        b.rate = r.get("bo_rate");
        b.repayMode = mode;
        b.forDays = r.get("bo_ForDays");
        b.area = r.get("area");
        b.describe = r.get("bo_describe");
        b.created = new Date();
        state.borrowRequests.add(b);
        r.msg = "借款申请已提交";
        return null;
    }

    private Object recharge(Req r) throws Refused {
        State.User u = r.user();
        BigDecimal amount = r.money("amount", "请填写正确的充值金额");
        if (!u.certified()) throw new Refused("请先完成实名认证");
        State.Order o = new State.Order();
        o.type = r.get("type");
        if (o.type.equals("0")) {
            String agree = r.get("no_agree");
            State.Card card = null;
            for (State.Card c : state.cards.values()) {
                if (c.userId.equals(u.id) && (agree.equals(c.agreement) || agree.equals(c.number) || agree.equals(cardShown(c)))) card = c;
            }
            if (card == null) throw new Refused("银行卡不存在");
            o.agreement = card.agreement;
            o.bankCode = card.bankCode;
            o.cardNo = "";
        } else if (o.type.equals("1")) {
            o.cardNo = r.get("bank_card_no").replace(" ", "");
            if (!o.cardNo.matches("\\d{14,19}")) throw new Refused("银行卡号格式错误");
            o.agreement = "";
            o.bankCode = r.get("bank_code");
        } else {
            throw new Refused("充值方式错误");
        }
        o.time = new Date();
        o.noOrder = "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(o.time) + state.newId();
        o.userId = u.id;
        o.amount = amount;
        state.orders.put(o.noOrder, o);
        Map<String, Object> order = obj("busi_partner", "101001", "no_order", o.noOrder,
                "dt_order", new SimpleDateFormat("yyyyMMddHHmmss").format(o.time), "name_goods", "账户充值", "money_order", yuan(amount),
                "notify_url", baseUrl() + "/pay/notify", "risk_item", "{\"user_info_mercht_userno\":\"" + u.id + "\"}",
                "oid_partner", "201600000000001", "user_id", u.id, "sign_type", "MD5", "sign", "", "version", "1.0",
                "timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(o.time), "acct_name", u.realName, "id_no", u.idCard,
                "id_type", "0", "card_no", o.cardNo, "no_agree", o.agreement, "bank_code", o.bankCode);
        Map<String, String> text = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : order.entrySet()) if (!e.getKey().equals("sign")) text.put(e.getKey(), (String) e.getValue());
        order.put("sign", sign(text, text.keySet().toArray(new String[0])));
        r.msg = "订单已创建";
        return order;
    }
}
