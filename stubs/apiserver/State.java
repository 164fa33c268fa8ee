/*
 * Stand-in for the app's API server (and the SMS gateway): the server's in-memory data, seeded
 * at start. Tests read and change it through these public fields; lock on the State while doing so.
 */
package apiserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {

    public static final String TEST_USER_ID = "1001";
    public static final String TEST_NAME = "testuser";
    public static final String TEST_MOBILE = "13800138000";
    public static final String TEST_PASSWORD = "123456";
    /** A second seeded user: not certified, no card, small balance. */
    public static final String NEW_USER_ID = "1002";
    public static final String NEW_NAME = "newbie";
    public static final String NEW_MOBILE = "13900139000";

    public static class User {
        public String id, name, mobile, password, referrer;
        public String realName = "", idCard = "";
        public BigDecimal balance = BigDecimal.ZERO.setScale(2);
        public byte[] avatar;
        public String avatarType = "jpg";
        public int avatarVersion;
        public AutoInvest autoInvest;
        public boolean certified() { return !realName.isEmpty(); }
    }

    public static class ProductType {
        public int id;
        public String name, description;
        ProductType(int id, String name, String description) { this.id = id; this.name = name; this.description = description; }
    }

    public static class Product {
        public String id, name, unit = "个月", company = "示例融资担保有限公司";
        public int typeId, limit, repayType;
        public BigDecimal amount, raised = BigDecimal.ZERO.setScale(2), rate;
        public BigDecimal minBid = new BigDecimal("50.00"), maxBid = new BigDecimal("100000.00");
        /** 0 raising, 1 full and being repaid, 2 repaid. */
        public int status;
        public boolean baseData = true, idCard = true, income = true, phone = true;
        public Date published, fullTime;
        public BigDecimal remaining() { return amount.subtract(raised); }
        /** Percent raised, e.g. "45.50", as the app's list bar and detail ring read it (value * 100 of 10000). */
        public String progress() { return raised.multiply(new BigDecimal(100)).divide(amount, 2, RoundingMode.DOWN).toPlainString(); }
    }

    public static class Bid {
        public String serial, userId, productId;
        public BigDecimal amount;
        public Date time;
    }

    public static class Bank {
        public String code, name;
        public int color;
        Bank(String code, String name, int color) { this.code = code; this.name = name; this.color = color; }
    }

    public static class Card {
        public String id, userId, bankCode, number, agreement;
        public boolean canDelete = true;
    }

    public static class Packet {
        public String id, userId, name, rule;
        public BigDecimal amount;
        public String validUntil;
        public boolean used;
    }

    public static class Message {
        public String id, userId, title, html;
        public Date time;
        public boolean read;
    }

    public static class MoneyRecord {
        public String userId, explain;
        public BigDecimal change;
        public Date time;
    }

    public static class Order {
        public String noOrder, userId, type, cardNo, bankCode, agreement;
        public BigDecimal amount;
        public Date time;
        public boolean paid;
    }

    public static class Withdrawal {
        public String userId, cardId;
        public BigDecimal amount;
        public Date time;
    }

    public static class BorrowRequest {
        public String userId, title, time, rate, forDays, area, describe;
        public int type, repayMode;
        public BigDecimal amount;
        public Date created;
    }

    public static class AutoInvest {
        public int type;
        public boolean using;
        public String amount = "", rateBegin = "", rateEnd = "", dayBegin = "", dayEnd = "", repayModes = "";
    }

    public static class Ad {
        public int id;
        public String page;
        public int color;
        Ad(int id, String page, int color) { this.id = id; this.page = page; this.color = color; }
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final List<ProductType> types = new ArrayList<ProductType>();
    public final Map<String, Product> products = new LinkedHashMap<String, Product>();
    public final List<Bid> bids = new ArrayList<Bid>();
    public final List<Bank> banks = new ArrayList<Bank>();
    public final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    public final Map<String, Packet> packets = new LinkedHashMap<String, Packet>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<MoneyRecord> moneyRecords = new ArrayList<MoneyRecord>();
    public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    public final List<BorrowRequest> borrowRequests = new ArrayList<BorrowRequest>();
    public final List<Ad> ads = new ArrayList<Ad>();
    /** Repayment modes: repay_type to its name. */
    public final Map<Integer, String> repayModes = new LinkedHashMap<Integer, String>();
    /** Codes issued and not used yet, by phone + "|" + type. */
    public final Map<String, String> codes = new LinkedHashMap<String, String>();
    public final SmsGateway sms = new SmsGateway();
    /** The newer version the server offers. */
    public int versionCode = 7;
    public String versionName = "1.5.0";
    private int nextId = 5000;

    public State() {
        seed();
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public User userByName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    public Bank bank(String code) {
        for (Bank b : banks) if (b.code.equals(code)) return b;
        return null;
    }

    /** Records a change of a user's balance with its line in the money record. */
    public void move(User u, BigDecimal change, String explain) {
        u.balance = u.balance.add(change);
        MoneyRecord r = new MoneyRecord();
        r.userId = u.id;
        r.change = change;
        r.explain = explain;
        r.time = new Date();
        moneyRecords.add(r);
    }

    /** Places a bid: balance to product; a product that fills up starts its repayment. */
    public Bid bid(User u, Product p, BigDecimal amount) {
        Bid b = new Bid();
        b.serial = "TB" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + newId();
        b.userId = u.id;
        b.productId = p.id;
        b.amount = amount;
        b.time = new Date();
        bids.add(b);
        move(u, amount.negate(), "投标 " + p.name);
        p.raised = p.raised.add(amount);
        if (p.remaining().signum() == 0) {
            p.status = 1;
            p.fullTime = new Date();
        }
        return b;
    }

    /** Marks a recharge order paid, as the payment service's notice does, and credits the user. */
    public synchronized boolean markPaid(String noOrder) {
        Order o = orders.get(noOrder);
        if (o == null || o.paid) return false;
        o.paid = true;
        move(users.get(o.userId), o.amount, "充值");
        return true;
    }

    /** The interest a bid earns over the product's whole term. */
    public BigDecimal interest(Product p, BigDecimal amount) {
        return amount.multiply(p.rate).multiply(new BigDecimal(p.limit))
                .divide(new BigDecimal(1200), 2, RoundingMode.HALF_UP);
    }

    public String issueCode(String phone, String type) {
        String code = String.format("%06d", (int) (Math.random() * 1000000));
        codes.put(phone + "|" + type, code);
        sms.send(phone, type, code);
        return code;
    }

    /** True and used up when the code is the one last issued to that phone for that type. */
    public boolean useCode(String phone, String type, String code) {
        String key = phone + "|" + type;
        if (code == null || code.isEmpty() || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    private User addUser(String id, String name, String mobile, String balance) {
        User u = new User();
        u.id = id;
        u.name = name;
        u.mobile = mobile;
        u.password = TEST_PASSWORD;
        u.balance = new BigDecimal(balance);
        users.put(id, u);
        return u;
    }

    private Product addProduct(int typeId, int n, int amount, String rate, int limit, int repayType) {
        Product p = new Product();
        p.id = String.valueOf(100 + products.size() + 1);
        p.typeId = typeId;
        p.name = typeName(typeId) + "-" + String.format("%03d", n) + "期";
        p.amount = new BigDecimal(amount).setScale(2);
        p.rate = new BigDecimal(rate);
        p.limit = limit;
        p.repayType = repayType;
        p.published = daysAgo(products.size() % 30);
        p.idCard = n % 5 != 4;
        p.income = n % 2 == 1;
        products.put(p.id, p);
        return p;
    }

    public String typeName(int typeId) {
        for (ProductType t : types) if (t.id == typeId) return t.name;
        return "";
    }

    private void seedBid(User u, Product p, int amount, int daysAgo, boolean fund) {
        if (fund) u.balance = u.balance.add(new BigDecimal(amount));
        Bid b = bid(u, p, new BigDecimal(amount).setScale(2));
        b.time = daysAgo(daysAgo);
        moneyRecords.get(moneyRecords.size() - 1).time = b.time;
        if (p.fullTime != null) p.fullTime = b.time;
    }

    private void seed() {
        types.add(new ProductType(2, "车贷宝", "以车辆作抵押的借款"));
        types.add(new ProductType(1, "房贷宝", "以房产作抵押的借款"));
        types.add(new ProductType(3, "信贷宝", "凭个人信用的借款"));
        repayModes.put(4, "一次性还本付息");
        repayModes.put(5, "按月付息到期还本");
        repayModes.put(11, "等额本息");
        String[] bankNames = {"甲子银行", "乙丑银行", "丙寅银行", "丁卯银行", "戊辰银行", "己巳银行"};
        int[] bankColors = {0xC0392B, 0x2471A3, 0x1E8449, 0xB9770E, 0x6C3483, 0x117A65};
        for (int i = 0; i < bankNames.length; i++) {
            banks.add(new Bank(String.format("0%d010000", i + 1), bankNames[i], bankColors[i]));
        }
        ads.add(new Ad(1, "/pages/news/1", 0xE74C3C));
        ads.add(new Ad(2, "/pages/news/2", 0x3498DB));
        ads.add(new Ad(3, "/pages/news/3", 0xF39C12));

        User test = addUser(TEST_USER_ID, TEST_NAME, TEST_MOBILE, "0.00");
        test.realName = "张三";
        test.idCard = "110101199001011234";
        addUser(NEW_USER_ID, NEW_NAME, NEW_MOBILE, "1000.00");
        List<User> investors = new ArrayList<User>();
        for (int i = 1; i <= 5; i++) {
            User inv = addUser(String.valueOf(2000 + i), "investor" + i, "1370000000" + i, "0.00");
            inv.realName = "投资人" + i;
            inv.idCard = "11010119800101000" + i;
            investors.add(inv);
        }

        int[] repay = {4, 5, 11};
        int[] limits = {3, 6, 12};
        // 车贷宝 (2): 25 products, more than one page; 房贷宝 (1): 6; 信贷宝 (3): 5.
        for (int n = 1; n <= 25; n++) {
            addProduct(2, n, 100000 + (n % 4) * 50000, String.format("%.2f", 9.0 + (n % 6) * 0.5), limits[n % 3], repay[n % 3]);
        }
        for (int n = 1; n <= 6; n++) {
            addProduct(1, n, 500000 + n * 100000, String.format("%.2f", 8.0 + (n % 3) * 0.5), 12, repay[n % 3]);
        }
        for (int n = 1; n <= 5; n++) {
            addProduct(3, n, 50000, String.format("%.2f", 11.0 + n * 0.5), limits[n % 3], repay[n % 3]);
        }

        // Investors' bids: product 101 gets 25 bids (more than a page of invest records).
        int k = 0;
        for (Product p : products.values()) {
            int count = p.id.equals("101") ? 25 : 1 + (k % 3);
            for (int i = 0; i < count; i++) {
                seedBid(investors.get((k + i) % investors.size()), p, 1000 + ((k + i) % 5) * 500, 20 - (i % 20), true);
            }
            k++;
        }
        // Test user: 15 recharges, a bid on a raising product, bids on two filled products
        // (being repaid) and on one repaid product, its return, a packet and a withdrawal.
        for (int i = 0; i < 15; i++) {
            move(test, new BigDecimal("5000.00"), "充值");
            moneyRecords.get(moneyRecords.size() - 1).time = daysAgo(120 - i);
        }
        seedBid(test, products.get("102"), 5000, 3, false);
        for (String id : new String[]{"110", "128", "134"}) {
            Product p = products.get(id);
            int days = id.equals("134") ? 100 : 40;
            seedBid(test, p, 10000, days, false);
            BigDecimal rest = p.remaining();
            User inv = investors.get(0);
            inv.balance = inv.balance.add(rest);
            bid(inv, p, rest).time = daysAgo(days - 1);
            p.fullTime = daysAgo(days - 1);
        }
        // 134 (3 months) was repaid nine days ago.
        Product repaid = products.get("134");
        repaid.status = 2;
        move(test, new BigDecimal("10000.00").add(interest(repaid, new BigDecimal("10000.00"))), "回款 " + repaid.name);
        moneyRecords.get(moneyRecords.size() - 1).time = daysAgo(9);
        move(test, new BigDecimal("50.00"), "使用红包");
        moneyRecords.get(moneyRecords.size() - 1).time = daysAgo(5);
        move(test, new BigDecimal("-1000.00"), "提现");
        moneyRecords.get(moneyRecords.size() - 1).time = daysAgo(1);
        moneyRecords.sort((a, b) -> a.time.compareTo(b.time));

        Card card = new Card();
        card.id = "C1";
        card.userId = TEST_USER_ID;
        card.bankCode = banks.get(0).code;
        card.number = "6222000011112222";
        card.agreement = "AGR0001";
        card.canDelete = false;
        cards.put(card.id, card);
        Card card2 = new Card();
        card2.id = "C2";
        card2.userId = TEST_USER_ID;
        card2.bankCode = banks.get(1).code;
        card2.number = "6228000033334444";
        card2.agreement = "AGR0002";
        cards.put(card2.id, card2);

        String[][] packetRows = {{"新手红包", "10.00", "0"}, {"投资红包", "20.00", "0"}, {"节日红包", "50.00", "0"},
                {"注册红包", "50.00", "1"}, {"邀请红包", "5.00", "1"}};
        for (int i = 0; i < packetRows.length; i++) {
            Packet p = new Packet();
            p.id = "RP" + (i + 1);
            p.userId = TEST_USER_ID;
            p.name = packetRows[i][0];
            p.amount = new BigDecimal(packetRows[i][1]);
            p.rule = "使用后金额直接存入账户余额";
            p.validUntil = "2099-12-31";
            p.used = packetRows[i][2].equals("1");
            packets.put(p.id, p);
        }
        for (int i = 1; i <= 23; i++) {
            Message m = new Message();
            m.id = "M" + i;
            m.userId = TEST_USER_ID;
            m.title = i % 3 == 0 ? "回款通知 第" + i + "号" : "系统消息 第" + i + "号";
            m.html = "<p>尊敬的用户，这是第" + i + "条站内消息。</p><p>感谢您的支持。</p>";
            m.time = daysAgo(i);
            messages.add(m);
        }
    }
}
