// Stand-in for the app's server, written for this project: the in-memory state of BackendServer, seeded from seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Everything the server knows. The seeded lists are filled by Gson from seed.json (field names = JSON keys);
 * the transient fields are the state that requests build up.
 */
final class Store {

	static final class Doctor {
		int id;
		String phone;
		String password;
		boolean disabled;
		String disableReason;
		String name;
		String avatar;
		int sex;
		String title;
		String introduction;
		String hospital;
		int hospitalCheckResult;
		String bankCard;
		int bankCheckResult;
		String openingBank;
		String certificateNumber;
		String certificateUrl;
		String expertiseArea;
		String pushId;
		double money;
		double blockMoney;
	}

	static final class Customer {
		int id;
		String name;
		String nickname;
		String avatar;
		int sex;
		Long birthday;
		int height;
		int weight;
		String work;
		String description;
		long updateTime;
	}

	/** A doctor's patient: the service period and the doctor's remark name for the customer. */
	static final class Link {
		int doctorId;
		int customerId;
		String remarkName;
		long startTime;
		long endTime;
	}

	/** A chat message; serialized as is for getMessageList. */
	static final class Msg {
		int id;
		int doctorId;
		int customerId;
		int sendDirection;
		String type;
		String recordContent;
		long time;
		int deviceType;
		int versionCode;
		float imageWidth;
		float imageHeight;
		float voiceLength;
		String cases;
		String des;
	}

	static final class Drug {
		int id;
		String name;
		String unit;
		String drugTypeCode;
		double maxDosage;
		String py;
		String pingyin;
		int power;
		/** The drug table revision that last changed this drug; the highest one is sent as maxOrder. */
		int order;
	}

	/**
	 * A case waiting in the free-inquiry pool; admittedBy is the doctor who took it (0 = nobody yet), admittedTime
	 * when.
	 */
	static final class FreeCase {
		int caseMirrorId;
		int freeInquiryId;
		int customerId;
		String description;
		long casePublicTime;
		int admittedBy;
		long admittedTime;
	}

	/**
	 * A line of the doctor's finance list: type 1 = a withdrawal, else income from a customer's purchase with its
	 * state (2 = paid, 5 = refund asked, 6 = refund agreed, 8 = refund refused, 0/4 = settled).
	 */
	static final class Bill {
		int id;
		int doctorId;
		int customerId;
		int type;
		String serviceName;
		double financeMoney;
		long time;
		int state;
		int financeCheckResult;
		/** Income: how the customer paid and the payment's order number. */
		String tradeType;
		String tradeOrderNo;
		/** Withdrawal: the bank it went to (a BANK dictionary name). */
		String bank;
	}

	// ---- profile ----

	/** A feedback text a doctor sent from the app. */
	static final class Feedback {
		int doctorId;
		int versionCode;
		String content;
		String imei;
		long time;
	}

	// ---- services, promotions, comments ----

	/** A doctor's service; isSell 0 = off the shelf, 1 = on sale; serviceCheckResult 0 = under review, 1 = approved, 2 = rejected. */
	static final class Service {
		int id;
		int doctorId;
		String name;
		double price;
		int serviceTime;
		String label;
		String icon;
		String introduction;
		int soldCount;
		int remainNumber;
		int isSell;
		int serviceCheckResult;
		long createTime;
		ServicePromotion promotion;
	}

	/** A promotion a service joined: number places between startTime and endTime, used of them taken. */
	static final class ServicePromotion {
		int promotionConfigId;
		int number;
		int used;
		long startTime;
		long endTime;
	}

	/** A promotion on offer; a joined service sells at price * priceRate (0 = free, as in the free clinic). */
	static final class PromotionConfig {
		int promotionConfigId;
		String name;
		String image;
		String content;
		double priceRate;
	}

	/** A customer's review of a service, with the replies under it (sendDirection 1 = the doctor, 2 = the customer). */
	static final class Comment {
		int id;
		int serviceId;
		int customerId;
		String content;
		long time;
		List<Additional> additionals = new ArrayList<>();
	}

	static final class Additional {
		int id;
		int sendDirection;
		String content;
		long time;
	}

	// ---- work time ----

	/**
	 * Consultation hours: one day (date = local midnight ms) or a weekly repeat
	 * (recycle: bit0 = Monday … bit6 = Sunday), with its "HH:mm~HH:mm" slots.
	 */
	static final class OnlineTime {
		int doctorId;
		Long date;
		Integer recycle;
		List<String> times;
	}

	// ---- case and prescription ----

	/** A day's symptom record that the doctor writes for a patient. */
	static final class CaseTrace {
		int id;
		int doctorId;
		int customerId;
		String content;
		long createTime;
	}

	/** A case the patient filled in: description, photos, earlier treatment and the answered questions (items). */
	static final class PatientCase {
		int id;
		int doctorId;
		int customerId;
		long createTime;
		String description;
		List<String> descriptionPhotoUrls = new ArrayList<>();
		String solution;
		/** [{itemName, question, isShow, options: [{optionId, optionName, isSelect}]}] as the app reads them. */
		JsonArray items = new JsonArray();
	}

	/** A prescription; its drugs name entries of the drug table. */
	static final class Solution {
		int id;
		int doctorId;
		int customerId;
		int serviceId;
		long createTime;
		long nextConsultationTime;
		String attention;
		String enjoin;
		String recommendDrugType;
		String supportDrugType;
		List<SolutionDrug> drugs = new ArrayList<>();
	}

	static final class SolutionDrug {
		int drugId;
		double amount;
	}

	/** A service period the patient bought; addSolution's serviceId is its serviceMirrorId. */
	static final class ServiceTime {
		int doctorId;
		int customerId;
		int serviceMirrorId;
		String name;
		long startTime;
		long endTime;
	}

	static final class FileSpec {
		String name;
		String color;
		int width;
		int height;
	}

	List<Doctor> doctors = new ArrayList<>();
	List<Customer> customers = new ArrayList<>();
	List<Link> links = new ArrayList<>();
	List<Msg> messages = new ArrayList<>();
	List<Drug> drugs = new ArrayList<>();
	List<FreeCase> freeCases = new ArrayList<>();
	/** getFirst's data.first: welcome, informList, bannerList (entries are filtered by time and version). */
	JsonObject first = new JsonObject();
	List<FileSpec> files = new ArrayList<>();
	/** getDictionary's entries per pcode: {name, iconUrl, code}. */
	JsonObject dictionaries = new JsonObject();
	List<Bill> bills = new ArrayList<>();

	// ---- profile ----

	transient List<Feedback> feedbacks = new ArrayList<>();

	// ---- services, promotions, comments ----
	List<Service> services = new ArrayList<>();
	List<PromotionConfig> promotionConfigs = new ArrayList<>();
	List<Comment> comments = new ArrayList<>();

	// ---- work time ----
	List<OnlineTime> onlineTimes = new ArrayList<>();

	// ---- case and prescription ----

	List<CaseTrace> caseTraces = new ArrayList<>();
	List<PatientCase> patientCases = new ArrayList<>();
	List<Solution> solutions = new ArrayList<>();
	List<ServiceTime> serviceTimes = new ArrayList<>();

	transient Set<String> tokens = new HashSet<>();
	transient Map<String, String> smsCodes = new HashMap<>();
	transient Map<String, byte[]> fileBytes = new HashMap<>();
	transient int currentDoctorId;
	transient SecureRandom random = new SecureRandom();

	/** Where GET /files/<name> serves fileBytes. */
	static final String FILE_URL = "http://file.example:80/files/";

	private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([mhd]))?");
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

	/**
	 * Reads a seed. Time values in the seed are strings: "now", "now-30m", "now+7d", "now-2h" (relative to the
	 * load time) or a date "1985-03-12" (local midnight); they become epoch milliseconds.
	 */
	static Store load(Reader seed) {
		JsonElement tree = resolveTimes(JsonParser.parseReader(seed), System.currentTimeMillis());
		Store store = new Gson().fromJson(tree, Store.class);
		for (FileSpec f : store.files) {
			store.fileBytes.put(f.name, png(Color.decode(f.color), f.width, f.height));
		}
		return store;
	}

	private static JsonElement resolveTimes(JsonElement e, long now) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
				en.setValue(resolveTimes(en.getValue(), now));
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				a.set(i, resolveTimes(a.get(i), now));
			}
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			Matcher m = RELATIVE.matcher(s);
			if (m.matches()) {
				long unit = m.group(2) == null ? 0 : "m".equals(m.group(2)) ? 60_000L : "h".equals(m.group(2)) ? 3_600_000L : 86_400_000L;
				return new JsonPrimitive(now + (unit == 0 ? 0 : Long.parseLong(m.group(1)) * unit));
			}
			if (DATE.matcher(s).matches()) {
				return new JsonPrimitive(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
			}
		}
		return e;
	}

	/** A solid-colour PNG. */
	static byte[] png(Color color, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		tokens.add(sb.toString());
		return sb.toString();
	}

	Doctor doctor(int id) {
		for (Doctor d : doctors) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	Doctor doctorByPhone(String phone) {
		for (Doctor d : doctors) {
			if (d.phone.equals(phone)) {
				return d;
			}
		}
		return null;
	}

	Customer customer(int id) {
		for (Customer c : customers) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	Link link(int doctorId, int customerId) {
		for (Link l : links) {
			if (l.doctorId == doctorId && l.customerId == customerId) {
				return l;
			}
		}
		return null;
	}

	/** One more than the highest id in the list (1 for an empty list). */
	static <T> int nextId(List<T> list, ToIntFunction<T> id) {
		int max = 0;
		for (T t : list) {
			max = Math.max(max, id.applyAsInt(t));
		}
		return max + 1;
	}

	/** The doctor's remark name on this link, "" when there is none. */
	static String remarkName(Link link) {
		return link == null || link.remarkName == null ? "" : link.remarkName;
	}

	/** Stores a message with the next global id, sent now; doctor-sent ones (direction 1) come from the app (deviceType 2). */
	Msg addMessage(int doctorId, int customerId, int sendDirection, String type, String recordContent) {
		Msg m = new Msg();
		m.id = nextId(messages, other -> other.id);
		m.doctorId = doctorId;
		m.customerId = customerId;
		m.sendDirection = sendDirection;
		m.type = type;
		m.recordContent = recordContent;
		m.time = System.currentTimeMillis();
		m.deviceType = sendDirection == 1 ? 2 : 3;
		m.versionCode = 1;
		messages.add(m);
		return m;
	}
}
