/*
 * Stand-in for the finder app's backend API (MyConfig.serverUrl: the endpoints listed in
 * ../shared/API.md plus /users/login) and for its server side on MQTT. That backend exists nowhere;
 * this one keeps all state in memory. Accounts and products come from a JSON data file
 * (stubs/server/accounts.json). SMS codes are printed to System.out instead of being sent.
 * Payment is never confirmed here: only test code calls markPaid.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    // Same key, mode and encoding as the app's utils.AESEncrypt (copied, not imported).
    private static final String AES_KEY = "finder2020aeskey";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private MqttAsyncClient mqtt;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> relations = new LinkedHashMap<>(); // owner/fuuid
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();  // requester/target
    private final Map<String, JSONObject> teams = new LinkedHashMap<>();
    private final Map<String, JSONObject> members = new LinkedHashMap<>();   // tuuid/uid
    private final Map<String, JSONObject> locations = new HashMap<>();
    private final List<JSONObject> reminders = new ArrayList<>();
    private final Map<String, Boolean> reminderState = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> shares = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, Long> vipEnd = new HashMap<>();

    private ApiServer(int port, File data) throws IOException {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(data.toPath()), UTF_8));
        for (JSONObject a : root.getJSONArray("accounts").toJavaList(JSONObject.class)) {
            users.put(a.getString("uid"), obj("uid", a.getString("uid"), "telephone", a.getString("phone"),
                    "password", a.getString("password"), "name", a.getString("name"), "email", a.getString("email")));
        }
        for (JSONObject p : root.getJSONArray("products").toJavaList(JSONObject.class)) {
            products.put(p.getString("pid"), p);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1 (port 0: a free port); mqttUrl null runs it without MQTT. */
    public static ApiServer start(int port, String mqttUrl, File accountsJson) throws IOException {
        ApiServer s = new ApiServer(port, accountsJson);
        if (mqttUrl != null) {
            try {
                s.connectMqtt(mqttUrl);
            } catch (MqttException e) {
                throw new IOException("MQTT " + mqttUrl + ": " + e, e);
            }
        }
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String mqttUrl = args.length > 1 ? args[1] : "tcp://127.0.0.1:1883";
        File data = new File(args.length > 2 ? args[2] : "stubs/server/accounts.json");
        ApiServer s = start(port, mqttUrl, data);
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + ", MQTT " + mqttUrl);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (mqtt != null) {
            try {
                mqtt.disconnectForcibly(1000);
                mqtt.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /** Only tests call this: the payment provider's confirmation, which nothing else gives. */
    public synchronized boolean markPaid(String orderId) {
        JSONObject o = orders.get(orderId);
        if (o == null) return false;
        o.put("paid", true);
        return true;
    }

    /** Only tests call this: the last SMS code sent to phone and not yet used, as printed to the log. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().split("/");
        String route = seg.length >= 3 ? "/" + seg[seg.length - 2] + "/" + seg[seg.length - 1] : "";
        String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String[] cookie = new String[1];
        JSONObject resp;
        try {
            JSONObject body = text.isBlank() ? null : JSON.parseObject(text);
            resp = handle(route, session(ex), body == null ? new JSONObject() : body, cookie);
        } catch (JSONException | ClassCastException e) {
            resp = fail("400", "请求格式错误");
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = fail("500", "服务器错误");
        }
        System.out.println(ex.getRequestMethod() + " " + route + " -> " + resp.getString("code"));
        if (cookie[0] != null) ex.getResponseHeaders().add("Set-Cookie", "session=" + cookie[0] + "; Path=/; HttpOnly");
        byte[] out = resp.toJSONString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String session(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : h.split(";")) {
                part = part.trim();
                if (part.startsWith("session=")) {
                    String uid = sessions.get(part.substring(8));
                    if (uid != null) return uid;
                }
            }
        }
        return null;
    }

    private synchronized JSONObject handle(String route, String me, JSONObject b, String[] setCookie) {
        switch (route) {
            case "/users/login": return login(b, setCookie);
            case "/users/changePasswordByPhone": return changePassword(b);
            case "/sms/smschangepassword": return sms(b, true);
            default: break;
        }
        if (me == null || !users.containsKey(me)) return fail("401", "登录已失效，请重新登录");
        JSONObject user = users.get(me);
        switch (route) {
            case "/users/info": {
                String uid = s(b, "uuid");
                JSONArray a = new JSONArray();
                if (users.containsKey(uid) && visible(me).contains(uid)) a.add(pick(users.get(uid), "uid", "telephone", "name", "email"));
                return ok(a);
            }
            case "/users/name":
                if (s(b, "name").isEmpty()) return fail("400", "姓名不能为空");
                user.put("name", s(b, "name"));
                return ok(null);
            case "/users/email":
                if (!s(b, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("400", "邮箱格式错误");
                user.put("email", s(b, "email"));
                return ok(null);
            case "/users/telephone": {
                String phone = s(b, "telephone");
                if (!checkSms(phone, s(b, "smscode"))) return fail("400", "验证码错误");
                if (byPhone(phone) != null) return fail("400", "该手机号已注册");
                user.put("telephone", phone);
                return ok(null);
            }
            case "/sms/smschangetelephone": return sms(b, false);
            case "/relation/members":
            case "/relation/membersv2": {
                JSONArray a = new JSONArray();
                for (JSONObject r : relations.values()) {
                    if (r.getString("owner").equals(me) && r.getIntValue("type") == 1) a.add(pick(r, "fuuid", "remark"));
                }
                return ok(a);
            }
            case "/relation/allmembers":
            case "/relation/allmembersv2": {
                Map<String, String> all = new LinkedHashMap<>();
                for (JSONObject r : relations.values()) {
                    if (r.getString("owner").equals(me) && r.getIntValue("type") == 1) all.put(r.getString("fuuid"), r.getString("remark"));
                }
                Set<String> mine = myTeams(me);
                for (JSONObject m : members.values()) {
                    if (mine.contains(m.getString("tuuid"))) all.putIfAbsent(m.getString("fuuid"), m.getString("remark"));
                }
                all.remove(me);
                JSONArray a = new JSONArray();
                all.forEach((f, r) -> a.add(obj("fuuid", f, "remark", r)));
                return ok(a);
            }
            case "/relation/recentlocation": {
                JSONArray a = new JSONArray();
                for (String uid : visible(me)) {
                    if (locations.containsKey(uid)) a.add(locations.get(uid).clone());
                }
                return ok(a);
            }
            case "/relation/userlocation": {
                String uid = s(b, "uuid");
                if (!visible(me).contains(uid)) return fail("403", "无权查看该用户的位置");
                JSONObject loc = locations.get(uid);
                return ok(loc == null ? null : loc.clone());
            }
            case "/relation/reviewmembers": {
                JSONArray a = new JSONArray();
                for (JSONObject r : requests.values()) {
                    if (r.getString("fuuid").equals(me) && r.getIntValue("review") == 0) a.add(pick(r, "muuid", "name", "createTime"));
                }
                return ok(a);
            }
            case "/relation/create": return relate(me, b, false);
            case "/relation/createv2": return relate(me, b, true);
            case "/relation/delete": {
                String f = s(b, "fuuid");
                JSONObject r = relations.get(me + "/" + f);
                if (r == null || r.getIntValue("type") != 1) return fail("404", "好友不存在");
                relations.remove(me + "/" + f);
                relations.remove(f + "/" + me);
                return ok(null);
            }
            case "/relation/deleteteam": {
                String t = s(b, "fuuid");
                boolean had = relations.remove(me + "/" + t) != null;
                had |= members.remove(t + "/" + me) != null;
                return had ? ok(null) : fail("404", "未关注该团队");
            }
            case "/relation/remark": {
                JSONObject r = relations.get(me + "/" + s(b, "fuuid"));
                if (r == null) return fail("404", "好友不存在");
                if (s(b, "remark").isEmpty()) return fail("400", "昵称不能为空");
                r.put("remark", s(b, "remark"));
                return ok(null);
            }
            case "/relation/review": {
                String from = s(b, "muuid");
                JSONObject r = requests.get(from + "/" + me);
                int review = b.getIntValue("review");
                if (r == null) return fail("404", "好友申请不存在");
                if (review != 1 && review != 2) return fail("400", "审核结果错误");
                r.put("review", review);
                if (review == 1) befriend(from, me, r.getString("remark"));
                addMessage(from, "好友申请结果", me, user.getString("name"), "您的好友：" + user.getString("name")
                        + (review == 1 ? " 已通过了您的好友申请！" : " 已拒绝了您的好友申请！"), 4);
                return ok(null);
            }
            case "/relation/infoReview": {
                JSONObject r = requests.get(s(b, "muuid") + "/" + me);
                JSONArray a = new JSONArray();
                if (r != null) a.add(pick(r, "muuid", "review"));
                return ok(a);
            }
            case "/message/all": {
                JSONArray a = new JSONArray();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JSONObject m = messages.get(i);
                    if (m.getString("toUser").equals(me)) a.add(m.clone());
                }
                return ok(a);
            }
            case "/message/state":
                for (JSONObject m : messages) {
                    if (m.getString("uuid").equals(s(b, "uuid")) && m.getString("toUser").equals(me)) {
                        m.put("state", 1); // opened: read (the app sends back the state it was given)
                        return ok(null);
                    }
                }
                return fail("404", "消息不存在");
            case "/member/create": {
                String t = s(b, "tuuid");
                if (!teams.containsKey(t)) return fail("404", "团队不存在");
                members.putIfAbsent(t + "/" + me, obj("tuuid", t, "fuuid", me, "remark", user.getString("name")));
                return ok(null);
            }
            case "/member/team": {
                String t = s(b, "tuuid");
                if (!myTeams(me).contains(t)) return fail("403", "您不在该团队中");
                JSONArray a = new JSONArray();
                for (JSONObject m : members.values()) {
                    if (m.getString("tuuid").equals(t)) a.add(pick(m, "fuuid", "remark"));
                }
                return ok(a);
            }
            case "/member/delete": {
                String t = s(b, "tuuid"), f = s(b, "fuuid");
                if (!f.equals(me) && !isCreator(me, t)) return fail("403", "只有创建者可以删除成员");
                return members.remove(t + "/" + f) != null ? ok(null) : fail("404", "成员不存在");
            }
            case "/member/myremark": {
                JSONObject m = members.get(s(b, "tuuid") + "/" + me);
                JSONArray a = new JSONArray();
                if (m != null) a.add(pick(m, "remark"));
                return ok(a);
            }
            case "/member/remark": {
                JSONObject m = members.get(s(b, "tuuid") + "/" + me);
                if (m == null) return fail("404", "您不是该团队成员");
                if (s(b, "remark").isEmpty()) return fail("400", "昵称不能为空");
                m.put("remark", s(b, "remark"));
                return ok(null);
            }
            case "/team/create": {
                String t = s(b, "tuuid");
                if (t.isEmpty() || teams.containsKey(t)) return fail("400", "团队编号无效");
                if (s(b, "name").isEmpty()) return fail("400", "团队名称不能为空");
                teams.put(t, obj("tuuid", t, "name", s(b, "name"), "muuid", me, "mname", user.getString("name")));
                return ok(null);
            }
            case "/team/teams": {
                JSONArray a = new JSONArray();
                for (String t : myTeams(me)) a.add(teams.get(t).clone());
                return ok(a);
            }
            case "/team/name":
                if (!isCreator(me, s(b, "tuuid"))) return fail("403", "只有创建者可以修改团队名称");
                if (s(b, "name").isEmpty()) return fail("400", "团队名称不能为空");
                teams.get(s(b, "tuuid")).put("name", s(b, "name"));
                return ok(null);
            case "/team/delete": {
                String t = s(b, "tuuid");
                if (!isCreator(me, t)) return fail("403", "只有创建者可以解散团队");
                teams.remove(t);
                members.values().removeIf(m -> m.getString("tuuid").equals(t));
                relations.values().removeIf(r -> r.getString("fuuid").equals(t));
                return ok(null);
            }
            case "/remind/all":
            case "/remind/friend": {
                JSONArray a = new JSONArray();
                for (JSONObject r : reminders) {
                    if (r.getString("owner").equals(me) && r.getIntValue("type") == 1 && !r.getBooleanValue("deleted")
                            && (route.equals("/remind/all") || r.getString("fuuid").equals(s(b, "fuuid")))) a.add(r.clone());
                }
                return ok(a);
            }
            case "/remind/info": {
                JSONArray a = new JSONArray();
                for (JSONObject r : reminders) {
                    if (r.getString("owner").equals(me) && r.getIntValue("type") == 2 && r.getString("fuuid").equals(s(b, "fuuid"))) a.add(r.clone());
                }
                return ok(a);
            }
            case "/remind/add": return addReminder(me, b);
            case "/remind/deleted":
                for (JSONObject r : reminders) {
                    if (r.getString("uuid").equals(s(b, "uuid")) && r.getString("owner").equals(me)) {
                        r.put("deleted", true);
                        return ok(null);
                    }
                }
                return fail("404", "提醒不存在");
            case "/share/info": {
                JSONObject sh = activeShare(me);
                if (sh == null) return fail("404", "当前没有位置共享");
                return ok(obj("sid", sh.getString("sid"), "shareTime", (int) ((sh.getLongValue("end") - System.currentTimeMillis()) / 1000)));
            }
            case "/share/add": {
                int secs = b.getIntValue("shareTime");
                if (s(b, "sid").isEmpty() || secs <= 0 || secs > 86400) return fail("400", "共享参数错误");
                shares.put(me, obj("sid", s(b, "sid"), "end", System.currentTimeMillis() + secs * 1000L));
                return ok(null);
            }
            case "/share/cancel": {
                JSONObject sh = activeShare(me);
                if (sh == null) return fail("404", "当前没有位置共享");
                shares.remove(me);
                return ok(obj("sid", sh.getString("sid")));
            }
            case "/vips/info": {
                JSONArray a = new JSONArray();
                if (vipEnd.containsKey(me)) a.add(obj("endTime", fmt(vipEnd.get(me))));
                return ok(a);
            }
            case "/product/info": {
                JSONArray a = new JSONArray();
                if (products.containsKey(s(b, "pid"))) a.add(products.get(s(b, "pid")).clone());
                return ok(a);
            }
            case "/alipay/orderinfo": return newOrder(me, b, "ZFB");
            case "/wxpay/orderinfo": return newOrder(me, b, "WX");
            case "/alipay/update": {
                JSONObject o = orders.get(s(b, "orderId"));
                if (o == null || !o.getString("uid").equals(me)) return fail("404", "订单不存在");
                if (!o.getBooleanValue("paid")) return fail("402", "订单未支付");
                if (o.getString("endTime") == null) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(Math.max(System.currentTimeMillis(), vipEnd.getOrDefault(me, 0L)));
                    c.add(Calendar.YEAR, o.getIntValue("count"));
                    vipEnd.put(me, c.getTimeInMillis());
                    o.put("endTime", fmt(c.getTimeInMillis()));
                }
                return ok(obj("endTime", fmt(vipEnd.get(me))));
            }
            case "/orders/delete": {
                JSONObject o = orders.get(s(b, "orderId"));
                if (o == null || !o.getString("uid").equals(me)) return fail("404", "订单不存在");
                if (o.getBooleanValue("paid")) return fail("400", "已支付的订单不能删除");
                orders.remove(s(b, "orderId"));
                return ok(null);
            }
            case "/orders/info": {
                JSONArray a = new JSONArray();
                for (JSONObject o : orders.values()) {
                    if (o.getString("uid").equals(me) && o.getString("endTime") != null) {
                        a.add(pick(o, "orderId", "title", "count", "unit", "endTime", "createTime", "type"));
                    }
                }
                return ok(a);
            }
            default: return fail("404", "接口不存在");
        }
    }

    private JSONObject login(JSONObject b, String[] setCookie) {
        JSONObject u = byPhone(s(b, "telephone"));
        if (u == null || !u.getString("password").equalsIgnoreCase(s(b, "password"))) return fail("400", "手机号或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.getString("uid"));
        setCookie[0] = token;
        return ok(pick(u, "uid", "telephone", "name", "email"));
    }

    private JSONObject changePassword(JSONObject b) {
        JSONObject u = byPhone(s(b, "telephone"));
        if (u == null) return fail("404", "该手机号未注册");
        if (!checkSms(s(b, "telephone"), s(b, "smscode"))) return fail("400", "验证码错误");
        if (!s(b, "password").matches("[0-9a-fA-F]{32}")) return fail("400", "密码格式错误");
        u.put("password", s(b, "password").toLowerCase());
        return ok(null);
    }

    private JSONObject sms(JSONObject b, boolean forPassword) {
        String phone = s(b, "telephone");
        String plain = decrypt(s(b, "encrypt"));
        String[] p = plain == null ? new String[0] : plain.split("\\|", -1);
        if (p.length < 2 || !p[0].equals("sms") || !p[1].trim().equals(phone)) return fail("400", "请求校验失败");
        if (!phone.matches("1\\d{10}")) return fail("400", "手机号格式错误");
        if (forPassword && byPhone(phone) == null) return fail("404", "该手机号未注册");
        if (!forPassword && byPhone(phone) != null) return fail("400", "该手机号已注册");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return ok(null);
    }

    // A code is checked once: any attempt uses it up.
    private boolean checkSms(String phone, String code) {
        String c = smsCodes.remove(phone);
        return c != null && c.equals(code);
    }

    private JSONObject relate(String me, JSONObject b, boolean review) {
        String f = s(b, "fuuid"), remark = s(b, "remark");
        int type = b.getIntValue("type");
        if (type == 2) {
            if (!teams.containsKey(f)) return fail("404", "团队不存在");
            relations.put(me + "/" + f, obj("owner", me, "fuuid", f, "type", 2, "remark", remark));
            return ok(null);
        }
        if (type != 1) return fail("400", "关系类型错误");
        if (!users.containsKey(f)) return fail("404", "用户不存在");
        if (f.equals(me)) return fail("400", "不能添加自己为好友");
        if (!review) {
            befriend(me, f, remark);
            return ok(null);
        }
        if (relations.containsKey(me + "/" + f)) return fail("400", "对方已经是您的好友");
        String name = users.get(me).getString("name");
        requests.put(me + "/" + f, obj("muuid", me, "fuuid", f, "name", name, "remark", remark, "review", 0, "createTime", fmt(System.currentTimeMillis())));
        addMessage(f, "好友申请", me, name, "您的好友：" + name + " 申请添加好友，同意后对方能查看您的位置信息，请审批！", 3);
        return ok(null);
    }

    private void befriend(String a, String f, String remark) {
        relations.put(a + "/" + f, obj("owner", a, "fuuid", f, "type", 1, "remark", remark == null || remark.isEmpty() ? users.get(f).getString("name") : remark));
        relations.putIfAbsent(f + "/" + a, obj("owner", f, "fuuid", a, "type", 1, "remark", users.get(a).getString("name")));
    }

    private JSONObject addReminder(String me, JSONObject b) {
        String f = s(b, "fuuid");
        int type = b.getIntValue("type");
        if (!visible(me).contains(f)) return fail("403", "只能为好友设置提醒");
        JSONObject r = null;
        if (type == 1) {
            if (b.get("poitLat") == null || b.get("poitLng") == null) return fail("400", "请选择提醒区域");
        } else if (type == 2) {
            for (JSONObject x : reminders) {
                if (x.getString("owner").equals(me) && x.getString("fuuid").equals(f) && x.getIntValue("type") == 2) r = x;
            }
        } else {
            return fail("400", "提醒类型错误");
        }
        if (r == null) {
            r = obj("uuid", UUID.randomUUID().toString().replace("-", ""), "owner", me, "fuuid", f, "type", type, "createTime", fmt(System.currentTimeMillis()));
            reminders.add(r);
        }
        r.put("fname", s(b, "fname"));
        r.put("title", s(b, "title"));
        r.put("deleted", false);
        if (type == 1) {
            r.put("poitName", s(b, "poitName"));
            r.put("poitLat", b.getDoubleValue("poitLat"));
            r.put("poitLng", b.getDoubleValue("poitLng"));
            r.put("radius", b.getIntValue("radius") > 0 ? b.getIntValue("radius") : 500);
        } else {
            r.put("battery", b.getIntValue("battery"));
            r.put("minBattery", b.getIntValue("minBattery"));
        }
        reminderState.remove(r.getString("uuid"));
        return ok(null);
    }

    private JSONObject newOrder(String me, JSONObject b, String device) {
        String id = s(b, "orderId");
        if (id.isEmpty() || orders.containsKey(id)) return fail("400", "订单号无效");
        String plain = decrypt(s(b, "encrypt"));
        if (plain == null || !plain.startsWith("order|" + id + "|")) return fail("400", "订单校验失败");
        int count = b.getIntValue("count");
        JSONObject product = products.get("finder_001");
        if (count < 1 || Math.abs(b.getDoubleValue("price") - product.getDoubleValue("price") * count) > 0.001) return fail("400", "订单金额错误");
        String price = String.format("%.2f", b.getDoubleValue("price"));
        orders.put(id, obj("orderId", id, "uid", me, "title", s(b, "title"), "comment", s(b, "comment"), "count", count,
                "unit", s(b, "unit"), "price", price, "device", device, "type", 1, "paid", false, "createTime", fmt(System.currentTimeMillis())));
        if (device.equals("ZFB")) {
            // Returns an order string with no sign or sign_type field, a fixed app_id, and
            // out_trade_no, subject and total_amount as top-level parameters, whereas Alipay's
            // alipay.trade.app.pay expects those inside a JSON biz_content and the whole string
            // signed with the merchant's RSA key, so the Alipay SDK cannot complete a payment with
            // this string.
            return ok("app_id=stubserver&method=alipay.trade.app.pay&out_trade_no=" + id + "&subject=" + s(b, "title") + "&total_amount=" + price);
        }
        String nonce = Long.toHexString(random.nextLong()), ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The prepayId is built locally from the order id instead of coming from WeChat Pay's
        // unified order call, appId and partnerId are fixed, and sign is the lowercase MD5 of
        // orderId, nonce and timestamp joined together, whereas WeChat Pay signs the sorted appid,
        // noncestr, package, partnerid, prepayid and timestamp pairs with the merchant key, so the
        // WeChat SDK cannot complete a payment with these fields.
        return ok(obj("appId", "stubserver", "partnerId", "stubserver", "prepayId", "wx" + id, "packageValue", "Sign=WXPay",
                "nonceStr", nonce, "timeStamp", ts, "sign", md5(id + nonce + ts)));
    }

    private void addMessage(String to, String title, String from, String fromName, String content, int type) {
        messages.add(obj("uuid", UUID.randomUUID().toString().replace("-", ""), "toUser", to, "title", title, "fromUser", from,
                "fromUserName", fromName, "content", content, "url", "", "state", 0, "type", type, "createTime", fmt(System.currentTimeMillis())));
    }

    // Teams the user created, joined or follows.
    private Set<String> myTeams(String me) {
        Set<String> t = new LinkedHashSet<>();
        for (JSONObject x : teams.values()) if (x.getString("muuid").equals(me)) t.add(x.getString("tuuid"));
        for (JSONObject m : members.values()) if (m.getString("fuuid").equals(me)) t.add(m.getString("tuuid"));
        for (JSONObject r : relations.values()) {
            if (r.getString("owner").equals(me) && r.getIntValue("type") == 2 && teams.containsKey(r.getString("fuuid"))) t.add(r.getString("fuuid"));
        }
        return t;
    }

    // Users whose location the user may see: self, friends, members of the user's teams.
    private Set<String> visible(String me) {
        Set<String> v = new LinkedHashSet<>();
        v.add(me);
        for (JSONObject r : relations.values()) {
            if (r.getString("owner").equals(me) && r.getIntValue("type") == 1) v.add(r.getString("fuuid"));
        }
        Set<String> mine = myTeams(me);
        for (JSONObject m : members.values()) if (mine.contains(m.getString("tuuid"))) v.add(m.getString("fuuid"));
        return v;
    }

    private boolean isCreator(String me, String tuuid) {
        return teams.containsKey(tuuid) && teams.get(tuuid).getString("muuid").equals(me);
    }

    private JSONObject activeShare(String me) {
        JSONObject sh = shares.get(me);
        return sh != null && sh.getLongValue("end") > System.currentTimeMillis() ? sh : null;
    }

    private JSONObject byPhone(String phone) {
        for (JSONObject u : users.values()) if (u.getString("telephone").equals(phone)) return u;
        return null;
    }

    // ---- MQTT ----

    private void connectMqtt(String url) throws MqttException {
        mqtt = new MqttAsyncClient(url, "stubserver-" + Long.toHexString(random.nextLong()), new MemoryPersistence());
        mqtt.setCallback(new MqttCallbackExtended() {
            public void connectComplete(boolean reconnect, String uri) {
                if (reconnect) subscribe();
            }

            public void connectionLost(Throwable cause) {
                System.out.println("MQTT connection lost: " + cause);
            }

            public void messageArrived(String topic, MqttMessage m) {
                onMqtt(topic, new String(m.getPayload(), UTF_8));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions o = new MqttConnectOptions();
        o.setAutomaticReconnect(true);
        o.setCleanSession(true);
        mqtt.connect(o).waitForCompletion(10000);
        mqtt.subscribe(new String[]{"finder/+", "online/+"}, new int[]{0, 0}).waitForCompletion(10000);
    }

    private void subscribe() {
        try {
            mqtt.subscribe(new String[]{"finder/+", "online/+"}, new int[]{0, 0});
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private synchronized void onMqtt(String topic, String payload) {
        String[] t = topic.split("/");
        JSONObject p;
        try {
            p = JSON.parseObject(payload);
        } catch (JSONException e) {
            System.out.println("MQTT " + topic + ": not JSON");
            return;
        }
        if (p == null || t.length != 2) return;
        if (t[0].equals("online")) {
            System.out.println("online/" + t[1] + ": " + p.getString("state"));
            return;
        }
        try {
            double lat = Double.parseDouble(p.getString("lat")), lng = Double.parseDouble(p.getString("lng"));
            locations.put(t[1], obj("uid", t[1], "lat", p.getString("lat"), "lng", p.getString("lng"), "address", p.getString("address"),
                    "formattedAddress", p.getString("formattedAddress"), "time", String.valueOf(epochMs(p.getString("time")))));
            checkReminders(t[1], lat, lng, p.getString("battery"));
        } catch (NumberFormatException | NullPointerException e) {
            System.out.println("MQTT " + topic + ": no lat/lng");
        }
    }

    private void checkReminders(String uid, double lat, double lng, String battery) {
        for (JSONObject r : reminders) {
            String owner = r.getString("owner"), name = r.getString("fname");
            if (r.getBooleanValue("deleted") || !r.getString("fuuid").equals(uid) || !visible(owner).contains(uid)) continue;
            if (r.getIntValue("type") == 1) {
                boolean in = distance(lat, lng, r.getDoubleValue("poitLat"), r.getDoubleValue("poitLng")) <= r.getIntValue("radius");
                Boolean was = reminderState.put(r.getString("uuid"), in);
                if (was != null && was != in) {
                    notice(r, "您的好友" + name + (in ? "进入了区域：" : "离开了区域：") + r.getString("poitName"));
                }
            } else {
                int level;
                try {
                    level = Integer.parseInt(battery.trim());
                } catch (NumberFormatException | NullPointerException e) {
                    continue;
                }
                boolean low = level < r.getIntValue("battery");
                Boolean was = reminderState.put(r.getString("uuid"), low);
                if (low && !Boolean.TRUE.equals(was)) {
                    notice(r, "您的好友" + name + "的电量只剩" + level + "%，低于" + r.getIntValue("battery") + "%");
                }
            }
        }
    }

    private void notice(JSONObject r, String content) {
        String owner = r.getString("owner"), title = r.getString("title").isEmpty() ? "好友提醒" : r.getString("title");
        int type = r.getIntValue("type");
        addMessage(owner, title, r.getString("fuuid"), r.getString("fname"), content, type);
        JSONObject n = obj("title", title, "content", content, "device", "all", "timeInterval", 0, "type", type);
        System.out.println("notice message/" + owner + ": " + content);
        try {
            if (mqtt.isConnected()) mqtt.publish("message/" + owner, n.toJSONString().getBytes(UTF_8), 1, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // ---- helpers ----

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // The app's MQTT time as epoch ms: ms or seconds as digits, or "yyyy-MM-dd HH:mm:ss"; else now.
    private static long epochMs(String time) {
        if (time != null) {
            try {
                long v = Long.parseLong(time.trim());
                return v < 100000000000L ? v * 1000 : v;
            } catch (NumberFormatException e) {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.trim()).getTime();
                } catch (ParseException e2) {
                    // falls through to now
                }
            }
        }
        return System.currentTimeMillis();
    }

    private static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String decrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(UTF_8), "AES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s(JSONObject b, String key) {
        String v = b.getString(key);
        return v == null ? "" : v.trim();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, from.get(k));
        return o;
    }

    private static JSONObject ok(Object data) {
        return obj("code", "200", "message", "成功", "data", data);
    }

    private static JSONObject fail(String code, String message) {
        return obj("code", code, "message", message);
    }
}
