// Stand-in for the app's server (not the real one): the in-memory data of StubServer,
// used by the README start command and the tests. Loaded fresh from seed.json at every start.
package com.ralriren.xqapp.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/** All data of the stand-in server. Every call changes it under a lock on this object; tests may do the same. */
public class State {
    public static class User {
        public String userId, account, password, nickName; // password: plain text
        public int sex, userType = 1, vipType, friendsVerify;
        public long vipExpiryTime; // seconds
    }
    /** The relation of userId toward toUserId (status 2 friends, 1 request waiting, -1 black-listed, 0 none). */
    public static class Rel {
        public String userId, toUserId, remarkName = "";
        public int status, offlineNoPushMsg;
        public long openTopChatTime;
        public double chatRecordTimeOut = -1;

        public Rel() {}
        public Rel(String userId, String toUserId) {
            this.userId = userId;
            this.toUserId = toUserId;
        }
    }
    public static class Room {
        public String id, jid, userId, name, owner;
        public List<String> members = new ArrayList<>();
        public long talkTime, avatarTime;
        public int isNeedVerify, allowUploadFile, allowModifyCard, isAttritionNotice, allowSendCard;
        public double chatRecordTimeOut = -1;
    }
    public static class Good { public int id, goodsNum, type; public String describe; public double aPrice; }
    public static class Equity { public List<String> userBenefits, vipBenefits; }
    public static class Order {
        public String orderId, userId, roomId;
        public int goodsId, count, payType;
        public double amount;
        public boolean paid;
    }
    /** A message sent through /im/send; hiddenFor holds users who cleared it from their own view. */
    public static class Msg { public String from, to; public JsonObject packet; public final Set<String> hiddenFor = new HashSet<>(); }
    public record Upload(String userId, String type, boolean avatar, String path, int size) {}
    public record Exit(String userId, String roomJid) {}

    // From the seed file.
    public String apiKey;
    public List<User> users = new ArrayList<>();
    public List<Rel> friends = new ArrayList<>();
    public List<Room> rooms = new ArrayList<>();
    public List<Good> goods = new ArrayList<>();
    public Equity equity = new Equity();
    public Map<String, TreeMap<Integer, Integer>> codes = new HashMap<>(); // userId -> code type -> count
    // Made by calls.
    public final transient Map<String, String> sessions = new HashMap<>(); // access_token -> userId
    public final transient Map<String, Order> orders = new LinkedHashMap<>();
    public final transient List<Msg> messages = new ArrayList<>();
    public final transient List<Upload> uploads = new ArrayList<>();
    public final transient Map<String, byte[]> files = new HashMap<>(); // url path -> bytes
    public final transient List<Exit> exits = new ArrayList<>();

    /** Reads the seed file: system property stub.seed, else stubs/server/seed.json under the working dir. */
    public static State load() throws IOException {
        Path p = Path.of(System.getProperty("stub.seed", "stubs/server/seed.json"));
        try (Reader r = Files.newBufferedReader(p, UTF_8)) {
            return new Gson().fromJson(r, State.class);
        }
    }

    private synchronized <T> T first(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }
    public User user(String id) { return first(users, u -> u.userId.equals(id)); }
    public User byAccount(String account) { return first(users, u -> u.account.equals(account)); }
    /** Room by id, jid or chat key; null when none. */
    public Room room(String key) { return first(rooms, r -> r.id.equals(key) || r.jid.equals(key) || r.userId.equals(key)); }
    /** The relation record from -> to, or null. */
    public Rel rel(String from, String to) { return first(friends, r -> r.userId.equals(from) && r.toUserId.equals(to)); }
    /** The relation record from -> to, created (status 0) when missing. */
    public synchronized Rel relOf(String from, String to) {
        Rel r = rel(from, to);
        if (r == null) friends.add(r = new Rel(from, to));
        return r;
    }
    public synchronized int status(String from, String to) {
        Rel r = rel(from, to);
        return r == null ? 0 : r.status;
    }
    /** Makes a and b friends both ways. */
    public synchronized void befriend(String a, String b) {
        relOf(a, b).status = 2;
        relOf(b, a).status = 2;
    }
    /** Opens a session for the user without a password; returns its access_token. */
    public synchronized String login(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }
    public synchronized int codes(String userId, int type) {
        return codes.getOrDefault(userId, new TreeMap<>()).getOrDefault(type, 0);
    }
    /** Adds n (may be negative) codes of the type to the user. */
    public synchronized void addCodes(String userId, int type, int n) {
        codes.computeIfAbsent(userId, k -> new TreeMap<>()).merge(type, n, Integer::sum);
    }
    /** Total number of codes the user holds. */
    public synchronized int inventory(String userId) {
        return codes.getOrDefault(userId, new TreeMap<>()).values().stream().mapToInt(Integer::intValue).sum();
    }
    /** Marks an order paid (as a payment notice would); for VIP goods gives the buyer count codes of type goodsNum. */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return false;
        o.paid = true;
        goods.stream().filter(g -> g.id == o.goodsId && g.type == 0).forEach(g -> addCodes(o.userId, g.goodsNum, o.count));
        return true;
    }
    /** Messages between viewer and other that viewer still sees. */
    public synchronized List<Msg> messagesFor(String viewer, String other) {
        return messages.stream().filter(m -> !m.hiddenFor.contains(viewer)
                && (m.from.equals(viewer) && other.equals(m.to) || m.from.equals(other) && viewer.equals(m.to))).toList();
    }

    public static byte[] md5(byte[] b) { return digest("MD5", b); }
    public static byte[] digest(String alg, byte[] b) {
        try {
            return MessageDigest.getInstance(alg).digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    /** Lowercase hex MD5 of the UTF-8 text. */
    public static String md5hex(String s) { return String.format("%032x", new BigInteger(1, md5(s.getBytes(UTF_8)))); }
}
