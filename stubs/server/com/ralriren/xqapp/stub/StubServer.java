// Stand-in for the app's HTTP API and IM server (not the real one), used by the README start command
// and the tests. Every answer is computed from the in-memory State, which the calls change.
package com.ralriren.xqapp.stub;

import com.google.gson.*;
import com.ralriren.xqapp.stub.State.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public final State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** A refused call, answered as {"resultCode":0,"resultMsg":message}. */
    static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }
    record Part(String name, byte[] bytes) {}

    private StubServer(State state, HttpServer http) {
        this.state = state;
        this.http = http;
    }

    /** Starts on the loopback address (port 0 = a free port) with a fresh copy of the seed. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer s = new StubServer(State.load(), http);
        http.createContext("/", s::handle);
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public String url() { return "http://localhost:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8085).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) { // stored uploads such as /avatar/...
                byte[] b;
                synchronized (state) { b = state.files.get(path); }
                send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, "image/jpeg");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            JsonObject out = new JsonObject();
            try {
                Map<String, String> p = new HashMap<>();
                Part file = null;
                if (type.startsWith("multipart/")) file = multipart(body, type, p);
                else form(new String(body, UTF_8), p);
                JsonElement data;
                synchronized (state) { data = gson.toJsonTree(call(path, p, file)); }
                out.addProperty("resultCode", 1);
                out.addProperty("resultMsg", "");
                out.add("data", data);
            } catch (RuntimeException e) {
                out.addProperty("resultCode", 0);
                out.addProperty("resultMsg", e instanceof Fail ? e.getMessage() : "参数错误");
            }
            send(ex, 200, gson.toJson(out).getBytes(UTF_8), "application/json; charset=utf-8");
        }
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Puts the text fields into p; returns the file part or null. */
    private static Part multipart(byte[] body, String type, Map<String, String> p) {
        String s = new String(body, ISO_8859_1), mark = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Part file = null;
        for (int i = s.indexOf(mark), end; i >= 0 && !s.startsWith("--", i + mark.length()); i = end + 2) {
            end = s.indexOf("\r\n" + mark, i);
            String part = s.substring(i + mark.length() + 2, end), head = part.substring(0, part.indexOf("\r\n\r\n"));
            byte[] value = part.substring(head.length() + 4).getBytes(ISO_8859_1);
            String fileName = attr(head, "filename");
            if (fileName != null) file = new Part(new String(fileName.getBytes(ISO_8859_1), UTF_8), value);
            else p.put(attr(head, "name"), new String(value, UTF_8));
        }
        return file;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private Object call(String path, Map<String, String> p, Part file) {
        if (path.equals("/user/login")) return login(p);
        String me = state.sessions.get(p.getOrDefault("access_token", ""));
        if (me == null) throw new Fail("请重新登录");
        String to = p.get("toUserId");
        return switch (path) {
            case "/user/get" -> user(need(p.getOrDefault("userId", "").isEmpty() ? me : p.get("userId")), me);
            case "/user/registerCode" -> throw new Fail("激活码无效"); // licence check that always refuses
            case "/vip/goods" -> state.goods.stream().filter(g -> g.type == num(p, "type")).toList();
            case "/vip/equity" -> state.equity;
            case "/vip/buy" -> buy(me, p);
            case "/vip/account" -> state.codes.getOrDefault(me, new TreeMap<>()).entrySet().stream()
                    .filter(e -> e.getValue() > 0).map(e -> Map.of("type", e.getKey(), "count", e.getValue())).toList();
            case "/vip/activation" -> activate(me, p);
            case "/friends/get" -> attention(me, need(to).userId);
            case "/friends/add" -> Map.of("type", add(me, to));
            case "/friends/agree" -> {
                if (state.status(to, me) != 1) throw new Fail("没有好友申请");
                state.befriend(me, to);
                yield attention(me, to);
            }
            case "/friends/delete" -> {
                if (state.status(me, to) != 2) throw new Fail("不是好友");
                for (Rel r : List.of(state.relOf(me, to), state.relOf(to, me))) if (r.status > 0) r.status = 0;
                yield null;
            }
            case "/friends/remark" -> {
                state.relOf(me, need(to).userId).remarkName = p.getOrDefault("remarkName", "");
                yield attention(me, to);
            }
            case "/friends/blacklist" -> blacklist(me, to, "true".equals(p.get("isAdd")));
            case "/friends/clearMsg" -> clear(me, to, "true".equals(p.get("isSync")));
            case "/friends/topOrNotify" -> {
                int open = num(p, "isOpen"), type = num(p, "type");
                if (type != 0 && type != 2) throw new Fail("参数错误");
                Rel r = state.relOf(me, need(to).userId);
                if (type == 0) r.offlineNoPushMsg = open;
                else r.openTopChatTime = open == 1 ? System.currentTimeMillis() : 0;
                yield attention(me, to);
            }
            case "/friends/update" -> {
                double days = Double.parseDouble(p.get("chatRecordTimeOut"));
                state.relOf(me, need(to).userId).chatRecordTimeOut = days;
                yield attention(me, to);
            }
            case "/friends/list" -> state.friends.stream().filter(r -> r.userId.equals(me) && (r.status == 2 || r.status == -1))
                    .map(r -> attention(me, r.toUserId)).toList();
            case "/room/list" -> state.rooms.stream().filter(r -> r.members.contains(me)).map(this::room).toList();
            case "/room/get" -> room(needRoom(p));
            case "/room/update" -> room(updateRoom(ownRoom(me, p), p.get("key"), p.getOrDefault("value", "")));
            case "/room/delete" -> {
                state.rooms.remove(ownRoom(me, p));
                yield null;
            }
            case "/upload" -> upload(me, p, file);
            case "/im/send" -> {
                Msg m = new Msg();
                m.packet = JsonParser.parseString(p.get("packet")).getAsJsonObject();
                if (!m.packet.has("packetId")) throw new Fail("缺少packetId");
                m.from = me;
                m.to = m.packet.has("toUserId") ? m.packet.get("toUserId").getAsString() : null;
                state.messages.add(m);
                yield Map.of("packetId", m.packet.get("packetId").getAsString());
            }
            case "/im/exitRoom" -> {
                String jid = p.getOrDefault("roomJid", "");
                Room r = state.room(jid);
                if (r != null) r.members.remove(me);
                state.exits.add(new Exit(me, jid));
                yield null;
            }
            default -> throw new Fail("接口不存在");
        };
    }

    private static int num(Map<String, String> p, String key) { return Integer.parseInt(p.get(key)); }

    private static <T> T must(T value, String failure) {
        if (value == null) throw new Fail(failure);
        return value;
    }

    private User need(String userId) { return must(state.user(userId), "用户不存在"); }

    private Room needRoom(Map<String, String> p) { return must(state.room(p.get("roomId")), "群组不存在"); }

    private Room ownRoom(String me, Map<String, String> p) {
        Room r = needRoom(p);
        if (!me.equals(r.owner)) throw new Fail("没有权限");
        return r;
    }

    private Object login(Map<String, String> p) {
        User u = state.byAccount(p.getOrDefault("account", ""));
        if (u == null || u.password == null || !State.md5hex(State.md5hex(u.password)).equals(p.get("password")))
            throw new Fail("账号或密码错误");
        return Map.of("userId", u.userId, "access_token", state.login(u.userId), "avatarThumbHead", url() + "/avatar",
                "user", user(u, u.userId));
    }

    /** Gson tree of o without the given fields. */
    private JsonObject tree(Object o, String... drop) {
        JsonObject j = gson.toJsonTree(o).getAsJsonObject();
        for (String key : drop) j.remove(key);
        return j;
    }

    /** User as the caller sees it; friends = the caller's relation when it is someone else. */
    private JsonObject user(User u, String me) {
        JsonObject o = tree(u, "password", "friendsVerify");
        o.addProperty("vipInventory", state.inventory(u.userId));
        if (!u.userId.equals(me)) o.add("friends", attention(me, u.userId));
        return o;
    }

    /** AttentionUser: the relation of me toward to (defaults when there is none). */
    private JsonObject attention(String me, String to) {
        Rel r = state.rel(me, to);
        JsonObject o = tree(r == null ? new Rel(me, to) : r);
        User t = state.user(to);
        o.addProperty("toNickName", t == null ? "" : t.nickName);
        o.addProperty("account", t == null ? "" : t.account);
        o.addProperty("isBeenBlack", state.status(to, me) == -1 ? 1 : 0);
        return o;
    }

    private JsonObject room(Room r) { return tree(r, "members", "owner", "avatarTime"); }

    private static Room updateRoom(Room r, String key, String v) {
        switch (key) {
            case "talkTime" -> r.talkTime = Long.parseLong(v);
            case "isNeedVerify" -> r.isNeedVerify = flag(v);
            case "allowUploadFile" -> r.allowUploadFile = flag(v);
            case "allowModifyCard" -> r.allowModifyCard = flag(v);
            case "isAttritionNotice" -> r.isAttritionNotice = flag(v);
            case "allowSendCard" -> r.allowSendCard = flag(v);
            case "chatRecordTimeOut" -> r.chatRecordTimeOut = Double.parseDouble(v);
            case "roomName" -> {
                if (v.isBlank() || v.length() > 32) throw new Fail("群名称长度应为1到32个字");
                r.name = v;
            }
            case "uploadImg" -> r.avatarTime = System.currentTimeMillis();
            default -> throw new Fail("参数错误");
        }
        return r;
    }

    private static int flag(String v) {
        if (!v.equals("0") && !v.equals("1")) throw new Fail("参数错误");
        return Integer.parseInt(v);
    }

    /** Returns the add type: 1 request waiting, 2 friends at once, 4 friends because the other side had us already. */
    private int add(String me, String to) {
        User t = need(to);
        if (to.equals(me)) throw new Fail("不能添加自己为好友");
        if (state.status(me, to) == -1) throw new Fail("你已将对方拉黑");
        if (state.status(to, me) == -1) throw new Fail("对方已将你拉黑");
        int type = state.status(to, me) == 2 ? 4 : t.friendsVerify == 1 ? 1 : 2;
        if (type == 1) state.relOf(me, to).status = 1;
        else state.befriend(me, to);
        return type;
    }

    private JsonObject blacklist(String me, String to, boolean add) {
        if (need(to).userId.equals(me)) throw new Fail("不能拉黑自己");
        if (add) state.relOf(me, to).status = -1;
        else {
            Rel r = state.rel(me, to);
            if (r == null || r.status != -1) throw new Fail("不在黑名单中");
            r.status = state.status(to, me) == 2 ? 2 : 0;
        }
        return attention(me, to);
    }

    /** Clears the messages between me and to, for both when sync, else from my view only; returns how many. */
    private int clear(String me, String to, boolean sync) {
        int n = 0;
        for (Iterator<Msg> it = state.messages.iterator(); it.hasNext(); ) {
            Msg m = it.next();
            if (!(m.from.equals(me) && Objects.equals(m.to, to) || m.from.equals(to) && me.equals(m.to))) continue;
            if (sync) it.remove();
            if (sync || m.hiddenFor.add(me)) n++;
        }
        return n;
    }

    /** Creates an unpaid order and the payment request the pay SDK would get. */
    private Object buy(String me, Map<String, String> p) {
        Order o = new Order();
        o.goodsId = num(p, "goodsId");
        Good g = must(state.goods.stream().filter(x -> x.id == o.goodsId).findFirst().orElse(null), "商品不存在");
        o.count = p.getOrDefault("count", "").isEmpty() ? 1 : num(p, "count");
        o.payType = num(p, "payType");
        if (o.count < 1) throw new Fail("数量错误");
        if (o.payType != 1 && o.payType != 2) throw new Fail("不支持的支付方式");
        o.orderId = "XQ" + System.currentTimeMillis() + (state.orders.size() + 1);
        o.userId = me;
        o.amount = g.aPrice * o.count;
        o.roomId = p.get("roomId");
        state.orders.put(o.orderId, o);
        long now = System.currentTimeMillis();
        String payInfo;
        if (o.payType == 1) { // Alipay order string
            String rest = String.format(Locale.ROOT, "app_id=2021000000000000&biz_content={\"out_trade_no\":\"%s\",\"total_amount\":\"%.2f\","
                    + "\"subject\":%s,\"product_code\":\"QUICK_MSECURITY_PAY\"}", o.orderId, o.amount, gson.toJson(g.describe))
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)) + "&version=1.0";
            // The sign here is only the Base64 SHA-256 digest of the order string, with no key
            // involved, whereas in Alipay's app payment format sign_type=RSA2 means a Base64
            // SHA256withRSA signature made with the merchant's private key.
            payInfo = rest + "&sign=" + Base64.getEncoder().encodeToString(State.digest("SHA-256", rest.getBytes(UTF_8)));
        } else { // WeChat pay request
            TreeMap<String, String> w = new TreeMap<>(Map.of("appid", "wx0000000000000000", "partnerid", "1900000000",
                    "prepayid", "wx" + o.orderId, "package", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", String.valueOf(now / 1000)));
            StringBuilder sb = new StringBuilder();
            w.forEach((k, v) -> sb.append(k).append('=').append(v).append('&'));
            w.put("sign", State.md5hex(sb + "key=" + state.apiKey).toUpperCase());
            payInfo = gson.toJson(w);
        }
        return Map.of("orderId", o.orderId, "payInfo", payInfo);
    }

    /**
      * Spends the caller's VIP codes on an account. data = Base64(AES/ECB(JSON {account,vipNum,type,password,mac})),
      * key MD5(apiKey); mac = Base64(HmacMD5(apiKey + other values in key order + timestamp)).
      */
    private JsonObject activate(String me, Map<String, String> p) {
        byte[] key = State.md5(state.apiKey.getBytes(UTF_8));
        JsonObject d;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            d = JsonParser.parseString(new String(c.doFinal(Base64.getDecoder().decode(p.get("data"))), UTF_8)).getAsJsonObject();
            String mac = d.remove("mac").getAsString();
            StringBuilder sb = new StringBuilder(state.apiKey);
            new TreeMap<>(d.asMap()).values().forEach(v -> sb.append(v.getAsString()));
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(key, "HmacMD5"));
            byte[] expected = hmac.doFinal((sb + p.getOrDefault("timestamp", "")).getBytes(UTF_8));
            if (!mac.equals(Base64.getEncoder().encodeToString(expected))
                    || !d.get("account").getAsString().equals(p.get("account"))
                    || !d.get("type").getAsString().equals(p.get("type"))) throw new Fail("签名错误");
        } catch (Exception e) {
            throw new Fail("签名错误");
        }
        if (!State.md5hex(State.md5hex(state.user(me).password)).equals(d.get("password").getAsString()))
            throw new Fail("密码错误");
        User t = state.byAccount(d.get("account").getAsString());
        if (t == null) throw new Fail("账号不存在");
        int type = d.get("type").getAsInt(), n = d.get("vipNum").getAsInt();
        if (n < 1) throw new Fail("参数错误");
        if (state.codes(me, type) < n) throw new Fail("激活码不足");
        state.addCodes(me, type, -n);
        t.vipType = 1;
        t.vipExpiryTime = Math.max(System.currentTimeMillis() / 1000, t.vipExpiryTime) + type * 30L * 86400;
        return user(t, me);
    }

    private Object upload(String me, Map<String, String> p, Part file) {
        if (file == null) throw new Fail("没有上传文件");
        String id = p.getOrDefault("userId", "").isEmpty() ? me : p.get("userId"), path;
        boolean avatar = "true".equals(p.get("isAvatar"));
        if (!avatar) path = "/file/" + (state.uploads.size() + 1) + "/" + file.name().replaceAll("[/\\\\\\s]", "_");
        else if ("3".equals(p.get("type"))) path = "/avatar/group/" + id + ".jpg"; // type 3: a group's avatar
        else path = "/avatar/" + Long.parseLong(id) % 10000 + "/" + id + ".jpg";
        state.files.put(path, file.bytes());
        state.uploads.add(new Upload(id, p.get("type"), avatar, path, file.bytes().length));
        return Map.of("url", url() + path);
    }
}
