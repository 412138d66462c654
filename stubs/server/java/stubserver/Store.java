// Stand-in for the app's server: the catalogue read from seed.json and the in-memory state (accounts, tokens, purchases, codes).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A refused request: the HTTP status and the message the app shows. */
    public static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One purchase: type 0 group, 1 album, 2 membership; via "coins" or "code". */
    static class Purchase {
        int type;
        int refId;
        int coinCount;
        String via;
        LocalDateTime date;
    }

    static class Recharge {
        int coinId;
        int coinCount;
        String price;
        LocalDateTime date;
    }

    static class Account {
        int id;
        String phone;
        String email;
        String name;
        String digest;
        int gender;
        String avatar;
        int coins;
        Instant premiumUntil;
        long playSeconds;
        final List<Purchase> purchases = new ArrayList<>();
        final List<Recharge> recharges = new ArrayList<>();
        final Set<LocalDate> checkIns = new HashSet<>();

        boolean isPremium() {
            return premiumUntil != null && premiumUntil.isAfter(Instant.now());
        }
    }

    static class Order {
        String tradeNo;
        int accountId;
        int coinId;
        boolean paid;
    }

    final String mediaHost;
    final int membershipDays;
    final JsonObject seed;
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final Map<Integer, JsonObject> albums = new LinkedHashMap<>();
    final Map<Integer, JsonObject> audios = new HashMap<>();
    final Map<String, Integer> audioByPath = new HashMap<>();
    final Map<Integer, JsonObject> readers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> coinPackages = new LinkedHashMap<>();
    final Map<String, Integer> codes = new HashMap<>();
    final Set<String> usedCodes = new HashSet<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** Codes of listeners/request_sms and of the legacy messageSend, by phone. */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> vcodes = new HashMap<>();
    /** Uploaded files by the path they are served under, with their content type. */
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<String, Order> orders = new HashMap<>();
    final Set<String> transactions = new HashSet<>();
    /** audio id -> account id -> rate */
    final Map<Integer, Map<Integer, Integer>> rates = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int uploadCount;

    Store(Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        mediaHost = seed.get("media_host").getAsString();
        membershipDays = seed.get("membership_days").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("groups"))
            groups.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("readers"))
            readers.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("coins"))
            coinPackages.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("codes"))
            codes.put(e.getAsJsonObject().get("code").getAsString().toUpperCase(),
                    e.getAsJsonObject().get("album_id").getAsInt());
        for (JsonElement e : seed.getAsJsonArray("albums")) {
            JsonObject album = e.getAsJsonObject();
            int albumId = album.get("id").getAsInt();
            albums.put(albumId, album);
            for (JsonElement a : album.getAsJsonArray("audios")) {
                JsonObject audio = a.getAsJsonObject();
                audio.addProperty("album_id", albumId);
                audios.put(audio.get("id").getAsInt(), audio);
                audioByPath.put(java.net.URI.create(audio.get("url").getAsString()).getPath(),
                        audio.get("id").getAsInt());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("id").getAsInt();
            a.phone = o.get("cell_phone").getAsString();
            a.email = o.get("email").getAsString();
            a.name = o.get("display_name").getAsString();
            a.digest = md5(o.get("password").getAsString());
            a.gender = o.get("gender").getAsInt();
            a.avatar = o.has("avatar") ? o.get("avatar").getAsString() : null;
            a.coins = o.get("coins").getAsInt();
            int days = o.get("premium_days").getAsInt();
            a.premiumUntil = days > 0 ? Instant.now().plusSeconds(days * 86400L) : null;
            if (o.has("recharges")) {
                for (JsonElement r : o.getAsJsonArray("recharges")) {
                    JsonObject ro = r.getAsJsonObject();
                    JsonObject pack = coinPackages.get(ro.get("coin_id").getAsInt());
                    Recharge rc = new Recharge();
                    rc.coinId = pack.get("id").getAsInt();
                    rc.coinCount = pack.get("count").getAsInt();
                    rc.price = pack.get("price").getAsString();
                    rc.date = LocalDateTime.parse(ro.get("date").getAsString(), DATE_TIME);
                    a.recharges.add(rc);
                }
            }
            accounts.put(a.id, a);
        }
    }

    /** Lowercase hex MD5 of the UTF-8 bytes, as the app's Utils.digestPhrase computes it. */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    synchronized String newCode(Map<String, String> box, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        box.put(phone, code);
        return code;
    }

    /** True once when the code matches the one last sent to the phone; a match is used up. */
    synchronized boolean takeCode(Map<String, String> box, String phone, String code) {
        String sent = box.get(phone);
        if (sent == null || code == null || !sent.equals(code.trim()))
            return false;
        box.remove(phone);
        return true;
    }

    synchronized String newToken(int accountId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), accountId);
        return sb.toString();
    }

    synchronized String newTradeNo(int accountId, int coinId) {
        Order o = new Order();
        o.tradeNo = String.format("SH%d%06d", System.currentTimeMillis(), random.nextInt(1000000));
        o.accountId = accountId;
        o.coinId = coinId;
        orders.put(o.tradeNo, o);
        return o.tradeNo;
    }

    /** "<id> | token=<t>" or "<id>| token=<t>"; null unless the token belongs to that id. */
    synchronized Account authorize(String header) {
        if (header == null)
            return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^\\s*(\\d+)\\s*\\|\\s*token=(\\S+)\\s*$").matcher(header);
        if (!m.matches())
            return null;
        Integer owner = tokens.get(m.group(2));
        if (owner == null || owner != Integer.parseInt(m.group(1)))
            return null;
        return accounts.get(owner);
    }

    synchronized Account findLogin(String emailOrPhone) {
        String s = emailOrPhone == null ? "" : emailOrPhone.trim();
        if (s.isEmpty())
            return null;
        for (Account a : accounts.values()) {
            if (s.equals(a.phone) || s.equalsIgnoreCase(a.email))
                return a;
        }
        return null;
    }

    synchronized Account byPhone(String phone) {
        if (phone == null || phone.isEmpty())
            return null;
        for (Account a : accounts.values())
            if (phone.equals(a.phone))
                return a;
        return null;
    }

    synchronized Account byEmail(String email) {
        if (email == null || email.isEmpty())
            return null;
        for (Account a : accounts.values())
            if (email.equalsIgnoreCase(a.email))
                return a;
        return null;
    }

    synchronized Account addAccount() {
        Account a = new Account();
        int max = 1000;
        for (int id : accounts.keySet())
            max = Math.max(max, id);
        a.id = max + 1;
        accounts.put(a.id, a);
        return a;
    }

    /** Keeps an uploaded file and returns the path it is served under. */
    synchronized String saveUpload(String folder, String fileName, String contentType, byte[] data) {
        String ext = "png";
        String lower = fileName == null ? "" : fileName.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            ext = "jpg";
        String path = String.format("/uploads/%s/%d-%d.%s", folder, System.currentTimeMillis(), ++uploadCount, ext);
        uploads.put(path, data);
        uploadTypes.put(path, contentType != null ? contentType : (ext.equals("jpg") ? "image/jpeg" : "image/png"));
        return path;
    }

    /** PNG or JPEG, by the first bytes. */
    static boolean isImage(byte[] data) {
        return data.length > 4 && ((data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
                || (data[0] == (byte) 0xff && data[1] == (byte) 0xd8 && data[2] == (byte) 0xff));
    }

    // ---- purchases ----

    /** The group itself and every group above it. */
    List<Integer> groupChain(int groupId) {
        List<Integer> chain = new ArrayList<>();
        JsonObject g = groups.get(groupId);
        while (g != null && !chain.contains(g.get("id").getAsInt())) {
            chain.add(g.get("id").getAsInt());
            g = g.has("parent_id") ? groups.get(g.get("parent_id").getAsInt()) : null;
        }
        return chain;
    }

    /** The purchase that opens this album to the account (album, group above it, or code), or null. */
    synchronized Purchase albumPurchase(Account a, int albumId) {
        JsonObject album = albums.get(albumId);
        if (a == null || album == null)
            return null;
        List<Integer> chain = groupChain(album.get("group_id").getAsInt());
        for (Purchase p : a.purchases) {
            if ((p.type == 1 && p.refId == albumId) || (p.type == 0 && chain.contains(p.refId)))
                return p;
        }
        return null;
    }

    synchronized Purchase groupPurchase(Account a, int groupId) {
        if (a == null)
            return null;
        List<Integer> chain = groupChain(groupId);
        for (Purchase p : a.purchases)
            if (p.type == 0 && chain.contains(p.refId))
                return p;
        return null;
    }

    /** Albums of the group and of the groups below it. */
    List<JsonObject> albumsUnder(int groupId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject album : albums.values()) {
            if (groupChain(album.get("group_id").getAsInt()).contains(groupId))
                list.add(album);
        }
        return list;
    }

    List<JsonObject> childGroups(int groupId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : groups.values())
            if (g.has("parent_id") && g.get("parent_id").getAsInt() == groupId)
                list.add(g);
        return list;
    }

    synchronized Purchase record(Account a, int type, int refId, int coinCount, String via) {
        Purchase p = new Purchase();
        p.type = type;
        p.refId = refId;
        p.coinCount = coinCount;
        p.via = via;
        p.date = LocalDateTime.now();
        a.purchases.add(p);
        return p;
    }

    /** The membership costs the count of the last coin package, the amount the app checks before buying. */
    int membershipPrice() {
        int price = 0;
        for (JsonObject pack : coinPackages.values())
            price = pack.get("count").getAsInt();
        return price;
    }

    static JsonArray ids(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
