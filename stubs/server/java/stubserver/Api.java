// Stand-in for the app's server: the v3 JSON API and the legacy PHP API, computed from the seed and the Store's state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.Store.Account;
import stubserver.Store.Fail;
import stubserver.Store.Purchase;
import stubserver.Store.Recharge;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.Upload;

public class Api {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String PHONE = "^1\\d{10}$";
    private static final String EMAIL = "^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$";

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    // ---- v3 JSON API ----

    Reply v3(Req req, List<String> s) {
        if (s.size() >= 2 && s.get(0).equals("contents") && s.get(1).equals("search"))
            return Reply.json(200, search(s.size() > 2 ? String.join("/", s.subList(2, s.size())) : ""));

        // Numeric segments become {n}, e.g. "POST listeners/audios/{n}/rate".
        StringBuilder key = new StringBuilder(req.method.equals("HEAD") ? "GET" : req.method).append(' ');
        List<Integer> n = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) {
            String part = s.get(i);
            if (part.matches("-?\\d{1,9}")) {
                n.add(Integer.parseInt(part));
                part = "{n}";
            }
            key.append(i == 0 ? "" : "/").append(part);
        }
        JsonObject o;
        synchronized (store) {
            o = dispatch(key.toString(), req, n);
        }
        return Reply.json(200, o);
    }

    private JsonObject dispatch(String key, Req req, List<Integer> n) {
        switch (key) {
            case "POST listeners/request_sms": return requestSms(req);
            case "POST listeners/sys_register": return register(req);
            case "POST listeners/sys_login": return login(req);
            case "POST listeners/logout": return logout(req);
            case "GET listeners/total_play_time": return obj("total_play_time", need(req).playSeconds);
            case "GET listeners/is_checked_in_today":
                return obj("is_checked_in_today", need(req).checkIns.contains(LocalDate.now()));
            case "PUT listeners/check_in": return checkIn(need(req));
            case "GET listeners/total_check_in_time": return obj("total_check_in_time", need(req).checkIns.size());
            case "POST listeners/audios/{n}/play_time": return playTime(need(req), n.get(0), req);
            case "POST listeners/audios/{n}/rate": return setRate(need(req), n.get(0), req);
            case "GET listeners/album/{n}/purchase_status": return albumPurchaseStatus(need(req), n.get(0));
            case "GET audios/{n}/rate": return getRate(req, n.get(0));

            case "GET contents/home_recommendations": return homeRecommendations();
            case "GET contents/category": return category();
            case "GET contents/seasons": return seasons();
            case "GET contents/group/{n}/albums": return groupAlbums(n.get(0), null);
            case "GET contents/group/{n}/albums/listener/{n}":
                return groupAlbums(n.get(0), store.accounts.get(n.get(1)));
            case "GET contents/album/{n}": return obj("album", albumDetail(album(n.get(0))));
            case "GET contents/readers": return obj("readers", readers());
            case "GET contents/exchanges": return exchanges(need(req));

            case "GET coins/all": return coins(need(req));
            case "POST coins/exchange": return exchange(need(req), req);
            case "GET coins/history": return history(need(req));
            case "GET coins/{n}/alipay_order": return alipayOrder(need(req), n.get(0));
            case "POST coins/{n}/purchase": return purchase(need(req), n.get(0), req);
            case "POST codes/consume": return consumeCode(need(req), req);

            case "GET information/agreement":
            case "GET information/android_recharge": {
                String name = key.substring(key.lastIndexOf('/') + 1);
                return obj("content", store.seed.getAsJsonObject("information").get(name).getAsString());
            }

            case "GET members/latest": premium(req); return membersLatest();
            case "GET members/category": premium(req); return membersCategory();
            case "GET members/all": premium(req); return obj("albums", vipAlbums());

            case "GET helps/all_titles": return helps();
            case "GET helps/{n}/detail": return help(n.get(0));
        }
        throw new Fail(404, "没有这个接口");
    }

    private Account need(Req req) {
        Account a = store.authorize(req.header("Authorization"));
        if (a == null)
            throw new Fail(401, "登录授权失效，请重新登录");
        return a;
    }

    private Account premium(Req req) {
        Account a = need(req);
        if (!a.isPremium())
            throw new Fail(400, "会员专属，请先成为会员");
        return a;
    }

    // ---- accounts ----

    private JsonObject requestSms(Req req) {
        String phone = trim(req.str("cell_phone"));
        if (!phone.matches(PHONE))
            throw new Fail(400, "请输入正确的手机号");
        if (store.byPhone(phone) != null)
            throw new Fail(400, "该手机号已注册");
        JsonObject o = obj("message", "验证码已发送");
        o.addProperty("sms", store.newCode(store.smsCodes, phone));
        return o;
    }

    private JsonObject register(Req req) {
        String phone = trim(req.str("listener[cell_phone]"));
        String email = trim(req.str("listener[email]"));
        String name = trim(req.str("listener[display_name]"));
        String digest = trim(req.str("listener[password_digest]")).toLowerCase();
        if (!phone.matches(PHONE))
            throw new Fail(400, "请输入正确的手机号");
        if (store.byPhone(phone) != null)
            throw new Fail(400, "该手机号已注册");
        if (!email.isEmpty() && !email.matches(EMAIL))
            throw new Fail(400, "邮箱格式不对");
        if (store.byEmail(email) != null)
            throw new Fail(400, "该邮箱已注册");
        if (name.isEmpty())
            throw new Fail(400, "昵称不能为空");
        if (!digest.matches("^[0-9a-f]{32}$"))
            throw new Fail(400, "密码格式错误");
        Upload avatar = req.files.get("listener[avatar]");
        if (avatar != null && !Store.isImage(avatar.data))
            throw new Fail(400, "头像必须是图片");
        if (!store.takeCode(store.vcodes, phone, req.str("listener[code]")))
            throw new Fail(400, "验证码错误");
        Account a = store.addAccount();
        a.phone = phone;
        a.email = email;
        a.name = name;
        a.digest = digest;
        a.gender = Math.max(0, Math.min(2, req.integer("listener[gender]", 0)));
        if (avatar != null)
            a.avatar = store.saveUpload("avatars", avatar.fileName, avatar.contentType, avatar.data);
        return loginReply(a);
    }

    private JsonObject login(Req req) {
        Account a = store.findLogin(req.str("email_phone"));
        String digest = trim(req.str("password_digest"));
        if (a == null || !a.digest.equalsIgnoreCase(digest))
            throw new Fail(400, "账号或密码错误");
        return loginReply(a);
    }

    private JsonObject loginReply(Account a) {
        JsonObject o = obj("token", store.newToken(a.id));
        JsonObject l = new JsonObject();
        l.addProperty("id", a.id);
        l.addProperty("legacy_avatar_url", a.avatar == null ? "" : store.mediaHost + a.avatar);
        l.addProperty("cell_phone", a.phone);
        l.addProperty("email", a.email);
        l.addProperty("display_name", a.name);
        if (a.avatar != null) {
            JsonObject av = obj("original", a.avatar);
            av.addProperty("thumb", a.avatar);
            l.add("avatar", av);
        }
        l.addProperty("gender", a.gender);
        l.addProperty("is_premium", a.isPremium());
        o.add("listener", l);
        return o;
    }

    private JsonObject logout(Req req) {
        need(req);
        String header = req.header("Authorization");
        store.tokens.remove(header.substring(header.indexOf("token=") + 6).trim());
        return obj("message", "已退出登录");
    }

    private JsonObject checkIn(Account a) {
        if (!a.checkIns.add(LocalDate.now()))
            throw new Fail(400, "今天已经签到过了");
        JsonObject o = obj("message", "签到成功");
        o.addProperty("total_check_in_time", a.checkIns.size());
        return o;
    }

    private JsonObject playTime(Account a, int audioId, Req req) {
        audio(audioId);
        int seconds = req.integer("seconds", -1);
        if (seconds < 0 || seconds > 24 * 3600)
            throw new Fail(400, "收听时长无效");
        a.playSeconds += seconds;
        return obj("total_play_time", a.playSeconds);
    }

    private JsonObject setRate(Account a, int audioId, Req req) {
        audio(audioId);
        int rate = req.integer("rate", 0);
        if (rate < 1 || rate > 5)
            throw new Fail(400, "评分应为1到5");
        store.rates.computeIfAbsent(audioId, k -> new java.util.HashMap<>()).put(a.id, rate);
        return obj("rate", rate);
    }

    /** The listener's own rate when the request is signed in, else the rounded average. */
    private JsonObject getRate(Req req, int audioId) {
        audio(audioId);
        Map<Integer, Integer> all = store.rates.getOrDefault(audioId, Map.of());
        Account a = store.authorize(req.header("Authorization"));
        int rate;
        if (a != null) {
            rate = all.getOrDefault(a.id, 0);
        } else {
            rate = (int) Math.round(all.values().stream().mapToInt(Integer::intValue).average().orElse(0));
        }
        JsonObject o = obj("rate", rate);
        o.addProperty("count", all.size());
        return o;
    }

    // ---- catalogue ----

    private JsonObject album(int id) {
        JsonObject a = store.albums.get(id);
        if (a == null)
            throw new Fail(404, "节目不存在");
        return a;
    }

    private JsonObject audio(int id) {
        JsonObject a = store.audios.get(id);
        if (a == null)
            throw new Fail(404, "声音不存在");
        return a;
    }

    private JsonObject albumItem(JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "description", "create_date", "group_id", "is_free",
                "iap_price", "is_vip_content"}) {
            if (a.has(k))
                o.add(k, a.get(k));
        }
        o.add("cover", a.get("cover").deepCopy());
        JsonArray writers = new JsonArray();
        for (JsonElement w : Store.ids(a, "writers"))
            writers.add(obj("name", w.getAsString()));
        o.add("writers", writers);
        JsonArray readers = new JsonArray();
        for (JsonElement r : Store.ids(a, "readers")) {
            JsonObject reader = store.readers.get(r.getAsInt());
            JsonObject ro = obj("id", reader.get("id").getAsInt());
            ro.addProperty("name", reader.get("name").getAsString());
            readers.add(ro);
        }
        o.add("readers", readers);
        return o;
    }

    private JsonObject albumDetail(JsonObject a) {
        JsonObject o = albumItem(a);
        o.add("audios", audios(a));
        return o;
    }

    private JsonArray audios(JsonObject a) {
        JsonArray list = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("audios")) {
            JsonObject au = e.getAsJsonObject();
            JsonObject x = new JsonObject();
            for (String k : new String[]{"id", "name", "url", "album_id"})
                x.add(k, au.get(k));
            list.add(x);
        }
        return list;
    }

    private JsonObject groupItem(JsonObject g) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "description", "is_free", "iap_price", "is_finished"})
            if (g.has(k))
                o.add(k, g.get(k));
        o.add("cover", g.get("cover").deepCopy());
        return o;
    }

    private static final Comparator<JsonObject> NEWEST =
            Comparator.comparing((JsonObject a) -> a.get("create_date").getAsString()).reversed();

    private JsonArray albumItems(List<JsonObject> albums, int limit) {
        JsonArray list = new JsonArray();
        for (JsonObject a : albums) {
            if (list.size() == limit)
                break;
            list.add(albumItem(a));
        }
        return list;
    }

    private JsonArray albumItemsById(JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids)
            list.add(albumItem(album(id.getAsInt())));
        return list;
    }

    private JsonObject homeRecommendations() {
        JsonObject home = store.seed.getAsJsonObject("home");
        List<JsonObject> all = new ArrayList<>(store.albums.values());
        all.sort(NEWEST);
        JsonObject o = new JsonObject();
        o.add("top_recommendations", albumItemsById(home.getAsJsonArray("top_recommendations")));
        o.add("latest", albumItems(all, home.get("latest_count").getAsInt()));
        o.add("album_recommendations", albumItemsById(home.getAsJsonArray("album_recommendations")));
        return o;
    }

    private JsonObject category() {
        JsonObject c = store.seed.getAsJsonObject("category");
        List<JsonObject> seasons = store.albumsUnder(c.get("season_group").getAsInt());
        seasons.sort(NEWEST);
        List<JsonObject> stories = store.albumsUnder(c.get("story_group").getAsInt());
        stories.sort(NEWEST);
        JsonObject o = new JsonObject();
        o.add("latest_season_albums", albumItems(seasons, 6));
        o.add("latest_story_albums", albumItems(stories, 6));
        for (String k : new String[]{"ying_liu_yan", "zai_ren_jian"}) {
            JsonObject a = album(c.get(k + "_album").getAsInt());
            JsonObject x = obj("id", a.get("id").getAsInt());
            x.addProperty("name", a.get("name").getAsString());
            x.add("audios", audios(a));
            o.add(k, x);
        }
        o.add("readers", readers());
        return o;
    }

    private JsonObject seasons() {
        JsonArray list = new JsonArray();
        for (JsonObject g : store.childGroups(store.seed.getAsJsonObject("category").get("season_group").getAsInt()))
            list.add(groupItem(g));
        return obj("seasons", list);
    }

    private JsonArray readers() {
        JsonArray list = new JsonArray();
        for (JsonObject r : store.readers.values())
            list.add(r.deepCopy());
        return list;
    }

    /** A group's albums, or its seasons when it holds groups; with the listener's purchase state when given. */
    private JsonObject groupAlbums(int groupId, Account listener) {
        JsonObject g = store.groups.get(groupId);
        if (g == null)
            throw new Fail(404, "节目不存在");
        JsonObject o = new JsonObject();
        List<JsonObject> children = store.childGroups(groupId);
        if (!children.isEmpty()) {
            JsonArray list = new JsonArray();
            for (JsonObject c : children)
                list.add(groupItem(c));
            o.add("seasons", list);
        } else {
            List<JsonObject> albums = new ArrayList<>();
            for (JsonObject a : store.albums.values())
                if (a.get("group_id").getAsInt() == groupId)
                    albums.add(a);
            o.add("albums", albumItems(albums, -1));
        }
        o.add("group", groupItem(g));
        if (listener != null) {
            Purchase p = store.groupPurchase(listener, groupId);
            int priced = 0, owned = 0;
            for (JsonObject a : store.albumsUnder(groupId)) {
                if (!a.get("is_free").getAsBoolean()) {
                    priced++;
                    if (store.albumPurchase(listener, a.get("id").getAsInt()) != null)
                        owned++;
                }
            }
            boolean all = priced > 0 && owned == priced;
            JsonObject st = obj("purchased", p != null);
            st.addProperty("is_all_albums_purchased", all);
            st.addProperty("note", p != null ? "已于" + p.date.toLocalDate() + "兑换全季"
                    : all ? "已兑换全部节目" : "");
            o.add("purchase_status", st);
        }
        return o;
    }

    private JsonObject albumPurchaseStatus(Account a, int albumId) {
        album(albumId);
        Purchase p = store.albumPurchase(a, albumId);
        JsonObject st = obj("purchased", p != null);
        if (p != null)
            st.addProperty("date", p.date.format(Store.DATE_TIME));
        return obj("purchase_status", st);
    }

    private JsonObject search(String query) {
        String q = query.trim().toLowerCase();
        JsonArray list = new JsonArray();
        if (!q.isEmpty()) {
            for (JsonObject a : store.albums.values())
                if (a.get("name").getAsString().toLowerCase().contains(q))
                    list.add(searchItem("album", a));
            for (JsonObject g : store.groups.values())
                if (g.get("name").getAsString().toLowerCase().contains(q))
                    list.add(searchItem("group", g));
        }
        return obj("albums", list);
    }

    private JsonObject searchItem(String type, JsonObject x) {
        JsonObject o = obj("id", x.get("id").getAsInt());
        o.addProperty("type", type);
        o.addProperty("name", x.get("name").getAsString());
        o.addProperty("album_name", x.get("name").getAsString());
        o.addProperty("cover", x.getAsJsonObject("cover").get("original").getAsString());
        return o;
    }

    private JsonObject exchanges(Account a) {
        JsonArray coins = new JsonArray();
        JsonArray codes = new JsonArray();
        for (int i = a.purchases.size() - 1; i >= 0; i--) {
            Purchase p = a.purchases.get(i);
            if (p.type == 2)
                continue;
            JsonObject x = p.type == 0 ? store.groups.get(p.refId) : store.albums.get(p.refId);
            JsonObject o = searchItem(p.type == 0 ? "group" : "album", x);
            o.remove("album_name");
            o.addProperty("date", p.date.format(Store.DATE_TIME));
            (p.via.equals("code") ? codes : coins).add(o);
        }
        JsonObject o = new JsonObject();
        o.add("contents", coins);
        o.add("code_consumption", codes);
        return o;
    }

    private JsonObject helps() {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("helps")) {
            JsonObject h = obj("id", e.getAsJsonObject().get("id").getAsInt());
            h.addProperty("title", e.getAsJsonObject().get("title").getAsString());
            list.add(h);
        }
        return obj("helps", list);
    }

    private JsonObject help(int id) {
        for (JsonElement e : store.seed.getAsJsonArray("helps"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return obj("help", e.getAsJsonObject().deepCopy());
        throw new Fail(404, "没有这篇帮助");
    }

    // ---- members ----

    private List<JsonObject> vipAlbumList() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : store.albums.values())
            if (a.get("is_vip_content").getAsBoolean())
                list.add(a);
        list.sort(NEWEST);
        return list;
    }

    private JsonArray vipAlbums() {
        return albumItems(vipAlbumList(), -1);
    }

    private JsonObject membersLatest() {
        Map<String, JsonArray> byDate = new TreeMap<>(Comparator.reverseOrder());
        for (JsonObject album : vipAlbumList())
            byDate.computeIfAbsent(album.get("create_date").getAsString().substring(0, 10), k -> new JsonArray())
                    .add(albumItem(album));
        JsonArray latest = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byDate.entrySet()) {
            JsonObject d = obj("date", e.getKey());
            d.add("albums", e.getValue());
            latest.add(d);
        }
        return obj("latest", latest);
    }

    private JsonObject membersCategory() {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonObject("members").getAsJsonArray("categories")) {
            String type = e.getAsJsonObject().get("type").getAsString();
            int id = e.getAsJsonObject().get("id").getAsInt();
            JsonObject o = type.equals("group") ? groupItem(store.groups.get(id)) : albumItem(album(id));
            o.addProperty("type", type);
            list.add(o);
        }
        return obj("categories", list);
    }

    // ---- coins ----

    private JsonObject coins(Account a) {
        JsonObject o = obj("my_total_coins", a.coins);
        JsonArray list = new JsonArray();
        for (JsonObject p : store.coinPackages.values())
            list.add(p.deepCopy());
        o.add("coins", list);
        return o;
    }

    /** type 0 group, 1 album, 2 membership: the price is taken off the balance and the purchase kept. */
    private JsonObject exchange(Account a, Req req) {
        int type = req.integer("type", -1);
        int refId = req.integer("ref_id", 0);
        int price;
        switch (type) {
            case 0: {
                JsonObject g = store.groups.get(refId);
                if (g == null)
                    throw new Fail(404, "节目不存在");
                if (g.get("is_free").getAsBoolean())
                    throw new Fail(400, "该节目免费，无需兑换");
                if (store.groupPurchase(a, refId) != null)
                    throw new Fail(400, "已兑换过该节目");
                price = g.get("iap_price").getAsInt();
                break;
            }
            case 1: {
                JsonObject album = album(refId);
                if (album.get("is_free").getAsBoolean() || !album.has("iap_price"))
                    throw new Fail(400, "该节目免费，无需兑换");
                if (store.albumPurchase(a, refId) != null)
                    throw new Fail(400, "已兑换过该节目");
                price = album.get("iap_price").getAsInt();
                break;
            }
            case 2:
                price = store.membershipPrice();
                refId = 0;
                break;
            default:
                throw new Fail(400, "兑换类型错误");
        }
        if (a.coins < price)
            throw new Fail(400, "金币不足，请充值");
        a.coins -= price;
        store.record(a, type, refId, price, "coins");
        if (type == 2) {
            Instant from = a.isPremium() ? a.premiumUntil : Instant.now();
            a.premiumUntil = from.plus(Duration.ofDays(store.membershipDays));
        }
        JsonObject o = obj("message", type == 2 ? "已成为会员" : "兑换成功");
        o.addProperty("my_total_coins", a.coins);
        return o;
    }

    private JsonObject history(Account a) {
        Map<String, JsonArray> purchased = new TreeMap<>(Comparator.reverseOrder());
        for (Recharge r : a.recharges) {
            JsonObject item = obj("coin_count", r.coinCount);
            item.addProperty("price", r.price);
            item.addProperty("time", r.date.format(Store.DATE_TIME));
            purchased.computeIfAbsent(r.date.toLocalDate().toString(), k -> new JsonArray()).add(item);
        }
        Map<String, JsonArray> exchanged = new TreeMap<>(Comparator.reverseOrder());
        for (Purchase p : a.purchases) {
            if (!p.via.equals("coins"))
                continue;
            JsonObject item = new JsonObject();
            if (p.type == 2) {
                item.addProperty("image", "/uploads/covers/premium.png");
                item.addProperty("type", "premium");
                item.addProperty("content", "会员");
            } else {
                JsonObject x = p.type == 0 ? store.groups.get(p.refId) : store.albums.get(p.refId);
                item.addProperty("image", x.getAsJsonObject("cover").get("original").getAsString());
                item.addProperty("type", p.type == 0 ? "group" : "album");
                item.addProperty("content", x.get("name").getAsString());
            }
            item.addProperty("coin_count", p.coinCount);
            item.addProperty("time", p.date.format(Store.DATE_TIME));
            exchanged.computeIfAbsent(p.date.toLocalDate().toString(), k -> new JsonArray()).add(item);
        }
        JsonObject o = new JsonObject();
        o.add("purchased", byDate(purchased));
        o.add("exchanged", byDate(exchanged));
        return o;
    }

    private static JsonArray byDate(Map<String, JsonArray> map) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : map.entrySet()) {
            JsonObject d = obj("date", e.getKey());
            d.add("items", e.getValue());
            list.add(d);
        }
        return list;
    }

    private JsonObject coinPackage(int id) {
        JsonObject p = store.coinPackages.get(id);
        if (p == null)
            throw new Fail(404, "没有这个充值项");
        return p;
    }

    /** An Alipay app-pay order string for the package; the order stays open until a paid result comes back. */
    private JsonObject alipayOrder(Account a, int coinId) {
        JsonObject p = coinPackage(coinId);
        String tradeNo = store.newTradeNo(a.id, coinId);
        JsonObject biz = obj("out_trade_no", tradeNo);
        biz.addProperty("total_amount", p.get("price").getAsString());
        biz.addProperty("subject", p.get("name").getAsString());
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        // The order string has sign_type=RSA2 but no sign parameter, and its app_id is a fixed
        // value, so unlike a real Alipay app-pay order string it is unsigned, and Alipay would not
        // accept it for payment.
        String order = "app_id=2021000000000000"
                + "&biz_content=" + URLEncoder.encode(GSON.toJson(biz), StandardCharsets.UTF_8)
                + "&charset=utf-8&format=json&method=alipay.trade.app.pay&sign_type=RSA2"
                + "&timestamp=" + URLEncoder.encode(Store.now(), StandardCharsets.UTF_8)
                + "&version=1.0";
        return obj("order", order);
    }

    /**
     * Credits coins only for a paid result: the transaction must show resultStatus 9000, be new,
     * and any out_trade_no in it must be an open order of this account for this package.
     */
    private JsonObject purchase(Account a, int coinId, Req req) {
        JsonObject p = coinPackage(coinId);
        String text = req.str("transaction_json");
        JsonElement tx = null;
        try {
            tx = text == null ? null : JsonParser.parseString(text);
        } catch (RuntimeException ignore) {
            // not JSON: not a paid result
        }
        if (tx == null || !"9000".equals(find(tx, "resultStatus")))
            throw new Fail(400, "支付未完成");
        String txId = trim(req.str("transaction_id"));
        String key = txId.isEmpty() || txId.equals("NA") ? text : txId;
        if (store.transactions.contains(key))
            throw new Fail(400, "该交易已处理");
        String tradeNo = find(tx, "out_trade_no");
        if (tradeNo != null) {
            Store.Order order = store.orders.get(tradeNo);
            if (order == null || order.paid || order.accountId != a.id || order.coinId != coinId)
                throw new Fail(400, "订单不存在");
            order.paid = true;
        }
        store.transactions.add(key);
        Recharge r = new Recharge();
        r.coinId = coinId;
        r.coinCount = p.get("count").getAsInt();
        r.price = p.get("price").getAsString();
        r.date = LocalDateTime.now();
        a.recharges.add(r);
        a.coins += r.coinCount;
        JsonObject o = obj("message", "充值成功");
        o.addProperty("my_total_coins", a.coins);
        return o;
    }

    /** The string value of the first member with this name, at any depth. */
    private static String find(JsonElement e, String name) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (m.getKey().equals(name) && m.getValue().isJsonPrimitive())
                    return m.getValue().getAsString();
                String v = find(m.getValue(), name);
                if (v != null)
                    return v;
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                String v = find(x, name);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    private JsonObject consumeCode(Account a, Req req) {
        String code = trim(req.str("code")).toUpperCase();
        if (code.length() != 6)
            throw new Fail(400, "请输入6位鬼符码");
        Integer albumId = store.codes.get(code);
        if (albumId == null)
            throw new Fail(400, "鬼符码无效");
        if (store.usedCodes.contains(code))
            throw new Fail(400, "鬼符码已被使用");
        if (store.albumPurchase(a, albumId) != null)
            throw new Fail(400, "您已拥有该节目");
        store.usedCodes.add(code);
        store.record(a, 1, albumId, 0, "code");
        JsonObject o = obj("message", "兑换成功");
        o.addProperty("album_name", album(albumId).get("name").getAsString());
        o.addProperty("album_id", albumId);
        return o;
    }

    // ---- legacy PHP API (form POST, JSON text with status/msg/data) ----

    Reply legacy(Req req, String name) {
        JsonObject o;
        synchronized (store) {
            switch (name) {
                case "messageSend": o = messageSend(req); break;
                case "getVipInfo": o = vipInfo(req); break;
                case "userInfoCheck": o = userInfoCheck(req); break;
                case "forgetPassword": o = forgetPassword(req); break;
                case "getReadersAlbums": o = readersAlbums(req); break;
                default: throw new Fail(404, "没有这个接口");
            }
        }
        return Reply.json(200, o);
    }

    private static JsonObject legacyReply(boolean ok, String msg, JsonElement data) {
        JsonObject o = obj("status", ok ? 1 : 0);
        o.addProperty("msg", msg);
        if (data != null)
            o.add("data", data);
        return o;
    }

    private JsonObject messageSend(Req req) {
        String phone = trim(req.str("phone"));
        if (!phone.matches(PHONE))
            return legacyReply(false, "手机号格式不正确", null);
        JsonObject data = obj("vcode", store.newCode(store.vcodes, phone));
        data.addProperty("phone", phone);
        return legacyReply(true, "验证码已发送", data);
    }

    private JsonObject vipInfo(Req req) {
        Account a = store.accounts.get(req.integer("uid", 0));
        long days = 0;
        if (a != null && a.isPremium())
            days = (Duration.between(Instant.now(), a.premiumUntil).getSeconds() + 86399) / 86400;
        JsonObject data = obj("vipsurplusday", days);
        data.addProperty("is_premium", a != null && a.isPremium());
        return legacyReply(a != null, a != null ? "ok" : "用户不存在", data);
    }

    /** Changes one field of the account; data always carries the field's stored value afterwards. */
    private JsonObject userInfoCheck(Req req) {
        Account a = store.accounts.get(req.integer("uid", 0));
        String type = trim(req.str("type"));
        String info = trim(req.str("info"));
        if (a == null)
            return legacyReply(false, "用户不存在", null);
        JsonObject data = new JsonObject();
        String error = null;
        switch (type) {
            case "change_display_name":
                if (info.isEmpty())
                    error = "昵称不能为空";
                else
                    a.name = info;
                data.addProperty("display_name", a.name);
                break;
            case "change_gender":
                if (!info.matches("[012]"))
                    error = "性别无效";
                else
                    a.gender = Integer.parseInt(info);
                data.addProperty("gender", a.gender);
                break;
            case "change_phone":
                if (!info.matches(PHONE))
                    error = "手机号格式不正确";
                else if (store.byPhone(info) != null && store.byPhone(info) != a)
                    error = "该手机号已被绑定";
                else if (!store.takeCode(store.vcodes, info, req.str("vcode")))
                    error = "验证码错误";
                else
                    a.phone = info;
                data.addProperty("phone", a.phone);
                break;
            case "change_email":
                if (!info.matches(EMAIL))
                    error = "邮箱格式不对";
                else if (store.byEmail(info) != null && store.byEmail(info) != a)
                    error = "该邮箱已被使用";
                else
                    a.email = info;
                data.addProperty("email", a.email);
                break;
            case "change_pwd":
                if (!a.digest.equals(Store.md5(trim(req.str("oldpwd")))))
                    error = "原密码错误";
                else if (info.isEmpty())
                    error = "新密码不能为空";
                else
                    a.digest = Store.md5(info);
                break;
            case "change_img": {
                Upload file = req.files.isEmpty() ? null : req.files.values().iterator().next();
                if (file == null || !Store.isImage(file.data))
                    error = "请选择图片";
                else
                    a.avatar = store.saveUpload("avatars", file.fileName, file.contentType, file.data);
                data.addProperty("img", a.avatar == null ? "" : store.mediaHost + a.avatar);
                break;
            }
            default:
                return legacyReply(false, "修改类型错误", null);
        }
        return legacyReply(error == null, error == null ? "修改成功" : error, data);
    }

    private JsonObject forgetPassword(Req req) {
        String phone = trim(req.str("phone"));
        String password = trim(req.str("password"));
        Account a = store.byPhone(phone);
        if (a == null)
            return legacyReply(false, "该手机号未注册", null);
        if (password.isEmpty())
            return legacyReply(false, "密码不能为空", null);
        if (!store.takeCode(store.vcodes, phone, req.str("vcode")))
            return legacyReply(false, "验证码错误", null);
        a.digest = Store.md5(password);
        return legacyReply(true, "密码修改成功", null);
    }

    private JsonObject readersAlbums(Req req) {
        int readerId = req.integer("readers_id", 0);
        JsonArray list = new JsonArray();
        for (JsonObject a : store.albums.values()) {
            for (JsonElement r : Store.ids(a, "readers")) {
                if (r.getAsInt() == readerId) {
                    JsonObject o = obj("id", String.valueOf(a.get("id").getAsInt()));
                    o.addProperty("name", a.get("name").getAsString());
                    o.addProperty("img_url", a.getAsJsonObject("cover").get("original").getAsString());
                    list.add(o);
                    break;
                }
            }
        }
        return legacyReply(store.readers.containsKey(readerId),
                store.readers.containsKey(readerId) ? "ok" : "主播不存在", list);
    }

    // ---- helpers ----

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number)
            o.addProperty(key, (Number) value);
        else if (value instanceof Boolean)
            o.addProperty(key, (Boolean) value);
        else if (value instanceof JsonElement)
            o.add(key, (JsonElement) value);
        else
            o.addProperty(key, String.valueOf(value));
        return o;
    }
}
