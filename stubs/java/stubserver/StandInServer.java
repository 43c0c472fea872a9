// A stand-in for the app's backend server (Utility.getAPIHost()), written for this project.
// It answers the calls listed in shared/JOBS.md ("The server the code expects") on 127.0.0.1.
// All state is kept in memory and is made only by the calls; nothing is seeded.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
	private static final String OK = "000";			// errorCode of every answer that worked
	private static final String E_LOGIN = "E001";	// unknown userID or wrong password
	private static final String E_INPUT = "E002";	// unknown user, message or room, or a bad field
	private static final String E_TOKEN = "E006";	// unknown authToken: the app restarts itself
	private static final int AMOUNT = 20;			// page size when no amount is sent
	private static final String LAW = "<html><head><meta charset=\"utf-8\"><title>Terms of service</title></head><body>"
			+ "<h1>Terms of service</h1><p>Be polite. Do not post other people's personal data.</p>"
			+ "<p>Posts, profiles and pictures you send are shown to other users.</p></body></html>";

	private static class User {
		String userID, userName = "null", pic = "null", age = "null", sex = "null", lineID = "null";
		String lastLoginTime = "null", registerID = "null";
		Set<User> favorites = new LinkedHashSet<User>();
	}
	private static class Comment {
		int id; User author; String content, time;
	}
	private static class Msg {
		int id, roomID; User author; String text, time;
		List<Comment> comments = new ArrayList<Comment>();
	}
	/** One request: its fields, and the "pic" file part of a multipart body if there is one. */
	private static class Req {
		Map<String, String> f = new HashMap<String, String>();
		String fileName;
		byte[] file;
		String get(String key) { return f.get(key); }
	}
	/** One endpoint: me is the token's user (null without one), r the "result" object to fill. */
	private interface Call {
		void run(User me, Req q, JSONObject r) throws Exception;
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, Integer> rooms = new HashMap<String, Integer>();	// grid cell -> roomID
	private final List<Msg> msgs = new ArrayList<Msg>();						// messageID n is msgs.get(n - 1)
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();	// fileID -> picture bytes
	private int commentCount;

	private StandInServer(int port) throws IOException {
		calls.put("/account/GetUserInfo/", (me, q, r) -> r.put("userData", json(user(q.get("userID")))));
		calls.put("/account/UpdateUserInfo/", (me, q, r) -> {
			if (!me.userID.equals(q.get("userID")))
				throw new IllegalArgumentException("userID is not the caller's");
			me.userName = value(q, "userName", me.userName);
			me.sex = value(q, "sex", me.sex);
			me.lineID = value(q, "lineID", me.lineID);
			me.age = value(q, "age", me.age);
			if (q.file != null && q.file.length > 0) {
				me.pic = me.userID + "/" + q.fileName;
				files.put(me.pic, q.file);
			}
		});
		calls.put("/account/SearchUser/", (me, q, r) -> {
			List<User> all = new ArrayList<User>(users.values());
			all.sort((x, y) -> Long.compare(Long.parseLong(y.lastLoginTime), Long.parseLong(x.lastLoginTime)));
			String sex = q.get("sex"), cursor = q.get("lastLoginTime");
			JSONArray list = new JSONArray();
			for (User u : all) {
				if (list.length() == amount(q))
					break;
				if (sex != null && !sex.equals("3") && !sex.equals(u.sex))
					continue;
				if ("true".equals(q.get("pic")) && u.pic.equals("null"))
					continue;
				if (!ageIn(u.age, q.get("s_age"), q.get("e_age")) || !has(u.userName, q.get("userName")) || !has(u.lineID, q.get("lineID")))
					continue;
				if (cursor != null && !cursor.equals("null") && Long.parseLong(u.lastLoginTime) >= Long.parseLong(cursor))
					continue;
				list.put(json(u));
			}
			r.put("userDataList", list);
		});
		calls.put("/message/PostMsg/", (me, q, r) -> {
			Msg m = new Msg();
			m.roomID = Integer.parseInt(q.get("roomID"));
			if (m.roomID < 1 || m.roomID > rooms.size())
				throw new IllegalArgumentException("no such room");
			m.id = msgs.size() + 1;
			m.author = me;
			m.text = q.get("message");
			m.time = now();
			msgs.add(m);
		});
		calls.put("/message/GetMsgByLocation/", (me, q, r) -> {
			// A room is a cell of a 0.01-degree grid (about 1 km): positions in one cell share it.
			String cell = Math.round(Double.parseDouble(q.get("gps_lat")) * 100) + "," + Math.round(Double.parseDouble(q.get("gps_lon")) * 100);
			if (!rooms.containsKey(cell))
				rooms.put(cell, rooms.size() + 1);
			int room = rooms.get(cell);
			int skip = q.get("skip") == null ? Integer.MAX_VALUE : Integer.parseInt(q.get("skip"));
			r.put("roomID", String.valueOf(room));
			r.put("messageList", newest(q, m -> m.roomID == room && m.id < skip));
		});
		calls.put("/message/GetMsgByUser/", (me, q, r) -> {
			User u = user(q.get("userID"));
			r.put("messageList", newest(q, m -> m.author == u));
		});
		calls.put("/message/GetMsgByMsgID/", (me, q, r) -> {
			Msg m = msg(q.get("msgID"));
			r.put("messageData", new JSONObject().put("message", m.text).put("creTime", m.time)
					.put("userData", json(m.author)).put("commentList", comments(m)));
		});
		calls.put("/message/GetCommentByMsgID/", (me, q, r) -> r.put("commentList", comments(msg(q.get("msgID")))));
		calls.put("/message/CommentMessage/", (me, q, r) -> {
			Msg m = msg(q.get("msgID"));
			Comment c = new Comment();
			c.id = ++commentCount;
			c.author = me;
			c.content = q.get("content");
			c.time = now();
			m.comments.add(c);
		});
		calls.put("/Favorite/AddFavorite/", (me, q, r) -> me.favorites.add(user(q.get("targetUserID"))));
		calls.put("/Favorite/DelFavorite/", (me, q, r) -> me.favorites.remove(users.get(q.get("targetUserID"))));
		calls.put("/Favorite/CheckFavoriteByUserID/", (me, q, r) -> r.put("inFavorite", me.favorites.contains(users.get(q.get("targetUserID")))));
		calls.put("/Favorite/GetFavoriteList/", (me, q, r) -> {
			JSONArray list = new JSONArray();
			for (User u : me.favorites)
				list.put(new JSONObject().put("targetUserData", json(u)));
			r.put("favoriteList", list);
		});

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> handle(ex));
		server.setExecutor(pool);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
	}

	/** The registerID the user's last login sent; tests read it. */
	public synchronized String registerID(String userID) {
		return users.get(userID).registerID;
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at http://127.0.0.1:" + s.getPort());
	}

	/** Login: userID "new" makes an account; else the password is md5(serverTime/100 + userID), this slot or the one before. */
	private void login(Req q, long now, JSONObject r, JSONObject a) throws Exception {
		String id = q.get("userID"), pw = q.get("password");
		User u = users.get(id);
		if ("new".equals(id)) {
			u = new User();
			u.userID = String.valueOf(users.size() + 1);
			users.put(u.userID, u);
			r.put("description", "new account");
		} else if (u == null || !(md5(now / 100 + id).equals(pw) || md5((now / 100 - 1) + id).equals(pw))) {
			r.put("errorCode", E_LOGIN).put("description", "wrong userID or password");
			return;
		} else {
			r.put("description", "login");
		}
		u.registerID = String.valueOf(q.get("registerID"));
		u.lastLoginTime = String.valueOf(now);
		String token = UUID.randomUUID().toString();
		tokens.put(token, u);
		r.put("userID", u.userID);
		a.put("authToken", token);
	}

	/** The JSON answer for a POST, or null for an unknown path. */
	private synchronized JSONObject answer(String path, Req q) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject r = new JSONObject().put("errorCode", OK);
		JSONObject a = new JSONObject().put("result", r);
		if (path.equals("/system/getservertime/"))
			return a.put("time", now);
		if (path.equals("/account/login/")) {
			login(q, now, r, a);
			return a;
		}
		Call c = calls.get(path);
		if (c == null)
			return null;
		User me = tokens.get(q.get("authToken"));
		// the token names the caller: only the calls that act as the caller need it
		if (me == null && (path.startsWith("/Favorite/") || path.equals("/account/UpdateUserInfo/")
				|| path.equals("/message/PostMsg/") || path.equals("/message/CommentMessage/")))
			return a.put("result", new JSONObject().put("errorCode", E_TOKEN).put("description", "invalid token"));
		try {
			c.run(me, q, r);
		} catch (Exception e) {
			a.put("result", new JSONObject().put("errorCode", E_INPUT).put("description", e.toString()));
		}
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (method.equals("GET") && path.startsWith("/files/")) {
				byte[] pic;
				synchronized (this) {
					pic = files.get(path.substring("/files/".length()));
				}
				if (pic == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/octet-stream", pic);
			} else if (method.equals("GET") && path.equals("/law.html")) {
				send(ex, 200, "text/html; charset=utf-8", LAW.getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject a = method.equals("POST") ? answer(path, parse(ex, body)) : null;
				if (a == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", a.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Reads a form-encoded (UTF-8) or multipart/form-data body; the first value of a repeated field wins. */
	private static Req parse(HttpExchange ex, byte[] body) throws IOException {
		Req q = new Req();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (type.toLowerCase().startsWith("multipart/form-data") && b >= 0) {
			String all = new String(body, StandardCharsets.ISO_8859_1);	// one char per byte, so file bytes survive
			String[] parts = all.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")));
			for (int i = 1; i < parts.length; i++) {
				String p = parts[i];
				int h = p.indexOf("\r\n\r\n");
				if (p.startsWith("--") || h < 0)
					continue;	// the closing delimiter
				String head = p.substring(0, h), value = p.substring(h + 4, p.length() - 2);	// drop the CRLF before the next delimiter
				String name = attr(head, "name"), fileName = attr(head, "filename");
				if ("pic".equals(name) && fileName != null) {
					q.fileName = fileName;
					q.file = value.getBytes(StandardCharsets.ISO_8859_1);
				} else if (name != null) {
					q.f.putIfAbsent(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int e = pair.indexOf('=');
				if (e > 0)
					q.f.putIfAbsent(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private User user(String userID) {
		User u = users.get(userID);
		if (u == null)
			throw new IllegalArgumentException("no such user");
		return u;
	}

	private Msg msg(String msgID) {
		int id = Integer.parseInt(msgID);
		if (id < 1 || id > msgs.size())
			throw new IllegalArgumentException("no such message");
		return msgs.get(id - 1);
	}

	/** Messages that pass keep, newest first, at most amount of them. */
	private JSONArray newest(Req q, Predicate<Msg> keep) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = msgs.size() - 1; i >= 0 && list.length() < amount(q); i--) {
			Msg m = msgs.get(i);
			if (keep.test(m))
				list.put(new JSONObject().put("messageID", String.valueOf(m.id)).put("message", m.text).put("timestamp", m.time)
						.put("commentCount", String.valueOf(m.comments.size())).put("userData", json(m.author)));
		}
		return list;
	}

	/** The message's comments, oldest first. */
	private static JSONArray comments(Msg m) throws Exception {
		JSONArray list = new JSONArray();
		for (Comment c : m.comments)
			list.put(new JSONObject().put("commentID", String.valueOf(c.id)).put("content", c.content).put("timestamp", c.time)
					.put("userData", json(c.author)));
		return list;
	}

	private static JSONObject json(User u) throws Exception {
		return new JSONObject().put("userID", u.userID).put("userName", u.userName).put("pic", u.pic).put("age", u.age)
				.put("sex", u.sex).put("lineID", u.lineID).put("lastLoginTime", u.lastLoginTime);
	}

	/** A sent field's value ("" meaning unset, "null"); a field not sent keeps old. */
	private static String value(Req q, String key, String old) {
		String v = q.get(key);
		return v == null ? old : v.isEmpty() ? "null" : v;
	}

	/** Whether age (birth time in epoch seconds) is from s to e years old; an unknown age matches only the any-age range 0 to 120+. */
	private static boolean ageIn(String birth, String s, String e) {
		if (s == null || e == null)
			return true;
		int from = Integer.parseInt(s), to = Integer.parseInt(e);
		if (!birth.matches("-?\\d+"))
			return from == 0 && to >= 120;
		long years = (System.currentTimeMillis() / 1000 - Long.parseLong(birth)) / 31557600L;
		return years >= from && years <= to;
	}

	/** A substring filter: no filter matches all, an unset value matches none. */
	private static boolean has(String value, String filter) {
		return filter == null || (!value.equals("null") && value.contains(filter));
	}

	private static int amount(Req q) {
		return q.get("amount") == null ? AMOUNT : Integer.parseInt(q.get("amount"));
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private static String md5(String in) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(in.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
