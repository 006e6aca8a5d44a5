// Stand-in for the campus app's backend (the /mcip server): a proxy-addressed HTTP server over the tables of seed.json.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class StubServer {
	/** 每天的课时段数（1-2节 … 9-10节） */
	private static final int PERIODS = 5;
	private static HttpServer server;
	/** 表名 -> 行（JSONObject）的数组 */
	private static JSONObject db;
	/** token -> userid */
	private static final Map<String, String> tokens = new HashMap<>();
	/** 已告知需人脸验证的 "userid#rcid" */
	private static final Set<String> faceChecks = new HashSet<>();

	public static synchronized void start() {
		if (server != null) return;
		reset();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort", 18080)), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", StubServer::handle);
		server.start();
	}

	public static synchronized void reset() {
		try {
			db = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tokens.clear();
		faceChecks.clear();
	}

	/** HttpServer 的分发线程不是守护线程，服务器一直运行 */
	public static void main(String[] args) {
		start();
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath(), uid = ex.getRequestHeaders().getFirst("userid"), token = ex.getRequestHeaders().getFirst("token");
		JSONObject res;
		try {
			if (path.equals("/mcip/user/login")) res = login(p);
			else if (uid == null || token == null) res = answer("10002", "invalid header param", null);
			else if (!tokens.containsKey(token)) res = answer("10000", "token not found", null);
			else if (!tokens.get(token).equals(uid)) res = answer("10001", "token not match userid", null);
			else res = route(path, uid, p);
		} catch (RuntimeException e) {
			res = answer("10004", String.valueOf(e), null);
		}
		byte[] b = JSON.toJSONString(res, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static JSONObject route(String path, String uid, Map<String, String> p) {
		switch (path) {
		case "/mcip/rest/get":
			return answer("60000", "ok", select(p.get("path")));
		case "/mcip/rest/patch":
			return answer("60000", "ok", patch(p.get("path"), JSON.parseObject(p.get("data"))));
		case "/mcip/rest/post":
			return answer("60000", "ok", rpc(p.get("path").replaceFirst("^rpc/", ""), JSON.parseObject(p.get("data")), uid));
		case "/mcip/user/checkUpass":
			return checkUpass(uid, p.get("oldpass"), p.get("data"));
		case "/mcip/user/isRollcall":
			for (JSONObject rc : where("rollcalls", "rcopen", 1))
				if (one("enrolls", "courseid", rc.get("courseid"), "userid", uid) != null) return answer("60009", "is rollcall", null);
			return answer("60008", "not rollcall", null);
		case "/mcip/rollcall/getScancode":
			return getScancode(uid, p.get("info"));
		case "/mcip/rollcall/verifyFace":
			if (!faceChecks.remove(uid + "#" + p.get("rcid"))) return answer("60007", "code invalid", null);
			checkin(uid, p.get("rcid"));
			return answer("60000", "ok", null);
		case "/mcip/notice/sendNotice":
			return sendNotice(uid, p);
		case "/mcip/notice/noticeRemind":
			for (String r : receivers(p.get("nuserid")))
				insert("noticereminds", "nnoticeid", Long.valueOf(p.get("noticeid")), "nuserid", r, "nsenderid", uid, "nrtime", now("yyyy-MM-dd'T'HH:mm:ss"));
			return answer("60000", "ok", null);
		}
		throw new IllegalArgumentException("no such call " + path);
	}

	private static Object rpc(String fn, JSONObject a, String uid) {
		switch (fn) {
		case "main_page": return mainPage(a.getString("_userid"));
		case "get_my_news": return myNews(a.getString("_userid"), a.getIntValue("_mtype"));
		case "get_pulldown_news": return news(uid, a.getIntValue("_moduleid"), a.getLongValue("_newsid"), Long.MAX_VALUE);
		case "get_pullup_news": return news(uid, a.getIntValue("_moduleid"), 0, a.getLongValue("_newsid") == 0 ? Long.MAX_VALUE : a.getLongValue("_newsid"));
		case "get_notices": return notices(a.getString("_userid"));
		case "get_system_notices": return boxNotices(a.getString("_userid"), 1);
		case "get_strangers_notices": return boxNotices(a.getString("_userid"), 3);
		case "get_confirm_details":
			JSONArray cs = new JSONArray();
			for (JSONObject r : where("noticereceivers", "nnoticeid", a.get("_noticeid")))
				cs.add(obj("userid", r.get("nuserid"), "uname", user(r.getString("nuserid")).get("uname"), "nrole", r.get("nrole"), "nstate", r.getIntValue("nstate")));
			return cs;
		case "get_reply_details":
			JSONArray rs = new JSONArray();
			for (JSONObject r : where("noticereplies", "nrnoticeid", a.get("_noticeid"))) rs.add(reply(r));
			return rs;
		case "fun_insert_noticereply":
			return reply(insert("noticereplies", "nrid", nextId("noticereplies", "nrid"), "nrnoticeid", a.getLong("_nrnoticeid"), "nruserid", a.getString("_nruserid"),
					"nrruserids", a.get("_nrruserids"), "nreplycontent", a.getString("_nreplycontent"), "nrtime", now("yyyy-MM-dd'T'HH:mm:ss")));
		case "get_my_groups":
			JSONArray gs = new JSONArray();
			for (JSONObject g : where("groups", "ownerid", a.getString("_userid"))) {
				JSONArray ms = new JSONArray();
				for (JSONObject m : where("groupmembers", "groupid", g.get("groupid"))) {
					JSONObject u = user(m.getString("userid"));
					ms.add(obj("userid", u.get("userid"), "uname", u.get("uname"), "upic", u.get("upic")));
				}
				gs.add(obj("groupid", g.get("groupid"), "gname", g.get("gname"), "gpic", g.get("gpic"), "members", ms));
			}
			return gs;
		case "get_my_homework":
			JSONArray hs = new JSONArray();
			for (JSONObject h : homework(courses(a.getString("_userid"))))
				hs.add(obj("adid", h.get("adid"), "saname", h.get("saname"), "sadescription", h.get("sadescription"), "sadeadline", h.get("sadeadline")));
			return hs;
		case "get_period_schedule":
			if (!a.containsKey("_time")) throw new IllegalArgumentException("no function get_period_schedule without _time");
			JSONArray ss = new JSONArray();
			for (JSONObject s : where("schedules", "userid", a.getString("_userid")))
				ss.add(obj("scheduleid", s.get("scheduleid"), "stitle", s.get("stitle"), "scontent", s.get("scontent"), "sendtime", s.get("sendtime")));
			return ss;
		case "follow_module":
			if (one("follows", "userid", a.getString("_userid"), "moduleid", a.get("_moduleid")) == null)
				insert("follows", "userid", a.getString("_userid"), "moduleid", a.getIntValue("_moduleid"));
			return true;
		case "unfollow_module":
			if (one("modules", "moduleid", a.get("_moduleid")).getIntValue("mfixed") == 1) return false;
			table("follows").removeAll(where("follows", "userid", a.getString("_userid"), "moduleid", a.get("_moduleid")));
			return true;
		}
		throw new IllegalArgumentException("no such function " + fn);
	}

	private static JSONObject login(Map<String, String> p) {
		JSONObject u = user(p.get("userid"));
		if (u == null || !u.getString("upass").equals(p.get("upass"))) return answer("10003", "login failed", null);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.getString("userid"));
		return answer("60000", "ok", obj("token", token, "upic", u.get("upic")));
	}

	private static JSONObject checkUpass(String uid, String oldpass, String pass) {
		JSONObject u = user(uid);
		if (!u.getString("upass").equals(oldpass)) return answer("10003", "wrong password", null);
		u.put("upass", pass);
		return answer("60000", "ok", null);
	}

	/** info = "<rcid>#<code>#<0|1>"，code 与末位都须与点名相符 */
	private static JSONObject getScancode(String uid, String info) {
		String[] f = info == null ? new String[0] : info.split("#");
		JSONObject rc = f.length == 3 && f[0].matches("\\d+") && f[2].matches("[01]") ? one("rollcalls", "rcid", f[0]) : null;
		if (rc == null) return answer("60001", "not a rollcall code", null);
		if (one("enrolls", "courseid", rc.get("courseid"), "userid", uid) == null) return answer("60002", "not granted", null);
		if (rc.getIntValue("rcopen") != 1 || !f[1].equals(rc.getString("rccode")) || !f[2].equals(rc.getString("rcadvanced"))) return answer("60007", "code invalid", null);
		if (one("checkins", "rcid", f[0], "userid", uid) != null) return answer("60003", "already checked", null);
		if (rc.getIntValue("rcadvanced") == 1) {
			if (user(uid).getIntValue("ustate") != 0) return answer("60006", "face not collected", null);
			faceChecks.add(uid + "#" + f[0]);
			return answer("60004", "verify face", null);
		}
		checkin(uid, f[0]);
		return answer("60000", "ok", null);
	}

	private static void checkin(String uid, String rcid) {
		insert("checkins", "rcid", Long.valueOf(rcid), "userid", uid, "rctime", now("yyyy-MM-dd'T'HH:mm:ss"));
	}

	private static JSONObject sendNotice(String uid, Map<String, String> p) {
		Set<String> to = receivers(p.get("nuserid"));
		if (to.isEmpty() || p.get("ncontent") == null || p.get("ncontent").isEmpty()) return answer("10006", "send failed", null);
		long id = nextId("notices", "noticeid");
		insert("notices", "noticeid", id, "nsenderid", uid, "npublisher", null, "ncategory", 0, "ntype", p.get("ntype"), "nremindtype", p.get("nremindtype"),
				"nsendtime", p.get("nsendtime").replace(' ', 'T'), "ndeadline", p.get("ndeadline").replace(' ', 'T'), "ncontent", p.get("ncontent"));
		for (String r : to) insert("noticereceivers", "nnoticeid", id, "nuserid", r, "nstate", 0, "nstatetime", null, "nrole", "");
		return answer("40000", "ok", null);
	}

	private static Set<String> receivers(String list) {
		Set<String> to = new LinkedHashSet<>(Arrays.asList(list == null ? new String[0] : list.split(";")));
		to.remove("");
		return to;
	}

	private static JSONArray mainPage(String uid) {
		Set<String> cs = courses(uid);
		JSONArray tt = new JSONArray();
		for (int period = 1; period <= PERIODS; period++) {
			JSONObject c = null;
			for (JSONObject t : where("timetable", "weekday", LocalDate.now().getDayOfWeek().getValue(), "period", period))
				if (cs.contains(t.getString("courseid"))) c = t;
			if (c == null) {
				tt.add(obj("tasknum", 0, "classinfo", null));
				continue;
			}
			JSONObject cr = one("courses", "courseid", c.get("courseid"));
			tt.add(obj("tasknum", homework(Collections.singleton(c.getString("courseid"))).size(), "classinfo", obj("crname", cr.get("crname"), "crcredit", cr.get("crcredit"),
					"crhours", cr.get("crhours"), "place", c.get("place"), "uname", user(cr.getString("teacherid")).get("uname"))));
		}
		List<JSONObject> ns = new ArrayList<>();
		for (JSONObject f : where("follows", "userid", uid)) ns.addAll(where("news", "moduleid", f.get("moduleid")));
		JSONArray news = new JSONArray();
		for (JSONObject n : newest(ns, 5)) news.add(newsItem(n));
		return new JSONArray().fluentAdd(obj("schedule", homework(cs).size(), "news", news, "timetable", tt));
	}

	private static JSONArray myNews(String uid, int mtype) {
		JSONArray r = new JSONArray();
		for (JSONObject m : where("modules", "mtype", mtype)) {
			if (one("follows", "userid", uid, "moduleid", m.get("moduleid")) == null) continue;
			JSONArray news = new JSONArray();
			for (JSONObject n : newest(where("news", "moduleid", m.get("moduleid")), Integer.MAX_VALUE)) news.add(newsItem(n));
			r.add(obj("moduleid", m.get("moduleid"), "modulename", m.get("mname"), "news", news));
		}
		return r;
	}

	/** 模块（-1 为本人关注的全部模块）中 after < newsid < before 的新闻，最新的在前，至多 10 条 */
	private static JSONArray news(String uid, int moduleid, long after, long before) {
		List<JSONObject> ns = new ArrayList<>();
		for (JSONObject n : where("news"))
			if ((moduleid == -1 ? one("follows", "userid", uid, "moduleid", n.get("moduleid")) != null : n.getIntValue("moduleid") == moduleid) && n.getLongValue("newsid") > after && n.getLongValue("newsid") < before) ns.add(n);
		JSONArray r = new JSONArray();
		for (JSONObject n : newest(ns, 10)) r.add(newsItem(n));
		return r;
	}

	private static List<JSONObject> newest(List<JSONObject> ns, int max) {
		ns.sort(Comparator.comparingLong((JSONObject n) -> n.getLongValue("newsid")).reversed());
		return ns.subList(0, Math.min(max, ns.size()));
	}

	private static JSONObject newsItem(JSONObject n) {
		return obj("newsid", n.get("newsid"), "ntitle", n.get("ntitle"), "ntime", n.get("ntime"), "moduleid", n.get("moduleid"),
				"modulename", one("modules", "moduleid", n.get("moduleid")).get("mname"), "npicture", n.get("npicture"));
	}

	/** 普通通知（ncategory 0）中本人发出的与收到的；系统（1）与陌生人（3）通知只计数 */
	private static JSONObject notices(String uid) {
		JSONArray mine = new JSONArray();
		int system = 0, stranger = 0;
		for (JSONObject n : byTime(where("notices"))) {
			boolean got = one("noticereceivers", "nnoticeid", n.get("noticeid"), "nuserid", uid) != null;
			int category = n.getIntValue("ncategory");
			if (category == 0 && (got || uid.equals(n.getString("nsenderid")))) mine.add(noticeItem(n, uid));
			else if (got && category == 1) system++;
			else if (got && category == 3) stranger++;
		}
		return obj("mynotice", mine, "strangercount", stranger, "systemcount", system);
	}

	private static JSONArray boxNotices(String uid, int category) {
		JSONArray r = new JSONArray();
		for (JSONObject n : byTime(where("notices", "ncategory", category)))
			if (one("noticereceivers", "nnoticeid", n.get("noticeid"), "nuserid", uid) != null) r.add(noticeItem(n, uid));
		return r;
	}

	private static List<JSONObject> byTime(List<JSONObject> ns) {
		ns.sort(Comparator.comparing((JSONObject n) -> n.getString("nsendtime")).reversed());
		return ns;
	}

	/** nflag 1 = 本人发出（nstate 视为已读），0 = 收到（nstate 取本人的接收状态） */
	private static JSONObject noticeItem(JSONObject n, String uid) {
		JSONObject u = user(n.getString("nsenderid"));
		boolean mine = uid.equals(n.getString("nsenderid"));
		int unconfirmed = 0;
		for (JSONObject r : where("noticereceivers", "nnoticeid", n.get("noticeid"))) if (r.getIntValue("nstate") == 0) unconfirmed++;
		return obj("noticeid", n.get("noticeid"), "uname", u == null ? n.get("npublisher") : u.get("uname"), "upic", u == null ? null : u.get("upic"),
				"nsendtime", n.get("nsendtime"), "ncontent", n.get("ncontent"), "ntype", n.get("ntype"), "npublisher", n.get("npublisher"),
				"nstate", mine ? 1 : one("noticereceivers", "nnoticeid", n.get("noticeid"), "nuserid", uid).getIntValue("nstate"),
				"replycount", where("noticereplies", "nrnoticeid", n.get("noticeid")).size(), "unconfirmcount", unconfirmed, "nflag", mine ? 1 : 0);
	}

	private static JSONObject reply(JSONObject r) {
		return obj("uname", user(r.getString("nruserid")).get("uname"), "nrtime", r.get("nrtime"), "nreplycontent", r.get("nreplycontent"));
	}

	/** 本人任教或选修的课程 */
	private static Set<String> courses(String uid) {
		Set<String> cs = new HashSet<>();
		for (JSONObject c : where("courses", "teacherid", uid)) cs.add(c.getString("courseid"));
		for (JSONObject e : where("enrolls", "userid", uid)) cs.add(e.getString("courseid"));
		return cs;
	}

	/** 这些课程中截止时间未到的作业，先截止的在前 */
	private static List<JSONObject> homework(Set<String> courses) {
		List<JSONObject> hs = new ArrayList<>();
		for (JSONObject h : where("homework"))
			if (courses.contains(h.getString("courseid")) && h.getString("sadeadline").compareTo(now("yyyy-MM-dd'T'HH:mm:ss")) > 0) hs.add(h);
		hs.sort(Comparator.comparing((JSONObject h) -> h.getString("sadeadline")));
		return hs;
	}

	private static JSONObject user(String uid) {
		return one("users", "userid", uid);
	}

	// ---- 通用表层：path = table?select=a,b&col=eq.v ----

	private static JSONArray select(String path) {
		String[] tq = path.split("\\?", 2), cols = form(tq.length > 1 ? tq[1] : null).getOrDefault("select", "").split(",");
		JSONArray r = new JSONArray();
		for (JSONObject row : find(path)) {
			if (cols[0].isEmpty()) {
				r.add(row);
				continue;
			}
			JSONObject o = new JSONObject(true);
			for (String c : cols) o.put(c, row.get(c));
			r.add(o);
		}
		return r;
	}

	/** 数值列保持数值（客户端把 nstate 作为字符串 "1" 发来） */
	private static List<JSONObject> patch(String path, JSONObject data) {
		List<JSONObject> rows = find(path);
		for (JSONObject row : rows)
			for (Map.Entry<String, Object> e : data.entrySet())
				row.put(e.getKey(), row.get(e.getKey()) instanceof Number && e.getValue() instanceof String ? Integer.valueOf((String) e.getValue()) : e.getValue());
		return rows;
	}

	private static List<JSONObject> find(String path) {
		String[] tq = path.split("\\?", 2);
		List<Object> kv = new ArrayList<>();
		for (Map.Entry<String, String> f : form(tq.length > 1 ? tq[1] : null).entrySet())
			if (!f.getKey().equals("select")) Collections.addAll(kv, f.getKey(), f.getValue().replaceFirst("^eq\\.", ""));
		return where(tq[0], kv.toArray());
	}

	private static JSONArray table(String name) {
		return db.getJSONArray(name);
	}

	/** 各列（字符串比较）都相等的行 */
	private static List<JSONObject> where(String table, Object... kv) {
		List<JSONObject> r = new ArrayList<>();
		for (Object o : table(table)) {
			JSONObject row = (JSONObject) o;
			boolean ok = true;
			for (int i = 0; i < kv.length; i += 2) ok &= String.valueOf(kv[i + 1]).equals(row.getString((String) kv[i]));
			if (ok) r.add(row);
		}
		return r;
	}

	private static JSONObject one(String table, Object... kv) {
		List<JSONObject> r = where(table, kv);
		return r.isEmpty() ? null : r.get(0);
	}

	private static JSONObject insert(String table, Object... kv) {
		JSONObject row = obj(kv);
		table(table).add(row);
		return row;
	}

	private static long nextId(String table, String col) {
		long max = 0;
		for (JSONObject row : where(table)) max = Math.max(max, row.getLongValue(col));
		return max + 1;
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject answer(String code, String msg, Object data) {
		JSONObject o = obj("code", code, "msg", msg, "time", now("yyyy-MM-dd HH:mm:ss"));
		if (data != null) o.put("data", data);
		return o;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				String[] p = kv.split("=", 2);
				m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
		return m;
	}

	private static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}
}
