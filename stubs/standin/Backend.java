/*
 * The answers of the game-backend stand-in (see GameServer): accounts, phone codes, service tickets, orders
 * and serials kept in memory, each answer computed from the request. NOT the real server; sign values are
 * not checked. Callers hold the Backend class lock.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.GameServer.Reply;
import standin.GameServer.Request;
import standin.GameServer.Upload;

final class Backend {

    static final class Account {
        String uid, guid, accId, token, recoveryId, projectId, createDate, lastLogin, origin, email = "";
        String partnerName = "", lastServer = "";
        final Map<String, String> binds = new LinkedHashMap<>(); // partner name -> partner's id
    }

    static final class Ticket {
        int nid;
        Account owner;
        String gameId, serverId, subject, sort, sortName, status = "0", createDate;
        final List<Map<String, Object>> entries = new ArrayList<>();
    }

    static final class Order {
        Account owner;
        String gameId, serverId, productId, orderId, purchaseToken, payDate, cardId;
    }

    static final String BAD_ACCOUNT = "帳號驗證失敗，請重新登入";
    static final String[] SORT_NAMES = {"其他", "儲值", "活動獎勵", "帳號相關", "遊戲問題", "BUG", "檢舉"};
    static final String[][] SERVERS = {{"1", "一服"}, {"2", "二服"}};
    static final String[][] EVENTS = {{"001", "新手禮包", "新帳號專屬獎勵，每個帳號限領一次"}, {"002", "粉絲團回饋禮", "感謝支持，每個帳號限領一次"}};
    static final Map<Integer, String> PARTNERS = Map.of(4, "FaceBook", 7, "MobilePhone", 10, "Google", 13, "Steam");

    static final SecureRandom random = new SecureRandom();
    static final List<Account> accounts = new ArrayList<>();
    static final Map<String, String[]> phoneCodes = new HashMap<>(); // phone -> {code, type, issued seconds}
    static final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    static final Map<String, Upload> images = new HashMap<>();
    static final List<Order> orders = new ArrayList<>();
    static final Map<String, String> serials = new HashMap<>(); // Uid/SerID -> serial
    static int nextUid = 20000001, nextNid = 1, nextImage = 1;

    static Reply answer(Request r) {
        String area = r.path(0), name = r.path(1);
        switch (area + "/" + name) {
            case "auth_login/auth_game": return login(r);
            case "auth_sdk/sendPhoneAuth": return sendPhoneAuth(r);
            case "auth_sdk/accBind": return bind(r);
            case "auth_sdk/delete_account": return deleteAccount(r);
            case "auth_sdk/service_list": return serviceList(r);
            case "auth_sdk/service_query": return serviceQuery(r);
            case "auth_sdk/service_new": return serviceNew(r);
            case "auth_sdk/service_img": return serviceImage(r);
            case "auth_sdk/payTracking": return payTracking(r);
            case "auth_sdk/SerEvent": return serialEvents(r);
            case "auth_sdk/GetSerNum": return serialNumber(r);
            case "auth_sdk/FansUrl": return pageUrl(r, "fans");
            case "auth_sdk/SDK_NewsUrl": return pageUrl(r, "news");
            case "auth_sdk/game_loginlog": return loginLog(r);
            case "api_service/Get_GameNo": return gameVersion(r);
            case "fac_service/ServerList": return serverList(r);
            case "fac_service/GooglePlayVerify": return verifyPurchase(r);
            case "fac_service/CheckPurchase": return checkPurchase(r);
            case "openid/login": return SteamOpenId.answer(r);
            default:
                if (area.equals("fans") || area.equals("news")) {
                    return page(area, name);
                }
                return new Reply(404, "application/json; charset=utf-8", GameServer.json(fail("查無此服務")).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- login and accounts ----

    static Reply login(Request r) {
        int type = number(r.get("LoginType"));
        String accId = r.get("AccID"), password = decode(r.get("Pwd")), gameId = r.get("GameID");
        Account a;
        String partnerId;
        if (type == 0) {
            a = newAccount(gameId, "Softstar");
            partnerId = a.origin;
        } else if (type == 3) {
            a = byAccId(accId);
            if (a == null || !a.token.equals(password)) {
                return reply(fail("帳號或登入憑證錯誤，請重新登入"));
            }
            partnerId = a.origin;
        } else if (type == 6) {
            a = byAccId(accId);
            if (a == null) {
                a = byUid(accId);
            }
            if (a == null || !a.recoveryId.equals(password)) {
                return reply(fail("帳號或密碼錯誤，請重新確認"));
            }
            partnerId = a.origin;
        } else if (type == 4 || type == 10 || type == 13 || type == 7) {
            partnerId = PARTNERS.get(type);
            if (accId.isEmpty()) {
                return reply(fail("登入資料錯誤"));
            }
            if (type == 7 && !takeCode(accId, "Login", password)) {
                return reply(fail("驗證碼錯誤或已過期"));
            }
            a = boundTo(partnerId, accId);
            if (a == null) {
                a = newAccount(gameId, partnerId);
                a.binds.put(partnerId, accId);
                a.partnerName = partnerId;
            }
            if (!r.get("Email").isEmpty()) {
                a.email = r.get("Email");
            }
        } else {
            return reply(fail("不支援的登入方式"));
        }
        a.lastLogin = now();
        Map<String, Object> status = new LinkedHashMap<>();
        for (int t : new int[]{4, 7, 10, 13}) {
            status.put(String.valueOf(t), a.binds.containsKey(PARTNERS.get(t)) ? "1" : "0");
        }
        Map<String, Object> desc = GameServer.map("PartnerID", partnerId, "SocialLoginStatus", GameServer.json(status),
                "Guid", a.guid, "Uid", a.uid, "AccID", a.accId, "RecoveryID", a.recoveryId, "Token", a.token,
                "ProjectID", a.projectId, "CreateDate", a.createDate, "LastLogin", a.lastLogin,
                "Float_Acc", "1", "Float_Order", "1", "Float_Service", "1", "Float_Fans", "1", "Float_News", "1",
                "Float_Award", "1", "Float_Award_Hami", "0");
        desc.putAll(bindState(a));
        return reply(ok(desc));
    }

    static Reply sendPhoneAuth(Request r) {
        String phone = r.get("Phone"), type = r.get("Type");
        if (!phone.matches("\\d{8,15}")) {
            return reply(fail("請輸入正確的手機號碼"));
        }
        if (type.equals("AccBind") && boundTo("MobilePhone", phone) != null) {
            return reply(fail("此手機號碼已綁定其他帳號"));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        phoneCodes.put(phone, new String[]{code, type, String.valueOf(System.currentTimeMillis() / 1000)});
        // no text message can be sent from here: the code is shown in the message instead
        return reply(ok("驗證碼已發送至 +" + r.get("Codes") + " " + phone + "（測試環境驗證碼：" + code + "）"));
    }

    static Reply bind(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        String part = r.get("PartID"), partnerUid = r.get("BindUid");
        if (!PARTNERS.containsValue(part)) {
            return reply(fail("不支援的綁定方式"));
        }
        if (partnerUid.isEmpty()) {
            return reply(fail("綁定資料錯誤"));
        }
        if (part.equals("MobilePhone")) {
            Matcher m = Pattern.compile("\"AuthCodes\"\\s*:\\s*\"?([^\",}]*)").matcher(r.get("Desc"));
            if (!takeCode(partnerUid, "AccBind", m.find() ? m.group(1) : "")) {
                return reply(fail("驗證碼錯誤或已過期"));
            }
        }
        Account owner = boundTo(part, partnerUid);
        if (owner != null) {
            return reply(fail(owner == a ? "此帳號已完成綁定" : "此帳號已綁定其他遊戲帳號"));
        }
        if (a.binds.containsKey(part)) {
            return reply(fail("您的遊戲帳號已綁定過此類帳號"));
        }
        a.binds.put(part, partnerUid);
        a.partnerName = part;
        if (!r.get("Email").isEmpty()) {
            a.email = r.get("Email");
        }
        return reply(ok(bindState(a)));
    }

    static Reply deleteAccount(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        accounts.remove(a);
        return reply(ok("帳號已刪除"));
    }

    // ---- customer service ----

    static Reply serviceList(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        List<Object> list = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.owner == a && (r.get("GameID").isEmpty() || t.gameId.equals(r.get("GameID")))) {
                list.add(0, GameServer.map("nid", String.valueOf(t.nid), "Subject", t.subject, "Sort", t.sort,
                        "SortName", t.sortName, "CreateDate", t.createDate, "Status", t.status));
            }
        }
        return reply(list.isEmpty() ? fail("目前沒有提問紀錄") : ok(list));
    }

    static Reply serviceQuery(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        Ticket t = tickets.get(number(r.get("nid")));
        if (t == null || t.owner != a) {
            return reply(fail("查無此提問紀錄"));
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : t.entries) {
            Map<String, Object> row = GameServer.map("Subject", t.subject, "Sort", t.sort, "SortName", t.sortName);
            row.putAll(entry);
            list.add(row);
        }
        Map<String, Object> answer = ok(list);
        answer.put("re_pass", !t.status.equals("1") && questions(t) < 3);
        return reply(answer);
    }

    static Reply serviceNew(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        long size = 0;
        for (Upload u : r.files) {
            size += u.data.length;
        }
        if (r.files.size() > 4) {
            return reply(fail("選取檔案請勿超過4個"));
        }
        if (size > 5L * 1024 * 1024) {
            return reply(fail("選取檔案已超過5MB"));
        }
        if (r.get("Content").trim().isEmpty()) {
            return reply(fail("請說明您的問題"));
        }
        Ticket t;
        String done;
        if (r.path(2).equals("-1")) {
            if (r.get("Subject").trim().isEmpty()) {
                return reply(fail("請輸入問題主旨"));
            }
            t = new Ticket();
            t.nid = nextNid++;
            t.owner = a;
            t.gameId = r.get("GameID");
            t.serverId = r.get("ServerID");
            t.subject = r.get("Subject");
            int sort = number(r.get("Sort"));
            t.sort = String.valueOf(sort >= 0 && sort < SORT_NAMES.length ? sort : 0);
            t.sortName = SORT_NAMES[Integer.parseInt(t.sort)];
            t.createDate = now();
            tickets.put(t.nid, t);
            done = "您的問題已送出，客服人員將儘快回覆";
        } else {
            t = tickets.get(number(r.path(2)));
            if (t == null || t.owner != a) {
                return reply(fail("查無此提問紀錄"));
            }
            if (t.status.equals("1")) {
                return reply(fail("此提問已結案"));
            }
            if (questions(t) >= 3) {
                return reply(fail("您的提問尚待客服回覆，請稍候"));
            }
            t.status = "0";
            done = "您的回覆已送出";
        }
        List<Object> urls = new ArrayList<>();
        for (Upload u : r.files) {
            String key = t.nid + "/" + nextImage++;
            images.put(key, u);
            urls.add("https://" + r.host + "/auth_sdk/service_img/" + key + "/" + URLEncoder.encode(u.name, StandardCharsets.UTF_8));
        }
        t.entries.add(GameServer.map("Flag", "0", "Content", r.get("Content"), "CreateDate", now(), "ImgUrl", GameServer.json(urls)));
        return reply(ok(done));
    }

    /** An uploaded image, as stored (GET /auth_sdk/service_img/<nid>/<n>/<name>). */
    static Reply serviceImage(Request r) {
        Upload u = images.get(r.path(2) + "/" + r.path(3));
        if (u == null) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        return new Reply(200, u.type.isEmpty() ? "application/octet-stream" : u.type, u.data);
    }

    static int questions(Ticket t) {
        int n = 0;
        for (Map<String, Object> entry : t.entries) {
            n += "0".equals(entry.get("Flag")) ? 1 : 0;
        }
        return n;
    }

    // ---- orders, purchases ----

    static Reply payTracking(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        List<Object> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.owner == a && o.cardId.equals(r.get("CardID")) && (r.get("GameID").isEmpty() || o.gameId.equals(r.get("GameID")))) {
                list.add(0, GameServer.map("OrderID", o.orderId, "PayDate", o.payDate, "Point", o.productId,
                        "ServerName", serverName(o.serverId), "ProductID", o.productId, "CardID", o.cardId));
            }
        }
        return reply(list.isEmpty() ? fail("查無儲值紀錄") : ok(list));
    }

    static Reply verifyPurchase(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        String purchaseToken = r.get("PurchaseToken");
        if (purchaseToken.isEmpty() || r.get("OrderID").isEmpty() || r.get("ProductID").isEmpty()) {
            return reply(fail("購買資料錯誤"));
        }
        for (Order o : orders) {
            if (o.purchaseToken.equals(purchaseToken)) {
                return reply(fail("此筆購買已驗證過"));
            }
        }
        Order o = new Order();
        o.owner = a;
        o.gameId = r.get("GameID");
        o.serverId = r.get("ServerID");
        o.productId = r.get("ProductID");
        o.orderId = r.get("OrderID");
        o.purchaseToken = purchaseToken;
        o.payDate = now();
        o.cardId = "Google";
        orders.add(o);
        return reply(ok(o.orderId));
    }

    static Reply checkPurchase(Request r) {
        return reply(who(r) == null ? fail(BAD_ACCOUNT) : ok("OK"));
    }

    // ---- rewards ----

    static Reply serialEvents(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        String gameId = r.get("GameID");
        if (gameId.isEmpty()) {
            return reply(fail("目前沒有進行中的活動"));
        }
        List<Object> list = new ArrayList<>();
        for (String[] e : EVENTS) {
            boolean taken = serials.containsKey(a.uid + "/" + gameId + e[0]);
            list.add(GameServer.map("SerID", gameId + e[0], "SerName", e[1], "SerMemo", e[2] + (taken ? "（已領取）" : "")));
        }
        return reply(ok(list));
    }

    static Reply serialNumber(Request r) {
        Account a = who(r);
        if (a == null) {
            return reply(fail(BAD_ACCOUNT));
        }
        String event = r.get("SerID");
        boolean known = false;
        for (String[] e : EVENTS) {
            known |= event.equals(r.get("GameID") + e[0]);
        }
        if (!known) {
            return reply(fail("查無此活動"));
        }
        String key = a.uid + "/" + event, serial = serials.get(key);
        String message = "您已領取過此活動序號";
        if (serial == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                sb.append(i > 0 && i % 4 == 0 ? "-" : "").append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            }
            serial = sb.toString();
            serials.put(key, serial);
            message = "領取成功，請於遊戲內輸入序號";
        }
        Map<String, Object> answer = ok(message);
        answer.put("SerNum", serial);
        return reply(answer);
    }

    // ---- game information ----

    static Reply pageUrl(Request r, String kind) {
        String gameId = r.path(2);
        return reply(gameId.isEmpty() ? fail("查無此遊戲資料") : ok("https://" + r.host + "/" + kind + "/" + gameId));
    }

    /** The pages that FansUrl and SDK_NewsUrl point at. */
    static Reply page(String kind, String gameId) {
        String id = gameId.replaceAll("[^A-Za-z0-9_-]", "");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + id + "</title></head><body><h1>"
                + id + (kind.equals("news") ? " 最新消息" : " 粉絲團")
                + "</h1><p>本機替身伺服器頁面</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply gameVersion(Request r) {
        if (r.path(3).isEmpty()) {
            return reply(fail("查無此遊戲版本資料"));
        }
        return reply(ok(String.valueOf(Integer.getInteger("standin.gameVersion", 0))));
    }

    static Reply loginLog(Request r) {
        Account a = byGuid(r.get("Guid"));
        if (a == null) {
            return reply(fail("查無此帳號"));
        }
        a.lastServer = r.get("ServerID");
        return reply(ok("OK"));
    }

    static Reply serverList(Request r) {
        Account a = byGuid(r.path(3));
        if (a == null) {
            return reply(fail("查無此帳號"));
        }
        List<Object> list = new ArrayList<>();
        for (String[] s : SERVERS) {
            list.add(GameServer.map("ServerID", s[0], "ServerName", s[1], "LastLogin", s[0].equals(a.lastServer) ? "1" : "0"));
        }
        return reply(ok(list));
    }

    static String serverName(String serverId) {
        for (String[] s : SERVERS) {
            if (s[0].equals(serverId)) {
                return s[1];
            }
        }
        return serverId;
    }

    // ---- helpers ----

    /** The account a request names by AccID (or Uid when it has no AccID), when Uid and Token match. */
    static Account who(Request r) {
        String accId = r.get("AccID"), uid = r.get("Uid");
        Account a = accId.isEmpty() ? byUid(uid) : byAccId(accId);
        if (a == null || (!uid.isEmpty() && !uid.equals(a.uid)) || !a.token.equals(r.get("Token"))) {
            return null;
        }
        return a;
    }

    static Account newAccount(String gameId, String origin) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.accId = "A" + a.uid;
        a.guid = java.util.UUID.randomUUID().toString();
        a.token = hex(16);
        StringBuilder recovery = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            recovery.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        a.recoveryId = recovery.toString();
        a.projectId = gameId;
        a.createDate = now();
        a.origin = origin;
        accounts.add(a);
        return a;
    }

    static Map<String, Object> bindState(Account a) {
        return GameServer.map("SGAccID", a.binds.isEmpty() ? "" : a.binds.get(a.partnerName),
                "AccWSGFlag", a.binds.isEmpty() ? "0" : "1", "PartnerName", a.partnerName);
    }

    /** Uses up a phone code issued for this purpose within the last 10 minutes. */
    static boolean takeCode(String phone, String type, String code) {
        String[] issued = phoneCodes.get(phone);
        if (issued == null || !issued[1].equals(type) || !issued[0].equals(code)
                || System.currentTimeMillis() / 1000 - Long.parseLong(issued[2]) > 600) {
            return false;
        }
        phoneCodes.remove(phone);
        return true;
    }

    static Account byAccId(String accId) {
        for (Account a : accounts) {
            if (a.accId.equals(accId) || a.accId.equals(decode(accId))) {
                return a;
            }
        }
        return null;
    }

    static Account byUid(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    static Account byGuid(String guid) {
        String plain = guid.startsWith("G.") ? guid.substring(2) : guid;
        for (Account a : accounts) {
            if (a.guid.equals(plain)) {
                return a;
            }
        }
        return null;
    }

    static Account boundTo(String partner, String partnerUid) {
        for (Account a : accounts) {
            if (partnerUid.equals(a.binds.get(partner))) {
                return a;
            }
        }
        return null;
    }

    static Map<String, Object> ok(Object desc) {
        return GameServer.map("auth", "1", "desc", desc);
    }

    static Map<String, Object> fail(String message) {
        return GameServer.map("auth", "0", "desc", message);
    }

    static Reply reply(Map<String, Object> answer) {
        return new Reply(200, "application/json; charset=utf-8", GameServer.json(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The SDK URL-encodes some fields itself before the form encoding: undo that once more. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Backend() {
    }
}
