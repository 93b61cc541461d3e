/*
 * Stand-in for the app's backend: the member API (FWAPIHandler.ashx?FWAPIHandler=n) and the JSON API
 * (WCFService.svc/<path>) of every host the app names. It keeps tokens, members and their health, plan, shop and
 * booking state in memory and answers each request from that state. Reference data is /stubserver/data.json;
 * images and charts are blank PNGs. Run: java stubserver.StandInServer PORT
 */
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static byte[] blankPng;

	/** A member account, or the owner of a guest session, with all the state the server keeps for it. */
	public static class Member {
		public String memberId, loginId = "", name = "", nameNick = "", gender = "", phone = "", email = "";
		public String dobYear = "", dobMonth = "", dobDay = "", flat = "", floor = "", block = "", bldg = "", street = "", areaId = "";
		public String hashedPassword = "", facebookId = "", activationCode = "";
		public boolean active, guest;
		public JsonObject profile; // latest body profile
		public List<String> answerIds = new ArrayList<>();
		public final List<Reading> readings = new ArrayList<>(); // oldest first
		public final TreeMap<String, Integer> steps = new TreeMap<>(); // yyyy-MM-dd -> steps
		public final Map<String, String> notifications = new HashMap<>();
		final Map<Integer, Selected> selected = new TreeMap<>(); // category -> chosen plan
		final Map<String, Set<String>> ticks = new HashMap<>(); // day -> "period:supplementId"
		final TreeSet<String> planDays = new TreeSet<>(); // days whose whole plan was taken
		final List<JsonObject> inbox = new ArrayList<>();
		final List<JsonObject> addresses = new ArrayList<>();
	}

	/** One body measurement: indicator id -> value. */
	public record Reading(String createAt, Map<String, String> values) {}

	private record Selected(int template, JsonArray supplementList) {}

	private record Booking(Member member, String refId, String centerId, String slot, String createdAt) {}

	private static class Invoice {
		String id, no, orderDate, shippedDate = "", paidAt, paymentId = "";
		Member member;
		int status = 1, amount;
		JsonArray details = new JsonArray();
	}

	/** An application-level failure: answered with HTTP 200 and the failure envelope. */
	private static class Fail extends RuntimeException {
		final int code;
		final JsonElement data;

		Fail(int code, String message) {
			this(code, message, JsonNull.INSTANCE);
		}

		Fail(int code, String message, JsonElement data) {
			super(message);
			this.code = code;
			this.data = data;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JsonObject ref;
	private final Map<String, Member> tokens = new HashMap<>(); // token -> member (null until bound)
	private final List<Member> members = new ArrayList<>();
	private final Map<String, String> supplementModified = new HashMap<>();
	private final Map<String, List<JsonObject>> reviews = new HashMap<>();
	private final List<Invoice> invoices = new ArrayList<>();
	private final List<Booking> bookings = new ArrayList<>();
	private final List<String[]> outbox = new ArrayList<>(); // {phone, text}
	private final Map<String, String> facebookOfToken = new HashMap<>(); // token -> Facebook id that 53 did not know
	private int seq = 1000;
	private String base = "";

	public StandInServer(int port) {
		try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream("/stubserver/data.json"), UTF_8)) {
			ref = JsonParser.parseReader(in).getAsJsonObject();
			http = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (JsonElement s : ref.getAsJsonArray("supplements"))
			supplementModified.put(str(s.getAsJsonObject(), "id"), now());
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Stand-in server listening on port " + server.getPort());
	}

	// ---- test hooks ----

	public synchronized Member getMember(String loginId) {
		return members.stream().filter(m -> m.loginId.equalsIgnoreCase(loginId)).findFirst().orElse(null);
	}

	public synchronized Member getMemberOfToken(String token) {
		return tokens.get(token);
	}

	/** The SMS activation code kept for a pending member. */
	public synchronized String getActivationCode(String loginId) {
		Member m = getMember(loginId);
		return m == null ? null : m.activationCode;
	}

	/** Texts "sent" by SMS to a phone number, oldest first. */
	public synchronized List<String> getSms(String phone) {
		List<String> texts = new ArrayList<>();
		for (String[] sms : outbox)
			if (sms[0].equals(phone)) texts.add(sms[1]);
		return texts;
	}

	/** The card payment is external: only a test marks an invoice (id or number) paid. */
	public synchronized void setPaid(String invoice) {
		Invoice inv = invoiceOf(invoice);
		if (inv == null) throw new IllegalArgumentException("no invoice " + invoice);
		inv.status = 3;
		inv.paidAt = now();
		notify(inv.member, "paid", inv.no);
	}

	/** The app version that /Get/InitData names, as the shop would publish it. */
	public synchronized void setAppVersion(String version, boolean force) {
		JsonObject v = ref.getAsJsonObject("version");
		v.addProperty("versionControlAOS", version);
		v.addProperty("isForceUpdateAOS", String.valueOf(force));
	}

	/** Replaces an entry of the reference data (tips, dietTips, promotion, ...) as the shop would publish it. */
	public synchronized void setReference(String key, String json) {
		ref.add(key, JsonParser.parseString(json));
	}

	/** A tip the shop publishes for /Get/Tips: tipsType "1" (home) or "2" (plan pages), weekday 1 (Sunday) to 7, category, level. */
	public synchronized void addTip(String tipsType, int dateType, int indicatorType, int level, String description) {
		for (JsonObject group : objs(ref.getAsJsonArray("tips")))
			if (str(group, "tipsType").equals(tipsType))
				group.getAsJsonArray("list").add(of("description", description, "dateType", "" + dateType, "indicatorLevel", "" + level, "indicatorType", "" + indicatorType));
	}

	public synchronized int getInvoiceStatus(String invoice) {
		Invoice inv = invoiceOf(invoice);
		return inv == null ? 0 : inv.status;
	}

	// ---- transport ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] in = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/img/") || path.startsWith("/chart/")) {
				send(ex, 200, "image/png", png());
				return;
			}
			JsonObject out = null;
			synchronized (this) {
				String host = ex.getRequestHeaders().getFirst("Host");
				base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
				Map<String, String> query = query(ex.getRequestURI().getRawQuery());
				int i = path.indexOf("WCFService.svc");
				if (i >= 0) out = wcf(decode(path.substring(i + "WCFService.svc".length())).trim(), body(in));
				else if (query.containsKey("FWAPIHandler")) out = fw(query);
			}
			if (out == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static synchronized byte[] png() {
		if (blankPng == null) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++) image.setRGB(x, y, 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			blankPng = out.toByteArray();
		}
		return blankPng;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw != null)
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				if (!part.isEmpty()) p.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static JsonObject body(byte[] in) {
		try {
			JsonElement e = JsonParser.parseString(new String(in, UTF_8));
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	// ---- JSON helpers ----

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull()) return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static JsonObject obj(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : a)
			if (e.isJsonObject()) list.add(e.getAsJsonObject());
		return list;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int integer(String s, int otherwise) {
		try {
			return (int) Math.round(Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JsonObject of(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			o.add((String) keyValues[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
					: v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private String img(String name) {
		return base + "/img/" + name + ".png";
	}

	/** Deep copy for the app: drops server-only "_" keys, turns mediaLib names and "img:" values into image URLs. */
	private JsonElement expand(JsonElement e) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(expand(x)));
			return a;
		}
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
				if (kv.getKey().startsWith("_")) continue;
				if (kv.getKey().equals("mediaLib") && kv.getValue().isJsonPrimitive()) {
					JsonArray media = new JsonArray();
					media.add(of("type", "Image", "url", img(kv.getValue().getAsString())));
					o.add("mediaLib", media);
				} else o.add(kv.getKey(), expand(kv.getValue()));
			}
			return o;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("img:"))
			return new JsonPrimitive(img(e.getAsString().substring(4)));
		return e.deepCopy();
	}

	// ---- style B: WCFService.svc ----

	private JsonObject wcf(String path, JsonObject body) {
		JsonObject q = obj(body, "request"), d = obj(q, "data");
		try {
			JsonElement data = switch (path) {
				case "/FWAccessToken" -> accessToken(d);
				case "/Get/InitData" -> initData();
				case "/Update/BodyProfileAndHealthQA" -> bodyProfile(owner(q), d);
				case "/Get/Inbody/Indexes" -> inbodyIndexes(owner(q), str(q, "lastModifiedAt"));
				case "/Get/IndicatorCatLevel" -> of("indicatorCatList", categoryLevels(d));
				case "/Get/Tips" -> reference(owner(q), "tips");
				case "/Get/DietTips" -> reference(owner(q), "dietTips");
				case "/Get/Home/SupplementPlan" -> supplementPlan(owner(q));
				case "/Update/Home/SupplementPlan" -> tick(owner(q), d);
				case "/Get/PromotionPopup" -> wrapArray(reference(owner(q), "promotion"));
				case "/Get/MealPlan" -> mealPlan(owner(q), d);
				case "/Get/Solutions" -> solutions(owner(q), d);
				case "/Update/Solutions" -> updateSolution(owner(q), d);
				case "/Get/Supplements" -> supplements(str(q, "lastModifiedAt"));
				case "/Get/Supplement/Review" -> reviewsOf(str(d, "supplementId"));
				case "/Update/SupplementReview" -> review(user(q), d);
				case "/Submit/Steps" -> submitSteps(owner(q), d);
				case "/Get/Steps/Chart" -> stepsChart(owner(q), d);
				case "/Get/Inbox" -> inbox(owner(q), str(q, "lastModifiedAt"));
				case "/Delete/Inbox" -> deleteInbox(owner(q), str(d, "inboxId"));
				case "/Update/Member" -> notifications(user(q), d);
				case "/Get/InvoiceAddress" -> of("storeAddress", reference(user(q), "storeAddress"));
				case "/Manage/InvoiceAddress" -> address(user(q), d);
				case "/Submit/Invoice" -> submitInvoice(user(q), d);
				case "/Init/Payment/Invoice" -> initPayment(user(q), d);
				case "/Submit/Payment/Invoice" -> submitPayment(user(q), d);
				case "/Get/InvoiceHistory" -> invoiceHistory(user(q));
				case "/Get/MemberPrize" -> medals(owner(q));
				case "/Submit/PrizeBooking" -> prizeBooking(user(q), d);
				case "/Get/Booking/Centers", "/Get/Clinic/Centers" -> wrap("centers", ref.get("centers"));
				case "/Get/Booking/AvailableTimeslot", "/Get/Clinic/AvailableTimeslot" -> timeslots(d);
				case "/Get/Treatments" -> wrap("treatments", ref.get("treatments"));
				case "/Submit/TreatmentBooking" -> treatmentBooking(user(q), d);
				default -> null;
			};
			return data == null ? null : envelope(1, "success", data);
		} catch (Fail f) {
			return envelope(f.code, f.getMessage(), f.data);
		}
	}

	private static JsonObject envelope(int code, String message, JsonElement data) {
		return of("response", of("code", code, "status", code == 1 ? "success" : "fail", "message", message,
				"serverTime", now(), "data", data));
	}

	private JsonArray wrap(String key, JsonElement list) {
		return wrapArray(of(key, expand(list)));
	}

	private static JsonArray wrapArray(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	/** Reference data for a member's or guest's request (the caller has resolved its token). */
	private JsonElement reference(Member m, String key) {
		return expand(ref.get(key));
	}

	/** The member or guest behind request.FWtoken; an unknown token is a token failure (-1). */
	private Member owner(JsonObject q) {
		String token = str(q, "FWtoken");
		if (!tokens.containsKey(token)) throw new Fail(-1, "登入已失效，請重新登入");
		Member m = tokens.get(token);
		if (m == null) tokens.put(token, m = guest());
		return m;
	}

	private Member user(JsonObject q) {
		Member m = owner(q);
		if (m.guest) throw new Fail(0, "請先登入會員");
		return m;
	}

	private Member guest() {
		Member m = new Member();
		m.memberId = "G" + (++seq);
		m.guest = true;
		return m;
	}

	private JsonElement accessToken(JsonObject d) {
		String token = str(d, "FWtoken"), guestToken = str(d, "GuestToken");
		if (!tokens.containsKey(token)) throw new Fail(-1, "登入已失效，請重新登入");
		if (str(d, "IsGuest").equals("true") && tokens.get(token) == null) tokens.put(token, guest());
		if (!guestToken.isEmpty() && !guestToken.equals(token) && tokens.get(guestToken) != null) {
			Member a = tokens.get(token), b = tokens.get(guestToken);
			if (a != null && a.guest && !b.guest) merge(a, b, token);
			else if (a != null && !a.guest && b.guest) merge(b, a, guestToken);
			else if (a == null && !b.guest) tokens.put(token, b); // a guest's Facebook login: 53 went on the old token, the app goes on with FWtoken
		}
		Member m = tokens.get(token);
		return of("isFirstLogin", m == null || m.profile == null);
	}

	/** Moves a guest's body data and steps into the member; the guest's token then belongs to the member. */
	private void merge(Member guest, Member member, String guestToken) {
		if (member.profile == null) {
			member.profile = guest.profile;
			member.answerIds = guest.answerIds;
		}
		member.readings.addAll(guest.readings);
		member.readings.sort((x, y) -> x.createAt().compareTo(y.createAt()));
		guest.readings.clear();
		guest.steps.forEach((day, n) -> member.steps.merge(day, n, Math::max));
		tokens.put(guestToken, member);
	}

	private JsonElement initData() {
		JsonObject data = (JsonObject) expand(ref.get("version"));
		data.add("healthQA", expand(ref.get("healthQA")));
		data.add("indicatorCatList", expand(ref.get("indicatorCatList")));
		return data;
	}

	// ---- health ----

	private List<JsonObject> categories() {
		return objs(ref.getAsJsonArray("indicatorCatList"));
	}

	private static List<JsonObject> indicators(JsonObject category) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject sub : objs(arr(category, "indicatorSubCatList"))) list.addAll(objs(arr(sub, "indicatorList")));
		return list;
	}

	private static int level(JsonObject indicator, String value) {
		double v = num(value);
		int level = 0;
		for (JsonElement r : arr(indicator, "_ranges"))
			if (v >= r.getAsJsonArray().get(0).getAsDouble()) level = r.getAsJsonArray().get(1).getAsInt();
		return level;
	}

	private JsonArray rangeSet(JsonObject indicator) {
		JsonArray set = new JsonArray(), colors = ref.getAsJsonArray("levelColors");
		for (JsonElement r : arr(indicator, "_ranges"))
			set.add(of("min", r.getAsJsonArray().get(0).getAsString(), "color", colors.get(r.getAsJsonArray().get(1).getAsInt())));
		return set;
	}

	private JsonElement bodyProfile(Member m, JsonObject d) {
		double height = 0, weight = 0, waist = 0, hip = 0;
		for (JsonObject u : objs(arr(d, "unitType"))) {
			double v = num(str(u, "value"));
			boolean inch = str(u, "unitType").equals("1");
			switch (str(u, "type")) {
				case "Height" -> height = inch ? v * 2.54 : v;
				case "Weight" -> weight = str(u, "unitType").equals("3") ? v * 0.4536 : v;
				case "Waist" -> waist = inch ? v * 2.54 : v;
				case "Hip" -> hip = inch ? v * 2.54 : v;
				default -> { }
			}
		}
		if (height <= 0 || weight <= 0 || waist <= 0 || hip <= 0) throw new Fail(0, "請輸入完整的身體資料");
		boolean male = !str(d, "gender").equals("2");
		int age = integer(str(d, "age"), 18);
		m.profile = of("height", height, "weight", weight, "waist", waist, "hip", hip, "gender", male ? "1" : "2", "age", age);
		m.answerIds = new ArrayList<>();
		for (JsonElement a : arr(d, "answerIdList")) m.answerIds.add(a.getAsString());
		double bmi = weight / Math.pow(height / 100, 2), pbf = 1.2 * bmi + 0.23 * age - (male ? 10.8 : 0) - 5.4;
		double water = male ? 2.447 - 0.09516 * age + 0.1074 * height + 0.3362 * weight : -2.097 + 0.1069 * height + 0.2466 * weight;
		Map<String, Double> calc = Map.of("weight", weight, "bmi", bmi, "pbf", pbf, "whr", waist / hip,
				"smm", weight * (1 - pbf / 100) * 0.55, "bmr", 10 * weight + 6.25 * height - 5 * age + (male ? 5 : -161),
				"icw", water * 0.62, "ecw", water * 0.38);
		Map<String, String> values = new HashMap<>();
		for (JsonObject c : categories())
			for (JsonObject ind : indicators(c)) {
				String k = str(ind, "_calc");
				int decimals = k.equals("whr") ? 2 : k.equals("bmr") ? 0 : 1;
				values.put(str(ind, "id"), String.format(Locale.ROOT, "%." + decimals + "f", calc.getOrDefault(k, 0.0)));
			}
		m.readings.add(new Reading(now(), values));
		return new JsonObject();
	}

	private JsonElement inbodyIndexes(Member m, String since) {
		Reading latest = m.readings.isEmpty() ? null : m.readings.get(m.readings.size() - 1);
		boolean changed = latest != null && latest.createAt().compareTo(since) >= 0;
		JsonObject data = new JsonObject();
		for (String chart : new String[] {"last4Point", "halfYear", "oneYear", "threeYear"})
			data.addProperty(chart + "ChartUrl", base + "/chart/inbody/" + chart);
		data.addProperty("latest_createAt", latest == null ? "" : latest.createAt());
		JsonArray cats = new JsonArray();
		for (JsonObject c : categories()) {
			JsonArray subs = new JsonArray();
			for (JsonObject sub : objs(arr(c, "indicatorSubCatList"))) {
				JsonArray list = new JsonArray();
				if (changed)
					for (JsonObject ind : objs(arr(sub, "indicatorList"))) {
						String id = str(ind, "id");
						JsonArray dataList = new JsonArray();
						for (int r = m.readings.size() - 1; r >= 0; r--) {
							String v = m.readings.get(r).values().get(id);
							dataList.add(of("value", v, "createAt", m.readings.get(r).createAt(), "level", "" + level(ind, v), "rangeSet", rangeSet(ind)));
						}
						list.add(of("id", id, "latest_level", "" + level(ind, latest.values().get(id)), "dataList", dataList));
					}
				subs.add(of("indicatorList", list));
			}
			cats.add(of("id", c.get("id"), "description", c.get("description"), "indicatorSubCatList", subs));
		}
		data.add("indicatorCatList", cats);
		return data;
	}

	/** Category score from indicator levels: level = worst level, value = percent of indicators in the green. */
	private JsonArray categoryLevels(JsonObject d) {
		Map<String, String> posted = new HashMap<>();
		for (JsonObject i : objs(arr(d, "indicatorList"))) posted.put(str(i, "id"), str(i, "level"));
		JsonArray cats = new JsonArray();
		for (JsonObject c : categories()) {
			int level = 0, green = 0, n = 0;
			JsonArray list = new JsonArray();
			for (JsonObject ind : indicators(c)) {
				String l = posted.get(str(ind, "id"));
				if (l == null) continue;
				int lv = integer(l, 0);
				level = Math.max(level, lv);
				n++;
				if (lv == 1) green++;
				list.add(of("level", "" + lv, "shortForm", str(ind, "titleEN"), "description", str(ind, "description")));
			}
			cats.add(of("id", c.get("id"), "value", "" + (n == 0 ? 0 : 100 * green / n), "level", "" + level,
					"description", arr(c, "_levelText").get(level), "indicatorList", list));
		}
		return cats;
	}

	/** Worst level of a category in the member's latest reading (0 = no data). */
	private int levelOf(Member m, int category) {
		if (m.readings.isEmpty()) return 0;
		Reading latest = m.readings.get(m.readings.size() - 1);
		int level = 0;
		for (JsonObject c : categories())
			if (c.get("id").getAsInt() == category)
				for (JsonObject ind : indicators(c)) level = Math.max(level, level(ind, latest.values().get(str(ind, "id"))));
		return level;
	}

	// ---- home, plans, products ----

	private JsonArray templates() {
		return ref.getAsJsonArray("solutions");
	}

	/** Index of the plan template for a category at a level. */
	private int template(int category, int level) {
		int found = -1;
		for (int i = 0; i < templates().size(); i++) {
			JsonObject t = templates().get(i).getAsJsonObject();
			if (integer(str(t, "indicatorCatId"), 0) == category && (found < 0 || t.get("_minLevel").getAsInt() <= level)) found = i;
		}
		if (found < 0) throw new Fail(0, "沒有此類別的方案");
		return found;
	}

	private JsonObject solution(int template, boolean sameAsLatest, JsonArray supplementList) {
		JsonObject s = (JsonObject) expand(templates().get(template));
		s.addProperty("sameAsLatestSolution", "" + sameAsLatest);
		if (supplementList != null && supplementList.size() > 0) s.add("supplementList", supplementList.deepCopy());
		return s;
	}

	private JsonElement solutions(Member m, JsonObject d) {
		JsonArray latest = new JsonArray(), selected = new JsonArray();
		for (int cat = 1; cat <= 3; cat++) {
			int t = template(cat, levelOf(m, cat));
			if (!str(d, "getLatest").equals("false")) latest.add(solution(t, true, null));
			Selected s = m.selected.get(cat);
			if (s != null && !str(d, "getSelected").equals("false")) selected.add(solution(s.template(), s.template() == t, s.supplementList()));
		}
		return of("latestList", latest, "selectedList", selected);
	}

	private JsonElement updateSolution(Member m, JsonObject d) {
		int cat = integer(str(d, "indicatorCatId"), 0);
		if (cat < 1 || cat > 3) throw new Fail(0, "方案類別不正確");
		Set<String> kol = new HashSet<>();
		for (JsonElement k : arr(d, "KOLRecommends")) kol.add(k.getAsString());
		int chosen = template(cat, levelOf(m, cat));
		for (int i = 0; i < templates().size(); i++) {
			JsonObject t = templates().get(i).getAsJsonObject();
			if (integer(str(t, "indicatorCatId"), 0) == cat && kol.contains(str(arr(t, "KOLRecommends").get(0).getAsJsonObject(), "id"))) chosen = i;
		}
		m.selected.put(cat, new Selected(chosen, arr(d, "supplementComboList").deepCopy()));
		return new JsonObject();
	}

	private JsonObject supplement(String id) {
		for (JsonObject s : objs(ref.getAsJsonArray("supplements")))
			if (str(s, "id").equals(id)) return s;
		return null;
	}

	/** The member's daily doses: "period:supplementId" for each selected plan's supplements. */
	private Set<String> doses(Member m) {
		Set<String> doses = new LinkedHashSet<>();
		for (Selected s : m.selected.values()) {
			JsonArray list = s.supplementList().size() > 0 ? s.supplementList() : arr(templates().get(s.template()).getAsJsonObject(), "supplementList");
			for (JsonObject item : objs(list)) {
				JsonObject sup = supplement(str(item, "supplementId"));
				if (sup != null)
					for (JsonElement p : arr(obj(sup, "_dosage"), "periods")) doses.add(p.getAsString() + ":" + str(sup, "id"));
			}
		}
		return doses;
	}

	private JsonElement supplementPlan(Member m) {
		Set<String> taken = m.ticks.getOrDefault(today(), Set.of());
		JsonArray periods = new JsonArray();
		for (int p = 1; p <= 3; p++) {
			JsonArray list = new JsonArray();
			for (String dose : doses(m)) {
				if (!dose.startsWith(p + ":")) continue;
				JsonObject sup = supplement(dose.substring(2)), dosage = obj(sup, "_dosage");
				list.add(of("supplementId", str(sup, "id"), "name", str(sup, "name"), "unitId", str(dosage, "unitId"),
						"unitName", str(dosage, "unitName"), "noOfDosage", str(dosage, "noOfDosage"), "isFinished", "" + taken.contains(dose)));
			}
			periods.add(of("supplementList", list));
		}
		return of("dosagePeriodList", periods);
	}

	private JsonElement tick(Member m, JsonObject d) {
		String dose = str(d, "dosagePeriodType") + ":" + str(d, "supplementId");
		Set<String> doses = doses(m);
		if (!doses.contains(dose)) throw new Fail(0, "此補充品不在今日的計劃內");
		Set<String> taken = m.ticks.computeIfAbsent(today(), k -> new HashSet<>());
		taken.add(dose);
		if (taken.containsAll(doses)) m.planDays.add(today());
		return new JsonObject();
	}

	private JsonElement mealPlan(Member m, JsonObject d) {
		int level = 0;
		for (JsonObject c : objs(arr(d, "indicatorCatList")))
			if (str(c, "id").equals("1")) level = integer(str(c, "level"), 0);
		return of("mealPlans", expand(arr(templates().get(template(1, level)).getAsJsonObject(), "mealPlans")));
	}

	private JsonElement supplements(String since) {
		JsonArray list = new JsonArray();
		for (JsonObject s : objs(ref.getAsJsonArray("supplements"))) {
			String id = str(s, "id"), modified = supplementModified.get(id);
			if (modified.compareTo(since) < 0) continue;
			JsonObject item = (JsonObject) expand(s);
			int stars = 0, n = 0;
			for (JsonObject r : reviews.getOrDefault(id, List.of())) {
				stars += r.get("_stars").getAsInt();
				n++;
			}
			if (n > 0) item.addProperty("noOfStar", "" + Math.round((float) stars / n));
			item.addProperty("modifiedAt", modified);
			JsonArray therapists = new JsonArray();
			for (JsonObject t : objs(ref.getAsJsonArray("therapists")))
				if (arr(t, "supplementIdList").contains(new JsonPrimitive(id))) therapists.add(expand(t));
			item.add("therapistsRecommendList", therapists);
			list.add(item);
		}
		return list;
	}

	private JsonElement reviewsOf(String supplementId) {
		List<JsonObject> list = reviews.getOrDefault(supplementId, List.of());
		JsonArray replies = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) replies.add(expand(list.get(i)));
		return replies.isEmpty() ? new JsonArray() : wrapArray(of("reviewReplies", replies));
	}

	private JsonElement review(Member m, JsonObject d) {
		String comment = str(d, "comment").trim(), parentId = str(d, "parentId");
		if (comment.isEmpty()) throw new Fail(0, "請輸入內容");
		String title = ref.getAsJsonObject("messages").get("memberTitle").getAsString();
		if (!parentId.isEmpty()) {
			for (List<JsonObject> list : reviews.values())
				for (JsonObject r : list)
					if (str(r, "id").equals(parentId)) {
						r.getAsJsonArray("replyReplies").add(of("memberName", m.nameNick.isEmpty() ? m.name : m.nameNick,
								"memberTitle", title, "comment", comment, "date", now(), "mediaLib", "avatar"));
						return of("id", parentId);
					}
			throw new Fail(0, "找不到此評論");
		}
		String id = str(d, "supplementId");
		if (supplement(id) == null) throw new Fail(0, "找不到此產品");
		String nick = str(d, "nickName").trim();
		JsonObject r = of("id", "R" + (++seq), "memberName", nick.isEmpty() ? m.name : nick, "memberTitle", title,
				"comment", comment, "date", now(), "mediaLib", "avatar", "replyReplies", new JsonArray(),
				"_stars", Math.max(1, Math.min(5, integer(str(d, "noOfStar"), 5))));
		reviews.computeIfAbsent(id, k -> new ArrayList<>()).add(r);
		supplementModified.put(id, now());
		return of("id", str(r, "id"));
	}

	// ---- steps ----

	private JsonElement submitSteps(Member m, JsonObject d) {
		for (JsonObject s : objs(arr(d, "stepsDataList"))) {
			String date = str(s, "date");
			if (date.length() >= 10) m.steps.put(date.substring(0, 10), integer(str(s, "steps"), 0));
		}
		return new JsonObject();
	}

	/** Totals per chunk of days from `from` (inclusive) to `to` (exclusive), comma separated. */
	private static String totals(Member m, LocalDate from, LocalDate to, int chunk) {
		List<String> out = new ArrayList<>();
		for (LocalDate start = from; start.isBefore(to); start = start.plusDays(chunk)) {
			int sum = 0;
			for (LocalDate day = start; day.isBefore(start.plusDays(chunk)) && day.isBefore(to); day = day.plusDays(1))
				sum += m.steps.getOrDefault(day.toString(), 0);
			out.add("" + sum);
		}
		return String.join(",", out);
	}

	private JsonElement stepsChart(Member m, JsonObject d) {
		Map<String, String> start = new HashMap<>();
		for (JsonObject r : objs(arr(d, "rangeList"))) start.put(str(r, "type"), str(r, "startDate"));
		int target = ref.get("dailyStepTarget").getAsInt();
		LocalDate now = LocalDate.now();
		LocalDate daily = day(start.get("Daily"), now.minusDays(6));
		LocalDate weekly = day(start.get("Weekly"), now.with(DayOfWeek.MONDAY).minusWeeks(3));
		LocalDate monthly = day(start.get("Monthly"), now.withDayOfMonth(1));
		String first = m.steps.isEmpty() ? null : m.steps.firstKey();
		return of("chartUrl", base + "/chart/steps",
				"dailyData", totals(m, daily, daily.plusDays(7), 1), "dailyMiddleValue", "" + target / 2, "dailyMaxValue", "" + target,
				"previousDailyChartDate", older(first, daily, daily.minusDays(7)),
				"weeklyData", totals(m, weekly, weekly.plusWeeks(4), 7), "weeklyMiddleValue", "" + target * 7 / 2,
				"weeklyMaxValue", "" + target * 7, "previousWeeklyChartDate", older(first, weekly, weekly.minusWeeks(4)),
				"monthlyData", totals(m, monthly, monthly.plusMonths(1), 7), "monthlyMiddleValue", "" + target * 7 / 2,
				"previousMonthlyChartDate", older(first, monthly, monthly.minusMonths(1)));
	}

	private static LocalDate day(String date, LocalDate otherwise) {
		return date == null || date.length() < 10 ? otherwise : LocalDate.parse(date.substring(0, 10));
	}

	/** The previous page's start when there are steps before this page, else JSON null. */
	private static String older(String firstDay, LocalDate pageStart, LocalDate previous) {
		return firstDay != null && firstDay.compareTo(pageStart.toString()) < 0 ? previous.toString() : null;
	}

	// ---- inbox, settings ----

	private void notify(Member m, String kind, Object... args) {
		JsonObject texts = ref.getAsJsonObject("messages");
		JsonArray template = texts.getAsJsonArray(kind);
		String at = now();
		m.inbox.add(of("id", "IB" + (++seq), "subject", template.get(0).getAsString(),
				"message", String.format(template.get(1).getAsString(), args), "status", 0, "avatar", "img:sender",
				"senderName", texts.get("senderName").getAsString(), "mediaLib", "inbox", "date", at, "_modifiedAt", at, "_deleted", false));
	}

	private JsonElement inbox(Member m, String since) {
		JsonArray list = new JsonArray();
		for (JsonObject msg : m.inbox)
			if (!msg.get("_deleted").getAsBoolean() && str(msg, "_modifiedAt").compareTo(since) >= 0) list.add(expand(msg));
		return wrapArray(of("inboxes", list));
	}

	private JsonElement deleteInbox(Member m, String id) {
		for (JsonObject msg : m.inbox)
			if (str(msg, "id").equals(id) && !msg.get("_deleted").getAsBoolean()) {
				msg.addProperty("_deleted", true);
				msg.addProperty("_modifiedAt", now());
				return new JsonObject();
			}
		throw new Fail(0, "找不到此訊息");
	}

	private JsonElement notifications(Member m, JsonObject d) {
		for (JsonObject p : objs(arr(d, "notificationPromptList"))) m.notifications.put(str(p, "type"), str(p, "value"));
		return new JsonObject();
	}

	// ---- cart, invoices ----

	private JsonElement address(Member m, JsonObject d) {
		if (!str(d, "action").equals("Add")) throw new Fail(0, "不支援的操作");
		if (str(d, "address6").isEmpty() || str(d, "phone").isEmpty()) throw new Fail(0, "請輸入完整的送貨地址及電話");
		JsonObject a = d.deepCopy();
		a.addProperty("id", "AD" + (++seq));
		m.addresses.add(a);
		return of("memberAddressId", str(a, "id"));
	}

	private Invoice invoiceOf(String idOrNo) {
		for (Invoice inv : invoices)
			if (inv.id.equals(idOrNo) || inv.no.equals(idOrNo)) return inv;
		return null;
	}

	private Invoice ownInvoice(Member m, JsonObject d) {
		Invoice inv = invoiceOf(str(d, "invoiceId"));
		if (inv == null || inv.member != m) throw new Fail(0, "找不到此訂單");
		return inv;
	}

	private int price(String supplementId) {
		JsonObject s = supplement(supplementId);
		if (s == null) throw new Fail(0, "找不到產品 " + supplementId);
		return integer(str(s, "price"), 0);
	}

	private JsonElement submitInvoice(Member m, JsonObject d) {
		String addressId = str(d, "memberAddressId"), storeId = str(d, "storeAddressId");
		boolean delivery = m.addresses.stream().anyMatch(a -> str(a, "id").equals(addressId));
		boolean pickup = objs(ref.getAsJsonArray("storeAddress")).stream().anyMatch(s -> str(s, "id").equals(storeId));
		if (!delivery && !pickup) throw new Fail(0, "請選擇送貨地址或取貨地點");
		List<JsonObject> items = objs(arr(d, "items"));
		if (items.isEmpty()) throw new Fail(0, "購物車是空的");
		Invoice inv = new Invoice();
		for (JsonObject item : items) {
			int quantity = Math.max(1, integer(str(item, "quantity"), 1)), unit = 0;
			String name, image;
			if (integer(str(item, "type"), 0) == 0) {
				unit = price(str(item, "supplementId"));
				name = str(supplement(str(item, "supplementId")), "name");
				image = str(supplement(str(item, "supplementId")), "mediaLib");
			} else {
				List<JsonObject> group = objs(arr(item, "groupItems"));
				if (group.isEmpty())
					for (JsonObject t : objs(templates()))
						if (str(t, "supplementComboId").equals(str(item, "supplementComboId"))) group = objs(arr(t, "supplementList"));
				if (group.isEmpty()) throw new Fail(0, "找不到組合 " + str(item, "supplementComboId"));
				for (JsonObject g : group) unit += price(groupItemId(g));
				name = str(item, "supplementComboName").isEmpty() ? str(item, "name") : str(item, "supplementComboName");
				image = str(supplement(groupItemId(group.get(0))), "mediaLib");
			}
			inv.amount += unit * quantity;
			inv.details.add(of("name", name, "thumbnail", "img:" + image, "unitPrice", "" + unit, "quantity", "" + quantity));
		}
		inv.id = "IV" + (++seq);
		inv.no = "HK" + LocalDate.now().toString().replace("-", "") + seq;
		inv.orderDate = now();
		inv.member = m;
		invoices.add(inv);
		notify(m, "invoice", inv.no, inv.amount);
		return of("invoiceId", inv.id, "invoiceNo", inv.no, "amount", "" + inv.amount);
	}

	/** A combo's product as the app's cart keeps it: a stored product (id2) or a catalogue entry (id). */
	private static String groupItemId(JsonObject g) {
		return !str(g, "supplementId").isEmpty() ? str(g, "supplementId") : !str(g, "id2").isEmpty() ? str(g, "id2") : str(g, "id");
	}

	private JsonElement initPayment(Member m, JsonObject d) {
		Invoice inv = ownInvoice(m, d);
		if (inv.status < 3) inv.paymentId = "PAY" + (++seq); // a paid invoice keeps its payment (the app asks again for its state)
		return of("paymentId", inv.paymentId, "amount", "" + inv.amount, "currency", "HKD");
	}

	/** Reports the invoice's payment state; the card payment itself happens outside (see setPaid). */
	private JsonElement submitPayment(Member m, JsonObject d) {
		Invoice inv = ownInvoice(m, d);
		if (!inv.paymentId.equals(str(d, "paymentId"))) throw new Fail(0, "付款編號不正確");
		return of("invoiceNo", inv.no, "status", inv.status);
	}

	private JsonElement invoiceHistory(Member m) {
		JsonArray list = new JsonArray();
		for (int i = invoices.size() - 1; i >= 0; i--) {
			Invoice inv = invoices.get(i);
			if (inv.member == m)
				list.add(of("invoiceNo", inv.no, "orderDate", inv.orderDate, "amount", "" + inv.amount,
						"shippedDate", inv.shippedDate, "status", inv.status, "detailList", expand(inv.details)));
		}
		return list;
	}

	// ---- medals, bookings ----

	/** Dates on which a member earned a medal of the given rule, oldest first. */
	private List<String> earned(Member m, String rule) {
		List<String> dates = new ArrayList<>();
		int target = ref.get("dailyStepTarget").getAsInt();
		switch (rule) {
			case "steps" -> m.steps.forEach((day, n) -> {
				if (n >= target) dates.add(day + " 00:00:00");
			});
			case "plan" -> m.planDays.forEach(day -> dates.add(day + " 00:00:00"));
			case "purchase" -> invoices.stream().filter(i -> i.member == m && i.paidAt != null).forEach(i -> dates.add(i.paidAt));
			default -> { }
		}
		return dates;
	}

	private List<Booking> redeemed(Member m, String prizeId) {
		return bookings.stream().filter(b -> b.member() == m && b.refId().equals(prizeId)).toList();
	}

	private JsonArray medals(Member m) {
		JsonArray out = new JsonArray();
		for (JsonObject medal : objs(ref.getAsJsonArray("medals"))) {
			String rule = str(medal, "_rule");
			List<String> mine = earned(m, rule);
			JsonArray collected = new JsonArray();
			for (Member other : members)
				if (!earned(other, rule).isEmpty()) collected.add(of("memberId", other.memberId, "name", other.name, "avatar", img("avatar")));
			JsonArray prizes = new JsonArray();
			for (JsonObject prize : objs(arr(medal, "_prizes"))) {
				int need = prize.get("accumulableQuantity").getAsInt();
				List<Booking> used = redeemed(m, str(prize, "prizeId"));
				JsonObject p = (JsonObject) expand(prize);
				if (!mine.isEmpty()) p.addProperty("id", "MP" + m.memberId + "-" + str(prize, "prizeId"));
				p.addProperty("medalId", str(medal, "id"));
				p.addProperty("accumulableQuantity", "" + need);
				p.addProperty("memberMedalQuantity", "" + mine.size());
				p.addProperty("redeemedCount", "" + used.size());
				p.addProperty("createdAt", mine.isEmpty() ? "" : mine.get(0));
				p.addProperty("redeemedAt", used.isEmpty() ? "" : used.get(used.size() - 1).createdAt());
				p.addProperty("numOfMembersCollected", "" + collected.size());
				p.addProperty("getThatPrize", "" + !mine.isEmpty());
				p.add("collectedMemberList", collected);
				p.addProperty("allowToRedeemType", "" + (mine.size() - used.size() * need >= need));
				prizes.add(p);
			}
			JsonObject o = (JsonObject) expand(medal);
			o.add("memberPrizeList", prizes);
			out.add(o);
		}
		return out;
	}

	private JsonObject named(String list, String id) {
		for (JsonObject o : objs(ref.getAsJsonArray(list)))
			if (str(o, "id").equals(id)) return o;
		throw new Fail(0, "請選擇正確的項目");
	}

	private JsonElement timeslots(JsonObject d) {
		String day = str(d, "date").length() >= 10 ? str(d, "date").substring(0, 10) : today();
		String center = str(d, "centerId");
		JsonArray slots = new JsonArray();
		for (JsonElement t : ref.getAsJsonArray("timeslots")) {
			String slot = day + " " + t.getAsString();
			if (bookings.stream().noneMatch(b -> b.centerId().equals(center) && b.slot().equals(slot))) slots.add(of("timeslot", slot));
		}
		return wrapArray(of("timeslots", slots));
	}

	/** Books one centre slot; each slot takes one booking. Returns the slot. */
	private String book(Member m, String refId, JsonObject d) {
		String center = str(named("centers", str(d, "centerId")), "id"), slot = str(d, "timeslot").trim();
		if (slot.length() < 19 || !ref.getAsJsonArray("timeslots").contains(new JsonPrimitive(slot.substring(11, 19))))
			throw new Fail(0, "請選擇預約時間");
		String at = slot.substring(0, 19);
		if (bookings.stream().anyMatch(b -> b.centerId().equals(center) && b.slot().equals(at))) throw new Fail(0, "此時段已被預約，請選擇其他時間");
		bookings.add(new Booking(m, refId, center, at, now()));
		return at;
	}

	private JsonElement prizeBooking(Member m, JsonObject d) {
		String prizeId = str(d, "prizeId");
		for (JsonElement medal : medals(m))
			for (JsonObject p : objs(arr(medal.getAsJsonObject(), "memberPrizeList")))
				if (str(p, "prizeId").equals(prizeId)) {
					if (!str(p, "allowToRedeemType").equals("true")) throw new Fail(0, "你的獎章數量未足以換領此獎品");
					String slot = book(m, prizeId, d);
					notify(m, "booking", str(p, "prizeName"), slot, str(named("centers", str(d, "centerId")), "name"));
					return new JsonObject();
				}
		throw new Fail(0, "找不到此獎品");
	}

	private JsonElement treatmentBooking(Member m, JsonObject d) {
		JsonObject treatment = named("treatments", str(d, "treatmentId"));
		String slot = book(m, str(treatment, "id"), d);
		notify(m, "booking", str(treatment, "name"), slot, str(named("centers", str(d, "centerId")), "name"));
		return new JsonObject();
	}

	// ---- style A: FWAPIHandler.ashx ----

	private JsonObject fw(Map<String, String> p) {
		try {
			JsonElement data = switch (p.get("FWAPIHandler")) {
				case "46" -> appAuth();
				case "48" -> expand(ref.get("addressAreas"));
				case "52" -> login(p);
				case "53" -> facebookLogin(p);
				case "54" -> register(p);
				case "55" -> verify(p);
				case "57" -> memberData(account(p));
				case "58" -> updateMember(p);
				case "59" -> forgotPassword(p);
				case "60" -> forgotLoginId(p);
				default -> throw new Fail(0, "未知的請求");
			};
			return of("code", 1, "message", "success", "data", data);
		} catch (Fail f) {
			return of("code", f.code, "message", f.getMessage(), "data", f.data);
		}
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(RANDOM.nextInt(10));
		return s.toString();
	}

	private void sms(String phone, String text) {
		outbox.add(new String[] {phone, text});
	}

	private JsonElement appAuth() {
		String token = new BigInteger(128, RANDOM).toString(16);
		tokens.put(token, null);
		LocalDateTime now = LocalDateTime.now();
		return of("token", token, "issued", now.format(TIME), "expires", now.plusYears(1).format(TIME));
	}

	private JsonElement login(Map<String, String> p) {
		Member m = getMember(p.getOrDefault("login_id", ""));
		if (m == null || !m.hashedPassword.equalsIgnoreCase(p.getOrDefault("hashed_password", ""))) throw new Fail(0, "電郵或密碼不正確");
		if (!m.active) throw new Fail(0, "帳戶尚未啟用，請先完成短訊驗證");
		tokens.put(p.getOrDefault("token", ""), m);
		return memberData(m);
	}

	private JsonElement facebookLogin(Map<String, String> p) {
		String fb = p.getOrDefault("facebook_id", "");
		for (Member m : members)
			if (m.active && !fb.isEmpty() && m.facebookId.equals(fb)) {
				tokens.put(p.getOrDefault("token", ""), m);
				return memberData(m);
			}
		facebookOfToken.put(p.getOrDefault("token", ""), fb); // the app's 54 that follows names no facebook_id
		throw new Fail(0, "此Facebook帳戶尚未註冊");
	}

	private JsonElement register(Map<String, String> p) {
		String r = "registration_info.";
		String email = p.getOrDefault(r + "addr_email", "").trim(), phone = p.getOrDefault(r + "phone_mobile_local_number", "").trim();
		String password = p.getOrDefault(r + "Password", "");
		if (email.isEmpty() || phone.isEmpty() || password.isEmpty()) throw new Fail(0, "請輸入電郵、電話及密碼");
		if (!password.equals(p.get(r + "ConfirmPassword"))) throw new Fail(0, "兩次輸入的密碼不一致");
		if (!"true".equalsIgnoreCase(p.get(r + "Agree"))) throw new Fail(0, "請先同意條款及細則");
		if (getMember(email) != null) throw new Fail(0, "此電郵已被註冊");
		if (members.stream().anyMatch(m -> m.phone.equals(phone))) throw new Fail(0, "此電話號碼已被註冊");
		Member m = new Member();
		m.memberId = "M" + (++seq);
		m.loginId = m.email = email;
		m.phone = phone;
		m.name = m.nameNick = p.getOrDefault(r + "name", "");
		m.gender = p.getOrDefault(r + "gender", "");
		m.dobYear = p.getOrDefault(r + "dob_year", "");
		m.dobMonth = p.getOrDefault(r + "dob_month", "");
		m.dobDay = p.getOrDefault(r + "dob_day", "");
		m.flat = p.getOrDefault(r + "addr_residential_flat", "");
		m.floor = p.getOrDefault(r + "addr_residential_floor", "");
		m.block = p.getOrDefault(r + "addr_residential_block", "");
		m.bldg = p.getOrDefault(r + "addr_residential_bldg", "");
		m.street = p.getOrDefault(r + "addr_residential_street", "");
		m.areaId = p.getOrDefault(r + "addr_residential_area_id", "");
		String unknownFacebook = facebookOfToken.remove(p.getOrDefault("token", "")); // LoginFragment registers it without an SMS step
		m.facebookId = p.getOrDefault(r + "facebook_id", unknownFacebook == null ? "" : unknownFacebook);
		m.active = unknownFacebook != null && !p.containsKey(r + "facebook_id");
		m.hashedPassword = md5(password);
		m.activationCode = digits(6);
		members.add(m);
		sms(phone, "你的驗證碼是 " + m.activationCode);
		return of("login_id", m.loginId, "member_id", m.memberId, "activation_code", m.activationCode);
	}

	private JsonElement verify(Map<String, String> p) {
		Member m = getMember(p.getOrDefault("login_id", ""));
		if (m == null || !m.activationCode.equals(p.getOrDefault("activation_code", ""))) throw new Fail(0, "驗證碼不正確");
		if (!m.active) {
			m.active = true;
			notify(m, "welcome", m.name);
		}
		return of("login_id", m.loginId);
	}

	/** The member bound to the query's token; otherwise a failure carrying the empty member shape. */
	private Member account(Map<String, String> p) {
		Member m = tokens.get(p.getOrDefault("token", ""));
		if (m == null || m.guest) {
			Member none = new Member();
			none.memberId = "";
			throw new Fail(0, "請先登入會員", memberData(none));
		}
		return m;
	}

	private JsonObject memberData(Member m) {
		return of("member_id", m.memberId, "login_id", m.loginId, "name", m.name, "name_nick", m.nameNick, "gender", m.gender,
				"birthday_year", m.dobYear, "birthday_month", m.dobMonth, "birthday_day", m.dobDay,
				"phone_mobile_local_number", m.phone, "addr_email", m.email, "Avatar", m.memberId.isEmpty() ? "" : img("avatar"),
				"addr_residential_flat", m.flat, "addr_residential_floor", m.floor, "addr_residential_block", m.block,
				"addr_residential_bldg", m.bldg, "addr_residential_street", m.street, "addr_residential_area_id", m.areaId);
	}

	private JsonElement updateMember(Map<String, String> p) {
		Member m = account(p);
		String u = "member_info_update.";
		if (p.containsKey(u + "name_nick") && !p.get(u + "name_nick").isEmpty()) m.name = m.nameNick = p.get(u + "name_nick");
		if (p.containsKey(u + "addr_email")) m.email = p.get(u + "addr_email");
		if (p.containsKey(u + "addr_residential_flat")) m.flat = p.get(u + "addr_residential_flat");
		if (p.containsKey(u + "addr_residential_floor")) m.floor = p.get(u + "addr_residential_floor");
		if (p.containsKey(u + "addr_residential_block")) m.block = p.get(u + "addr_residential_block");
		if (p.containsKey(u + "addr_residential_bldg")) m.bldg = p.get(u + "addr_residential_bldg");
		if (p.containsKey(u + "addr_residential_street")) m.street = p.get(u + "addr_residential_street");
		if (p.containsKey(u + "addr_residential_area_id")) m.areaId = p.get(u + "addr_residential_area_id");
		if (!p.getOrDefault("hashed_password", "").isEmpty()) m.hashedPassword = p.get("hashed_password");
		return memberData(m);
	}

	private JsonElement forgotPassword(Map<String, String> p) {
		Member m = getMember(p.getOrDefault("login_id", ""));
		if (m == null) throw new Fail(0, "找不到此帳戶");
		String password = digits(8);
		m.hashedPassword = md5(password);
		sms(m.phone, "你的新密碼是 " + password);
		return new JsonObject();
	}

	private JsonElement forgotLoginId(Map<String, String> p) {
		String phone = p.getOrDefault("phone_mobile_local_number", "").trim();
		for (Member m : members)
			if (m.phone.equals(phone)) {
				sms(phone, "你的登入帳戶是 " + m.loginId);
				return new JsonObject();
			}
		throw new Fail(0, "找不到此電話號碼的帳戶");
	}
}
