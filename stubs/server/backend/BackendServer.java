// Stand-in for the app's server, written for this project: answers the app's API from in-memory state.
/*
 * Seeded accounts (seed.json; phone / plain password):
 *   13800000001 / 123456  王明远 (doctor id 1): patients, conversations and unread messages, free-inquiry cases to take,
 *                         services, consultation hours, a balance with withdrawals and bills, a case with a prescription
 *   13800000002 / 123456  李静   (doctor id 2): disabled, login answers 2003 with a disable_reason
 *   13800000003 / 654321  赵志刚 (doctor id 3): one patient with a conversation, free case 204 taken, no services, no bank card
 *
 * The app reaches the server through the JVM's http proxy settings, so requests come with absolute URIs on
 * api.example, doctor-api.example and file.example; only the path is used. Every /api/doctor/* call acts for the
 * doctor of the last successful login (HTTP 403 if nobody has logged in, so that the app logs in again). Unknown paths get HTTP 404. The calls of
 * each part of the app are in the *Calls files.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

	interface Call {
		Reply answer(Map<String, String> p, Store.Doctor me);
	}

	record Reply(int code, String msg, JsonObject data, JsonObject page) {
	}

	private final Gson gson = new Gson();
	private final Store store;
	private final HttpServer http;
	private final Map<String, Call> routes = new HashMap<>();
	/** The file parts of the request being answered. */
	private Map<String, byte[]> uploads = new HashMap<>();

	private BackendServer(Store store, int port) throws IOException {
		this.store = store;
		routes.put("/api/open/getToken", this::getToken);
		routes.put("/api/open/doctorLogin", this::doctorLogin);
		routes.put("/api/open/getSMSCode", this::getSMSCode);
		routes.put("/api/open/forgetPassword", this::forgetPassword);
		routes.put("/api/open/getFirst", this::getFirst);
		routes.put("/api/open/updateDrugFile", this::updateDrugFile);
		routes.put("/api/doctor/getDoctorInfo", this::getDoctorInfo);
		routes.put("/api/doctor/uploadPushId", this::uploadPushId);
		routes.put("/api/doctor/getMessageRecords", this::getMessageRecords);
		routes.put("/api/doctor/getMessageList", this::getMessageList);
		routes.put("/api/doctor/queryFreeInquiryCases", this::queryFreeInquiryCases);
		routes.put("/api/doctor/getCustomerList", this::getCustomerList);
		routes.put("/api/open/getDictionary", this::getDictionary);
		routes.put("/api/open/uploadFile", this::uploadFile);
		new ProfileCalls(store).register(routes);
		new ServiceCalls(store).register(routes);
		new WorkTimeCalls(store).register(routes);
		new FinanceCalls(store).register(routes);
		new InquiryCalls(store).register(routes);
		new ChatCalls(store).register(routes);
		new CaseCalls(store).register(routes);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on 127.0.0.1:port (0 = any free port), seeded from the classpath resource /backend/seed.json. */
	public static BackendServer start(int port) throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
		if (in == null) {
			throw new IOException("seed /backend/seed.json not on the classpath");
		}
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new BackendServer(Store.load(r), port);
		}
	}

	/** Starts on 127.0.0.1:port (0 = any free port), seeded from a seed file. */
	public static BackendServer start(int port, Path seed) throws IOException {
		try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
			return new BackendServer(Store.load(r), port);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Usage: BackendServer [port (default 8089)] [seed.json path]; runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		BackendServer server = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
		System.out.println("backend stand-in listening on 127.0.0.1:" + server.port() + " (use it as the http proxy)");
		Thread.currentThread().join();
	}

	// ---- accessors for tests ----

	/** The last SMS code sent to this phone that has not been used yet, or null. */
	public synchronized String lastSmsCode(String phone) {
		return store.smsCodes.get(phone);
	}

	/** The doctor the /api/doctor/* calls act for (0 = nobody logged in). */
	public synchronized int currentDoctorId() {
		return store.currentDoctorId;
	}

	/** The push id the doctor last uploaded. */
	public synchronized String pushId(int doctorId) {
		return store.doctor(doctorId).pushId;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(method) && path.startsWith("/files/")) {
				String name = path.substring("/files/".length());
				int suffix = name.indexOf("@!");
				byte[] bytes;
				synchronized (this) {
					bytes = store.fileBytes.get(suffix < 0 ? name : name.substring(0, suffix));
				}
				if (bytes == null) {
					send(ex, 404, "text/plain; charset=UTF-8", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, name.contains(".png") ? "image/png" : "application/octet-stream", bytes);
				}
				return;
			}
			Call call = "POST".equals(method) ? routes.get(path) : null;
			if (call == null) {
				send(ex, 404, "text/plain; charset=UTF-8", ("no such endpoint: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, byte[]> files = new HashMap<>();
			Map<String, String> params = form(ex, files);
			Reply reply;
			synchronized (this) {
				uploads = files;
				Store.Doctor me = store.doctor(store.currentDoctorId);
				if (path.startsWith("/api/doctor/") && me == null) {
					reply = null;
				} else {
					reply = call.answer(params, me);
				}
			}
			if (reply == null) {
				send(ex, 403, "text/plain; charset=UTF-8", "未登录".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject body = new JsonObject();
			body.addProperty("code", reply.code());
			body.addProperty("msg", reply.msg());
			body.add("data", reply.data());
			if (reply.page() != null) {
				body.add("page", reply.page());
			}
			send(ex, 200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Query and url-encoded body parameters (UTF-8); a bare name counts as an empty value. Multipart text parts are
	 * parameters too; parts with a filename go to files (part name → bytes).
	 */
	private static Map<String, String> form(HttpExchange ex, Map<String, byte[]> files) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] raw = ex.getRequestBody().readAllBytes();
		List<String> parts = new ArrayList<>();
		if (ex.getRequestURI().getRawQuery() != null) {
			parts.add(ex.getRequestURI().getRawQuery());
		}
		if (contentType == null || !contentType.startsWith("multipart/")) {
			parts.add(new String(raw, StandardCharsets.UTF_8));
		} else {
			multipart(raw, "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()), p, files);
		}
		for (String part : parts) {
			for (String pair : part.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** Splits a multipart/form-data body at its boundary lines (ISO-8859-1 keeps the bytes one to one). */
	private static void multipart(byte[] raw, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0 || !part.endsWith("\r\n")) {
				continue;
			}
			String head = part.substring(0, headEnd);
			byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (head.contains("filename=")) {
				files.put(name.group(1), value);
			} else {
				p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- replies ----

	static Reply ok(JsonObject data) {
		return new Reply(0, "成功", data, null);
	}

	static Reply fail(int code, String msg) {
		return new Reply(code, msg, new JsonObject(), null);
	}

	static String str(Map<String, String> p, String name) {
		return p.getOrDefault(name, "").trim();
	}

	static int num(Map<String, String> p, String name, int otherwise) {
		try {
			return Integer.parseInt(str(p, name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** One page (pageNO is 1-based) of an already ordered list, under data.key, with the page object. */
	static <T> Reply page(List<T> all, Map<String, String> p, String key, Function<T, JsonElement> toJson) {
		int no = Math.max(1, num(p, "pageNO", 1));
		int size = num(p, "pageSize", 10);
		if (size <= 0) {
			size = 10;
		}
		int total = all.size();
		JsonArray list = new JsonArray();
		for (int i = (int) Math.min((long) (no - 1) * size, total); i < total && list.size() < size; i++) {
			list.add(toJson.apply(all.get(i)));
		}
		JsonObject data = new JsonObject();
		data.add(key, list);
		JsonObject page = new JsonObject();
		page.addProperty("no", no);
		page.addProperty("size", size);
		page.addProperty("total", total);
		page.addProperty("totalPage", (total + size - 1) / size);
		page.addProperty("sort", "time");
		page.addProperty("order", "desc");
		return new Reply(0, "成功", data, page);
	}

	private JsonObject doctorJson(Store.Doctor d) {
		JsonObject o = gson.toJsonTree(d).getAsJsonObject();
		for (String secret : new String[] {"password", "disabled", "disableReason", "money", "blockMoney"}) {
			o.remove(secret);
		}
		int comments = 0;
		for (Store.Comment c : store.comments) {
			for (Store.Service s : store.services) {
				comments += s.id == c.serviceId && s.doctorId == d.id ? 1 : 0;
			}
		}
		o.addProperty("commentCount", comments);
		return o;
	}

	// ---- open endpoints ----

	private Reply getToken(Map<String, String> p, Store.Doctor me) {
		JsonObject data = new JsonObject();
		data.addProperty("token", store.newToken());
		return ok(data);
	}

	/** password = Base64(plainPassword + "\n" + token) from the app's MivevexEncrypt; "" is accepted as a token. */
	private Reply doctorLogin(Map<String, String> p, Store.Doctor me) {
		String phone = str(p, "phoneNumber");
		String encrypted = str(p, "password");
		if (phone.isEmpty()) {
			return fail(4000, "电话号码为空");
		}
		if (encrypted.isEmpty()) {
			return fail(4010, "密码为空");
		}
		String decoded;
		try {
			decoded = new String(Base64.getMimeDecoder().decode(encrypted), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return fail(4012, "用户名或密码错误");
		}
		int nl = decoded.lastIndexOf('\n');
		if (nl < 0) {
			return fail(4012, "用户名或密码错误");
		}
		String token = decoded.substring(nl + 1);
		if (!token.isEmpty() && !store.tokens.contains(token)) {
			return fail(4002, "token无效");
		}
		Store.Doctor d = store.doctorByPhone(phone);
		if (d == null) {
			return fail(4013, "用户不存在");
		}
		if (d.disabled) {
			JsonObject data = new JsonObject();
			data.addProperty("disable_reason", d.disableReason == null ? "" : d.disableReason);
			return new Reply(2003, "账户已被禁用", data, null);
		}
		if (!d.password.equals(decoded.substring(0, nl))) {
			return fail(4012, "用户名或密码错误");
		}
		store.currentDoctorId = d.id;
		JsonObject data = new JsonObject();
		data.add("doctor", doctorJson(d));
		JsonObject next = new JsonObject();
		next.addProperty("token", store.newToken());
		data.add("token", next);
		return ok(data);
	}

	private Reply getSMSCode(Map<String, String> p, Store.Doctor me) {
		String phone = str(p, "phoneNumber");
		if (phone.isEmpty()) {
			return fail(4000, "电话号码为空");
		}
		if (!phone.matches("\\d{11}")) {
			return fail(4001, "电话号码格式错误");
		}
		if (store.doctorByPhone(phone) == null) {
			return fail(4013, "用户不存在");
		}
		store.smsCodes.put(phone, String.format("%06d", store.random.nextInt(1_000_000)));
		return ok(new JsonObject());
	}

	/** The code must be the last one sent to the phone; it is used up by a successful reset. */
	private Reply forgetPassword(Map<String, String> p, Store.Doctor me) {
		String phone = str(p, "phoneNumber");
		String password = str(p, "password");
		if (phone.isEmpty()) {
			return fail(4000, "电话号码为空");
		}
		Store.Doctor d = store.doctorByPhone(phone);
		if (d == null) {
			return fail(4013, "用户不存在");
		}
		if (password.isEmpty()) {
			return fail(4010, "密码为空");
		}
		String code = store.smsCodes.get(phone);
		if (code == null || !code.equals(str(p, "code"))) {
			return fail(1003, "验证码错误");
		}
		d.password = password;
		store.smsCodes.remove(phone);
		return ok(new JsonObject());
	}

	/** The welcome picture and notices that are live now and meant for the app's version. */
	private Reply getFirst(Map<String, String> p, Store.Doctor me) {
		long now = System.currentTimeMillis();
		int version = num(p, "versionNO", 0);
		JsonObject first = new JsonObject();
		JsonElement welcome = store.first.get("welcome");
		if (welcome != null && welcome.isJsonObject() && live(welcome.getAsJsonObject(), now, version)) {
			first.add("welcome", welcome.deepCopy());
		}
		for (String key : new String[] {"informList", "bannerList"}) {
			JsonArray list = new JsonArray();
			if (store.first.has(key)) {
				for (JsonElement e : store.first.getAsJsonArray(key)) {
					if (live(e.getAsJsonObject(), now, version)) {
						list.add(e.deepCopy());
					}
				}
			}
			first.add(key, list);
		}
		JsonObject data = new JsonObject();
		data.add("first", first);
		return ok(data);
	}

	private static boolean live(JsonObject o, long now, int version) {
		if (o.has("beginTime") && o.get("beginTime").getAsLong() > now) {
			return false;
		}
		if (o.has("endTime") && o.get("endTime").getAsLong() <= now) {
			return false;
		}
		if (o.has("versionMinNo") && version < o.get("versionMinNo").getAsInt()) {
			return false;
		}
		int max = o.has("versionMaxNo") ? o.get("versionMaxNo").getAsInt() : 0;
		return max == 0 || version <= max;
	}

	/** The whole drug table when the app's order is older than the table's, else 1007 (nothing new). */
	private Reply updateDrugFile(Map<String, String> p, Store.Doctor me) {
		int maxOrder = 0;
		for (Store.Drug d : store.drugs) {
			maxOrder = Math.max(maxOrder, d.order);
		}
		JsonObject data = new JsonObject();
		JsonArray list = new JsonArray();
		data.add("drugList", list);
		data.addProperty("maxOrder", maxOrder);
		if (num(p, "order", 0) >= maxOrder) {
			return new Reply(1007, "药品无更新", data, null);
		}
		for (Store.Drug d : store.drugs) {
			JsonObject o = gson.toJsonTree(d).getAsJsonObject();
			o.remove("order");
			list.add(o);
		}
		return ok(data);
	}

	/** data.dictionaryList: the seeded entries of the pcode's type, [] for an unknown type. */
	private Reply getDictionary(Map<String, String> p, Store.Doctor me) {
		JsonArray list = new JsonArray();
		JsonElement entries = store.dictionaries.get(str(p, "pcode"));
		if (entries != null) {
			list = entries.getAsJsonArray().deepCopy();
		}
		JsonObject data = new JsonObject();
		data.add("dictionaryList", list);
		return ok(data);
	}

	/** Stores the file part and answers data.url, a file URL ending in "." + suffix that a GET then serves. */
	private Reply uploadFile(Map<String, String> p, Store.Doctor me) {
		byte[] bytes = uploads.get("file");
		if (bytes == null) {
			return fail(4900, "文件为空");
		}
		String name = "upload" + (store.fileBytes.size() + 1) + "." + (str(p, "suffix").isEmpty() ? "bin" : str(p, "suffix"));
		store.fileBytes.put(name, bytes);
		JsonObject data = new JsonObject();
		data.addProperty("url", Store.FILE_URL + name);
		return ok(data);
	}

	// ---- doctor endpoints (me = the last logged-in doctor) ----

	private Reply getDoctorInfo(Map<String, String> p, Store.Doctor me) {
		JsonObject data = new JsonObject();
		data.add("doctor", doctorJson(me));
		return ok(data);
	}

	private Reply uploadPushId(Map<String, String> p, Store.Doctor me) {
		me.pushId = str(p, "pushId");
		return ok(new JsonObject());
	}

	/** One conversation per customer the doctor has messages with, newest first. */
	private Reply getMessageRecords(Map<String, String> p, Store.Doctor me) {
		Map<Integer, List<Store.Msg>> byCustomer = new LinkedHashMap<>();
		for (Store.Msg m : store.messages) {
			if (m.doctorId == me.id) {
				byCustomer.computeIfAbsent(m.customerId, k -> new ArrayList<>()).add(m);
			}
		}
		List<JsonObject> records = new ArrayList<>();
		for (Map.Entry<Integer, List<Store.Msg>> en : byCustomer.entrySet()) {
			Store.Customer c = store.customer(en.getKey());
			Store.Link link = store.link(me.id, en.getKey());
			Store.Msg last = null;
			int lastReply = 0;
			for (Store.Msg m : en.getValue()) {
				if (last == null || m.time > last.time || (m.time == last.time && m.id > last.id)) {
					last = m;
				}
				if (m.sendDirection == 1) {
					lastReply = Math.max(lastReply, m.id);
				}
			}
			int unread = 0;
			for (Store.Msg m : en.getValue()) {
				if (m.sendDirection == 2 && m.id > lastReply) {
					unread++;
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("doctorId", me.id);
			r.addProperty("customerId", c.id);
			r.addProperty("name", c.name);
			r.addProperty("nickName", c.nickname);
			r.addProperty("remarkName", Store.remarkName(link));
			r.addProperty("avatar", c.avatar);
			r.addProperty("time", last.time);
			r.addProperty("lastMessage", last.recordContent == null ? "" : last.recordContent);
			r.addProperty("type", last.type);
			if (link != null) {
				r.addProperty("serviceOutData", link.endTime);
			}
			r.addProperty("unReadMessageCount", unread);
			records.add(r);
		}
		records.sort(Comparator.comparingLong((JsonObject r) -> r.get("time").getAsLong()).reversed());
		return page(records, p, "messages", r -> r);
	}

	/**
	 * Two forms: customerId = all messages with that customer (newest first); otherwise id + isNew = the doctor's
	 * messages after id (isNew=1, oldest first from the cursor) or before id (isNew=0, newest first).
	 */
	private Reply getMessageList(Map<String, String> p, Store.Doctor me) {
		List<Store.Msg> list = new ArrayList<>();
		if (!str(p, "customerId").isEmpty()) {
			int customerId = num(p, "customerId", 0);
			for (Store.Msg m : store.messages) {
				if (m.doctorId == me.id && m.customerId == customerId) {
					list.add(m);
				}
			}
			list.sort(Comparator.comparingInt((Store.Msg m) -> m.id).reversed());
		} else {
			int id = num(p, "id", 0);
			boolean newer = num(p, "isNew", 1) == 1;
			for (Store.Msg m : store.messages) {
				if (m.doctorId == me.id && (newer ? m.id > id : m.id < id)) {
					list.add(m);
				}
			}
			Comparator<Store.Msg> byId = Comparator.comparingInt(m -> m.id);
			list.sort(newer ? byId : byId.reversed());
		}
		return page(list, p, "messages", gson::toJsonTree);
	}

	/** Cases that no doctor has taken yet, newest first. */
	private Reply queryFreeInquiryCases(Map<String, String> p, Store.Doctor me) {
		List<Store.FreeCase> open = new ArrayList<>();
		for (Store.FreeCase fc : store.freeCases) {
			if (fc.admittedBy == 0) {
				open.add(fc);
			}
		}
		open.sort(Comparator.comparingLong((Store.FreeCase fc) -> fc.casePublicTime).reversed());
		return page(open, p, "cases", fc -> {
			Store.Customer c = store.customer(fc.customerId);
			JsonObject o = new JsonObject();
			o.addProperty("caseMirrorId", fc.caseMirrorId);
			o.addProperty("freeInquiryId", fc.freeInquiryId);
			o.addProperty("customerId", c.id);
			o.addProperty("avatar", c.avatar);
			o.addProperty("name", c.name);
			o.addProperty("sex", c.sex);
			o.addProperty("birthday", c.birthday);
			o.addProperty("height", c.height);
			o.addProperty("weight", c.weight);
			o.addProperty("work", c.work);
			o.addProperty("description", fc.description);
			o.addProperty("casePublicTime", fc.casePublicTime);
			o.addProperty("createTime", fc.casePublicTime);
			o.addProperty("state", 0);
			return o;
		});
	}

	/** The doctor's patients, newest first; keyword ("" = all) matches the name or the remark name. */
	private Reply getCustomerList(Map<String, String> p, Store.Doctor me) {
		String keyword = str(p, "keyword");
		List<Store.Link> mine = new ArrayList<>();
		for (Store.Link l : store.links) {
			if (l.doctorId != me.id) {
				continue;
			}
			Store.Customer c = store.customer(l.customerId);
			if (keyword.isEmpty() || c.name.contains(keyword) || (l.remarkName != null && l.remarkName.contains(keyword))) {
				mine.add(l);
			}
		}
		mine.sort(Comparator.comparingLong((Store.Link l) -> l.startTime).reversed());
		return page(mine, p, "customers", l -> {
			Store.Customer c = store.customer(l.customerId);
			JsonObject o = new JsonObject();
			o.addProperty("customerId", c.id);
			o.addProperty("name", c.name);
			o.addProperty("remarkName", Store.remarkName(l));
			o.addProperty("avatar", c.avatar);
			o.addProperty("description", c.description);
			o.addProperty("endTime", l.endTime);
			return o;
		});
	}
}
