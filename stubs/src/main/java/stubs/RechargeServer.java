// Stand-in for the recharge server (HTTP POST <url>/APPLogin ... /registerApp), which cannot be had: sessions, orders, card loads through SimCard's keys, complaints.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xxtea.XXTEA;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Speaks the SDK's envelope: the body is base64 of {timestamp, data, mac, ...}; data is xxtea (key: the
 * first 16 hex digits of MD5(timestamp)) of base64 of the inner JSON; mac is the last 8 hex digits of
 * MD5('{"data":"<data>","timestamp":"<timestamp>"}'). Replies are built the same way under the
 * server's own timestamp; a refusal carries status "1" and errmsg and no data.
 * <p>
 * Card commands go out as toreader records (sak, length, APDU, expected SW, two spare bytes, in hex);
 * the card's replies come back as reqinfo entries (index 4 bytes, length 4 bytes, reply with SW).
 * Orders stay unpaid until a test calls markPaid. registerApp is a licence check and is always refused.
 */
public class RechargeServer {

    /** The terminal number that the load commands carry. */
    static final String TERMINAL = "100000000001";
    private static final String SELECT_DDF1 = "00A4000002DDF1";
    private static final String READ_CARD_NO = "00B0950808";
    private static final String SELECT_ADF3 = "00A4000002ADF3";
    private static final String GET_BALANCE = "805C000204";
    private static final String INIT_FOR_LOAD = "8050";
    private static final String CREDIT_FOR_LOAD = "8052";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private int lastId;

    private static class Session {
        String serial;
        String userid;
        String[] commands = {};
        Order order;
        String load; // random(4) counter(2) amount(4) terminal(6) from INITIALIZE FOR LOAD, in hex
        int oldBalance;
    }

    private static class Order {
        String id;
        String userid;
        String cardNo;
        int amount;
        String step = "01";
        String orderTime;
        String payTime = "";
    }

    /** A request the server turns down; the message is the reply's errmsg. */
    private static class Refused extends RuntimeException {
        Refused(String errmsg) {
            super(errmsg);
        }
    }

    /** Port 0 takes a free port. */
    public RechargeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/AppChargeServer/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL, for the client's lntsdk.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/AppChargeServer";
    }

    /** Payment is billing, which this stand-in does not do: only a test marks an order paid. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order != null && order.step.equals("01")) {
            order.step = "02";
            order.payTime = now("yyyyMMdd HH:mm:ss");
        }
    }

    public static void main(String[] args) throws IOException {
        RechargeServer server = new RechargeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("recharge server stand-in at " + server.getUrl()
                + " (run the SDK with -Dlntsdk.server.url=" + server.getUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        synchronized (this) {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), body);
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, String body) {
        JSONObject outer = new JSONObject();
        try {
            JSONObject in = open(body);
            JSONObject data;
            switch (endpoint) {
            case "APPLogin":
                data = login(in);
                break;
            case "CreateAutoLoadOrder":
                data = createOrder(in);
                break;
            case "OrderInforQuery":
                data = queryOrders(in);
                break;
            case "CPULoadInit":
                data = loadInit(in);
                break;
            case "CPULoad":
                data = load(in);
                break;
            case "CPULoadSubmit":
                data = loadSubmit(in);
                break;
            case "AcctQueryLNT":
                data = account(in);
                break;
            case "ComplaintSubmit":
                data = submitComplaint(in);
                break;
            case "ComplaintQuery":
                data = queryComplaints(in);
                break;
            case "payControlVersion":
                data = new JSONObject();
                data.put("versioncode", "2.0");
                outer.put("versioncode", "2.0");
                break;
            case "registerApp":
                outer.put("platform", "2");
                outer.put("resultcode", "1");
                throw new Refused("应用未注册");
            default:
                return null;
            }
            outer.put("status", "0");
            outer.put("errmsg", "");
            seal(outer, data.toJSONString());
        } catch (RuntimeException e) {
            outer.put("status", "1");
            outer.put("errmsg", e instanceof Refused ? e.getMessage() : "报文格式错误");
            seal(outer, null);
        }
        return b64(outer.toJSONString());
    }

    /** Checks the envelope's mac and returns its inner JSON. */
    private static JSONObject open(String body) {
        try {
            JSONObject outer = JSON.parseObject(unb64(body.trim()));
            String timestamp = outer.getString("timestamp");
            String data = outer.getString("data");
            if (timestamp == null || data == null || !mac(timestamp, data).equalsIgnoreCase(outer.getString("mac"))) {
                throw new Refused("mac校验失败");
            }
            return JSON.parseObject(unb64(XXTEA.decryptBase64StringToString(data, key(timestamp))));
        } catch (Refused e) {
            throw e;
        } catch (Exception e) {
            throw new Refused("报文格式错误");
        }
    }

    /** Adds timestamp, data (when there is any) and mac to a reply. */
    private static void seal(JSONObject outer, String innerJson) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String data = innerJson == null ? "" : XXTEA.encryptToBase64String(b64(innerJson), key(timestamp));
        outer.put("timestamp", timestamp);
        if (innerJson != null) {
            outer.put("data", data);
        }
        outer.put("mac", mac(timestamp, data));
    }

    private JSONObject login(JSONObject in) {
        String type = in.getString("type");
        if (!Arrays.asList("2", "3", "4").contains(type)) {
            throw new Refused("登录类型有误");
        }
        Session session = new Session();
        session.userid = userid(in);
        session.serial = String.format("%08d", random.nextInt(100000000));
        byte[] pki = new byte[16];
        random.nextBytes(pki);
        String pkiHex = SimCard.toHex(pki);
        sessions.put(pkiHex, session);
        JSONObject data = new JSONObject();
        data.put("pki", pkiHex);
        data.put("serial", session.serial);
        data.put("toreader", toreader(session, SELECT_DDF1, READ_CARD_NO, SELECT_ADF3, GET_BALANCE));
        return data;
    }

    private JSONObject createOrder(JSONObject in) {
        Session session = session(in);
        int amount;
        try {
            amount = Integer.parseInt(in.getString("chargeamt"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            throw new Refused("充值金额有误");
        }
        Order order = new Order();
        order.id = now("yyyyMMddHHmmss") + String.format("%04d", ++lastId % 10000);
        order.userid = session.userid;
        order.cardNo = cardNo(session, in);
        order.amount = amount;
        order.orderTime = now("yyyyMMdd HH:mm:ss");
        orders.put(order.id, order);
        JSONObject data = new JSONObject();
        data.put("pki", in.getString("pki"));
        data.put("order", order.id);
        return data;
    }

    private JSONObject queryOrders(JSONObject in) {
        String userid = userid(in);
        JSONArray result = new JSONArray();
        for (Object id : JSON.parseArray(in.getString("orderarr"))) {
            Order order = orders.get(String.valueOf(id));
            if (order == null || !order.userid.equals(userid)) {
                throw new Refused("订单不存在");
            }
            JSONObject row = new JSONObject();
            row.put("order", order.id);
            row.put("logiccardnum", order.cardNo);
            row.put("physicscardnum", "");
            row.put("chargeamt", String.valueOf(order.amount));
            row.put("step", order.step);
            row.put("status", "0");
            row.put("errmsg", "");
            result.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("orderresult", result);
        return data;
    }

    /** A paid order of this user and card: the card is told to get ready to load its amount. */
    private JSONObject loadInit(JSONObject in) {
        Session session = session(in);
        Order order = orders.get(in.getString("order"));
        if (order == null || !order.userid.equals(session.userid)) {
            throw new Refused("订单不存在");
        }
        if (!order.step.equals("02")) {
            throw new Refused("订单不可充值");
        }
        if (!order.cardNo.equals(cardNo(session, in))) {
            throw new Refused("卡号与订单不符");
        }
        session.order = order;
        session.load = null;
        JSONObject data = new JSONObject();
        data.put("pki", in.getString("pki"));
        data.put("serial", session.serial);
        data.put("order", order.id);
        data.put("toreader", toreader(session, SELECT_ADF3,
                "805000020B01" + String.format("%08x", order.amount) + TERMINAL + "10"));
        return data;
    }

    /** Checks the card's MAC1 and answers with CREDIT FOR LOAD under MAC2. */
    private JSONObject load(JSONObject in) {
        Session session = session(in);
        Order order = session.order;
        if (order == null || !order.step.equals("02")) {
            throw new Refused("订单不可充值");
        }
        String init = reply(session, in, INIT_FOR_LOAD);
        if (init.length() != 32) {
            throw new Refused("预期返回值有误");
        }
        int oldBalance = (int) Long.parseLong(init.substring(0, 8), 16);
        String counter = init.substring(8, 12);
        String cardRandom = init.substring(16, 24);
        byte[] mac1 = SimCard.mac1(SimCard.hex(cardRandom), SimCard.hex(counter), oldBalance, order.amount,
                SimCard.hex(TERMINAL));
        if (!SimCard.toHex(mac1).equalsIgnoreCase(init.substring(24, 32))) {
            throw new Refused("MAC1校验失败");
        }
        session.oldBalance = oldBalance;
        session.load = cardRandom + counter + String.format("%08x", order.amount) + TERMINAL;
        String dateTime = now("yyyyMMddHHmmss");
        String mac2 = SimCard.toHex(SimCard.mac2(SimCard.hex(session.load), SimCard.hex(dateTime)));
        order.step = "03";
        JSONObject data = new JSONObject();
        data.put("pki", in.getString("pki"));
        data.put("serial", session.serial);
        data.put("toreader", toreader(session, "805200000B" + dateTime + mac2 + "04"));
        return data;
    }

    /** The card's answer to CREDIT FOR LOAD: 9000 makes the order loaded (04), else it is paid again (02). */
    private JSONObject loadSubmit(JSONObject in) {
        Session session = session(in);
        Order order = session.order;
        if (order == null || session.load == null) {
            throw new Refused("无充值记录");
        }
        session.order = null;
        try {
            reply(session, in, CREDIT_FOR_LOAD);
        } catch (Refused e) {
            order.step = "02";
            throw e;
        }
        order.step = "04";
        JSONObject result = new JSONObject();
        result.put("balance", String.format("%d.%02d", (session.oldBalance + order.amount) / 100,
                (session.oldBalance + order.amount) % 100));
        JSONObject data = new JSONObject();
        data.put("pki", in.getString("pki"));
        data.put("loadresult", result);
        return data;
    }

    /** The user's orders, filtered by the qrycondition fields: cardnum (the card read), time, orderstep. */
    private JSONObject account(JSONObject in) {
        Session session = session(in);
        List<String> conditions = Arrays.asList(String.valueOf(in.getString("qrycondition")).split(","));
        String cardNo = conditions.contains("cardnum") ? cardNo(session, in) : null;
        JSONArray rows = new JSONArray();
        for (Order order : orders.values()) {
            String day = order.orderTime.substring(0, 8);
            if (!order.userid.equals(session.userid)
                    || cardNo != null && !order.cardNo.equals(cardNo)
                    || conditions.contains("orderstep") && !order.step.equals(in.getString("orderstep"))
                    || conditions.contains("time") && !inDays(day, in)) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("orderseq", order.id);
            row.put("logiccardnum", order.cardNo);
            row.put("physicscardnum", "");
            row.put("ordertime", order.orderTime);
            row.put("paytime", order.payTime);
            row.put("amount", String.valueOf(order.amount));
            row.put("step", order.step);
            row.put("operate", "");
            row.put("payway", "");
            rows.add(0, row);
        }
        JSONObject data = new JSONObject();
        data.put("pki", in.getString("pki"));
        data.put("chargerecordnum", String.valueOf(rows.size()));
        data.put("acctresult", rows);
        return data;
    }

    private JSONObject submitComplaint(JSONObject in) {
        JSONObject complaint = new JSONObject();
        complaint.put("userid", userid(in));
        for (String key : new String[] { "type", "descripts", "cardnum", "chargetime", "chargeamt", "handletype",
                "destcardnum", "customername", "phone" }) {
            complaint.put(key, in.getString(key));
        }
        complaint.put("complaintorig", "APP");
        complaint.put("rectime", now("yyyy-MM-dd HH:mm:ss"));
        complaint.put("status", "处理中");
        complaint.put("handlemsg", "");
        complaint.put("norderid", now("yyyyMMddHHmmss") + String.format("%04d", ++lastId % 10000));
        complaints.add(0, complaint);
        JSONObject data = new JSONObject();
        data.put("result", "01");
        return data;
    }

    /** The user's complaints in the starttime..endtime days, newest first, one page (0-based). */
    private JSONObject queryComplaints(JSONObject in) {
        String userid = userid(in);
        int page;
        int size;
        try {
            page = Integer.parseInt(in.getString("page"));
            size = Integer.parseInt(in.getString("pagesize"));
        } catch (NumberFormatException e) {
            throw new Refused("分页参数有误");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject complaint : complaints) {
            if (complaint.getString("userid").equals(userid)
                    && inDays(complaint.getString("rectime").substring(0, 10).replace("-", ""), in)) {
                JSONObject row = new JSONObject(new LinkedHashMap<>(complaint));
                row.remove("userid");
                found.add(row);
            }
        }
        JSONArray rows = new JSONArray();
        for (int i = page * size; i >= 0 && i < found.size() && i < (page + 1) * size; i++) {
            rows.add(found.get(i));
        }
        JSONObject data = new JSONObject();
        data.put("complaintarr", rows);
        return data;
    }

    private static boolean inDays(String day, JSONObject in) {
        String start = in.getString("starttime");
        String end = in.getString("endtime");
        return (start == null || start.isEmpty() || day.compareTo(start) >= 0)
                && (end == null || end.isEmpty() || day.compareTo(end) <= 0);
    }

    private static String userid(JSONObject in) {
        String userid = null;
        try {
            userid = JSON.parseObject(in.getString("userinfo")).getString("userid");
        } catch (Exception e) {
            // no usable userinfo
        }
        if (userid == null || userid.isEmpty()) {
            throw new Refused("用户信息有误");
        }
        return userid;
    }

    /** The session of the request's pki and serial, opened by APPLogin for the same user. */
    private Session session(JSONObject in) {
        Session session = sessions.get(in.getString("pki"));
        if (session == null || !session.serial.equals(in.getString("serial")) || !session.userid.equals(userid(in))) {
            throw new Refused("会话无效");
        }
        return session;
    }

    /** Records for the card commands, which the session keeps to read the replies against. */
    private static JSONArray toreader(Session session, String... apdus) {
        session.commands = apdus;
        JSONArray records = new JSONArray();
        for (String apdu : apdus) {
            records.add(("20" + String.format("%02x", apdu.length() / 2) + apdu + "9000" + "0000").toUpperCase());
        }
        return records;
    }

    /**
     * The card's reply, without its SW, to the issued command that starts with the prefix; the SW must
     * be 9000.
     */
    private static String reply(Session session, JSONObject in, String prefix) {
        try {
            for (Object entry : JSON.parseArray(in.getString("reqinfo"))) {
                String e = String.valueOf(entry);
                int index = Integer.parseInt(e.substring(0, 8), 16);
                int length = Integer.parseInt(e.substring(8, 16), 16);
                String answer = e.substring(16, 16 + 2 * length);
                if (index >= 1 && index <= session.commands.length && session.commands[index - 1].startsWith(prefix)
                        && answer.toLowerCase().endsWith("9000")) {
                    return answer.substring(0, answer.length() - 4);
                }
            }
        } catch (Exception e) {
            // falls through: no usable reply
        }
        throw new Refused("预期返回值有误");
    }

    private static String cardNo(Session session, JSONObject in) {
        String data = reply(session, in, READ_CARD_NO);
        if (data.length() < 16) {
            throw new Refused("预期返回值有误");
        }
        return data.substring(0, 16).toLowerCase();
    }

    private static String key(String timestamp) {
        return md5(timestamp).substring(0, 16);
    }

    private static String mac(String timestamp, String data) {
        String md5 = md5("{\"data\":\"" + data + "\",\"timestamp\":\"" + timestamp + "\"}");
        return md5.substring(md5.length() - 8);
    }

    private static String md5(String text) {
        try {
            return SimCard.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
