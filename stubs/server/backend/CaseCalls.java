// Stand-in for the app's server, written for this project: the case and prescription tabs of a consultation.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CaseCalls {

	private final Store store;

	CaseCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/getTimelineInfos", this::getTimelineInfos);
		routes.put("/api/doctor/addCaseTrace", this::addCaseTrace);
		routes.put("/api/doctor/updateCaseTrace", this::updateCaseTrace);
		routes.put("/api/doctor/requestCase", this::requestCase);
		routes.put("/api/doctor/getServiceTimes", this::getServiceTimes);
		routes.put("/api/doctor/addSolution", this::addSolution);
		routes.put("/api/doctor/sendSolution", this::sendSolution);
		routes.put("/api/doctor/getSolutionList", this::getSolutionList);
	}

	/**
	 * The patient's info and one timeline per local day, newest first (paged by day): the day's traces, then its
	 * solutions, then its cases, with counts = [traces, solutions, cases].
	 */
	private BackendServer.Reply getTimelineInfos(Map<String, String> p, Store.Doctor me) {
		int customerId = num(p, "customerId", 0);
		TreeMap<Long, JsonArray[]> days = new TreeMap<>(Comparator.reverseOrder());
		for (Store.CaseTrace t : store.caseTraces) {
			if (t.doctorId == me.id && t.customerId == customerId) {
				JsonObject o = new JsonObject();
				o.addProperty("id", t.id);
				o.addProperty("type", "trace");
				o.addProperty("content", t.content);
				o.addProperty("createTime", t.createTime);
				day(days, t.createTime)[0].add(o);
			}
		}
		for (Store.Solution s : store.solutions) {
			if (s.doctorId == me.id && s.customerId == customerId) {
				day(days, s.createTime)[1].add(solutionJson(s));
			}
		}
		for (Store.PatientCase c : store.patientCases) {
			if (c.doctorId == me.id && c.customerId == customerId) {
				JsonObject o = new JsonObject();
				o.addProperty("id", c.id);
				o.addProperty("type", "case");
				o.addProperty("createTime", c.createTime);
				o.addProperty("description", c.description);
				JsonArray photos = new JsonArray();
				c.descriptionPhotoUrls.forEach(photos::add);
				o.add("descriptionPhotoUrls", photos);
				o.addProperty("solution", c.solution);
				o.add("items", c.items.deepCopy());
				day(days, c.createTime)[2].add(o);
			}
		}
		List<JsonObject> timelines = new ArrayList<>();
		for (Map.Entry<Long, JsonArray[]> en : days.entrySet()) {
			JsonObject line = new JsonObject();
			line.addProperty("time", en.getKey());
			JsonArray counts = new JsonArray();
			JsonArray data = new JsonArray();
			for (JsonArray part : en.getValue()) {
				counts.add(part.size());
				data.addAll(part);
			}
			line.add("counts", counts);
			line.add("data", data);
			timelines.add(line);
		}
		BackendServer.Reply reply = BackendServer.page(timelines, p, "timelines", t -> t);
		Store.Customer c = store.customer(customerId);
		JsonObject info = new JsonObject();
		info.addProperty("work", c.work);
		info.addProperty("sex", c.sex);
		info.addProperty("birthday", c.birthday);
		info.addProperty("height", c.height);
		info.addProperty("weight", c.weight);
		reply.data().add("info", info);
		return reply;
	}

	private static JsonArray[] day(TreeMap<Long, JsonArray[]> days, long time) {
		long midnight = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
				.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return days.computeIfAbsent(midnight, k -> new JsonArray[] {new JsonArray(), new JsonArray(), new JsonArray()});
	}

	private JsonObject solutionJson(Store.Solution s) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("type", "solution");
		o.addProperty("createTime", s.createTime);
		o.addProperty("nextConsultationTime", s.nextConsultationTime);
		o.addProperty("attention", s.attention);
		o.addProperty("enjoin", s.enjoin);
		JsonArray drugs = new JsonArray();
		for (Store.SolutionDrug sd : s.drugs) {
			Store.Drug d = drug(sd.drugId);
			JsonObject o2 = new JsonObject();
			o2.addProperty("drugId", d.id);
			o2.addProperty("amount", sd.amount);
			o2.addProperty("name", d.name);
			o2.addProperty("unit", d.unit);
			o2.addProperty("drugTypeCode", d.drugTypeCode);
			o2.addProperty("maxDosage", d.maxDosage);
			drugs.add(o2);
		}
		o.add("drugs", drugs);
		return o;
	}

	private Store.Drug drug(int id) {
		for (Store.Drug d : store.drugs) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	/** A trace written now (it lands in today's timeline); data.id is its id. */
	private BackendServer.Reply addCaseTrace(Map<String, String> p, Store.Doctor me) {
		if (str(p, "content").isEmpty()) {
			return fail(1003, "参数错误");
		}
		Store.CaseTrace t = new Store.CaseTrace();
		t.id = Store.nextId(store.caseTraces, other -> other.id);
		t.doctorId = me.id;
		t.customerId = num(p, "customerId", 0);
		t.content = p.get("content");
		t.createTime = System.currentTimeMillis();
		store.caseTraces.add(t);
		JsonObject data = new JsonObject();
		data.addProperty("id", t.id);
		return ok(data);
	}

	private BackendServer.Reply updateCaseTrace(Map<String, String> p, Store.Doctor me) {
		int id = num(p, "id", 0);
		for (Store.CaseTrace t : store.caseTraces) {
			if (t.id == id && t.doctorId == me.id && !str(p, "content").isEmpty()) {
				t.content = p.get("content");
				return ok(new JsonObject());
			}
		}
		return fail(1003, "参数错误");
	}

	/** Asks the patient to fill in the case: a doctor-sent request_case message. */
	private BackendServer.Reply requestCase(Map<String, String> p, Store.Doctor me) {
		return sent(store.addMessage(me.id, num(p, "customerId", 0), 1, "request_case", "[催促病案]"), p);
	}

	private static BackendServer.Reply sent(Store.Msg m, Map<String, String> p) {
		m.versionCode = num(p, "versionCode", m.versionCode);
		JsonObject data = new JsonObject();
		data.addProperty("messageId", m.id);
		return ok(data);
	}

	/** The patient's service periods with this doctor, newest first. */
	private BackendServer.Reply getServiceTimes(Map<String, String> p, Store.Doctor me) {
		int customerId = num(p, "customerId", 0);
		List<Store.ServiceTime> mine = new ArrayList<>();
		for (Store.ServiceTime s : store.serviceTimes) {
			if (s.doctorId == me.id && s.customerId == customerId) {
				mine.add(s);
			}
		}
		mine.sort(Comparator.comparingLong((Store.ServiceTime s) -> s.startTime).reversed());
		return BackendServer.page(mine, p, "serviceTimes", s -> {
			JsonObject o = new JsonObject();
			o.addProperty("name", s.name);
			o.addProperty("serviceMirrorId", s.serviceMirrorId);
			o.addProperty("startTime", s.startTime);
			o.addProperty("endTime", s.endTime);
			return o;
		});
	}

	/**
	 * drugs = [{"drugId", "amount"}]: 7004 for a drug not in the table, 7005 above its maxDosage (0 = no limit).
	 * The solution is dated now; data.solutionId is its id.
	 */
	private BackendServer.Reply addSolution(Map<String, String> p, Store.Doctor me) {
		Store.Solution s = new Store.Solution();
		JsonArray drugs;
		try {
			drugs = JsonParser.parseString(str(p, "drugs")).getAsJsonArray();
		} catch (RuntimeException e) {
			return fail(1003, "参数错误");
		}
		if (drugs.isEmpty()) {
			return fail(1003, "参数错误");
		}
		for (JsonElement e : drugs) {
			Store.SolutionDrug sd = new Store.SolutionDrug();
			sd.drugId = e.getAsJsonObject().get("drugId").getAsInt();
			sd.amount = e.getAsJsonObject().get("amount").getAsDouble();
			Store.Drug d = drug(sd.drugId);
			if (d == null) {
				return fail(7004, "药物不存在");
			}
			if (d.maxDosage != 0 && sd.amount > d.maxDosage) {
				return fail(7005, "药物剂量过大");
			}
			s.drugs.add(sd);
		}
		s.id = Store.nextId(store.solutions, other -> other.id);
		s.doctorId = me.id;
		s.customerId = num(p, "customerId", 0);
		s.serviceId = num(p, "serviceId", 0);
		s.createTime = System.currentTimeMillis();
		try {
			s.nextConsultationTime = Long.parseLong(str(p, "nextConsultationTime"));
		} catch (NumberFormatException e) {
			return fail(1003, "参数错误");
		}
		s.attention = str(p, "attention");
		s.enjoin = str(p, "enjoin");
		s.recommendDrugType = str(p, "recommendDrugType");
		s.supportDrugType = str(p, "supportDrugType");
		store.solutions.add(s);
		JsonObject data = new JsonObject();
		data.addProperty("solutionId", s.id);
		return ok(data);
	}

	/** Sends one of the doctor's solutions to the patient: a doctor-sent solution message. */
	private BackendServer.Reply sendSolution(Map<String, String> p, Store.Doctor me) {
		int customerId = num(p, "customerId", 0);
		for (Store.Solution s : store.solutions) {
			if (s.id == num(p, "solutionId", 0) && s.doctorId == me.id && s.customerId == customerId) {
				return sent(store.addMessage(me.id, customerId, 1, "solution", "[方案]"), p);
			}
		}
		return fail(1003, "参数错误");
	}

	/** The doctor's solutions for the patient, newest first. */
	private BackendServer.Reply getSolutionList(Map<String, String> p, Store.Doctor me) {
		int customerId = num(p, "customerId", 0);
		List<Store.Solution> mine = new ArrayList<>();
		for (Store.Solution s : store.solutions) {
			if (s.doctorId == me.id && s.customerId == customerId) {
				mine.add(s);
			}
		}
		mine.sort(Comparator.comparingLong((Store.Solution s) -> s.createTime).thenComparingInt(s -> s.id).reversed());
		return BackendServer.page(mine, p, "solutions", this::solutionJson);
	}
}
