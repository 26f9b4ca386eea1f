// Stand-in for the app's server, written for this project: taking free cases and the patients' names for pushed messages.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class InquiryCalls {

	private static final long FIFTEEN_MINUTES = 15 * 60_000L;
	/** The service period a taken free case gives the patient. */
	private static final long FREE_SERVICE = 7 * 86_400_000L;

	private final Store store;
	private final Gson gson = new Gson();

	InquiryCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/admissionsCase", this::admissionsCase);
		routes.put("/api/doctor/getCustomerInfoList", this::getCustomerInfoList);
	}

	/**
	 * Takes a free case: it leaves the pool, the patient becomes the doctor's for a service period, and the message
	 * "您已接诊<name>的问诊" is stored and answered as data.messageDetail. 7031 when another doctor has the case, 7030
	 * when this doctor took one less than 15 minutes ago.
	 */
	private BackendServer.Reply admissionsCase(Map<String, String> p, Store.Doctor me) {
		long now = System.currentTimeMillis();
		int caseMirrorId = BackendServer.num(p, "caseMirrorId", 0);
		Store.FreeCase fc = null;
		boolean recent = false;
		for (Store.FreeCase c : store.freeCases) {
			if (c.caseMirrorId == caseMirrorId) {
				fc = c;
			}
			recent |= c.admittedBy == me.id && now - c.admittedTime < FIFTEEN_MINUTES;
		}
		if (fc == null || fc.admittedBy != 0 && fc.admittedBy != me.id) {
			return BackendServer.fail(7031, "患者已被其他医生接诊");
		}
		if (recent) {
			return BackendServer.fail(7030, "15分钟内只能接诊一个病患");
		}
		fc.admittedBy = me.id;
		fc.admittedTime = now;
		Store.Customer c = store.customer(fc.customerId);
		Store.Link link = store.link(me.id, c.id);
		if (link == null) {
			link = new Store.Link();
			link.doctorId = me.id;
			link.customerId = c.id;
			link.remarkName = "";
			link.startTime = now;
			store.links.add(link);
		}
		link.endTime = Math.max(link.endTime, now + FREE_SERVICE);
		Store.Msg m = store.addMessage(me.id, c.id, 1, "text", "您已接诊" + c.name + "的问诊");
		JsonObject data = new JsonObject();
		data.add("messageDetail", gson.toJsonTree(m));
		return BackendServer.ok(data);
	}

	/** idAndTimes = [{id, time}]: name, avatar and the doctor's remark and service end of every known customer asked for. */
	private BackendServer.Reply getCustomerInfoList(Map<String, String> p, Store.Doctor me) {
		JsonArray customers = new JsonArray();
		for (JsonElement asked : JsonParser.parseString(BackendServer.str(p, "idAndTimes")).getAsJsonArray()) {
			Store.Customer c = store.customer(asked.getAsJsonObject().get("id").getAsInt());
			if (c == null) {
				continue;
			}
			Store.Link link = store.link(me.id, c.id);
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("name", c.name);
			o.addProperty("avatar", c.avatar);
			o.addProperty("nickname", c.nickname);
			o.addProperty("remarkName", Store.remarkName(link));
			o.addProperty("updateTime", c.updateTime);
			if (link != null) {
				o.addProperty("endTime", link.endTime);
			}
			customers.add(o);
		}
		JsonObject data = new JsonObject();
		data.add("customers", customers);
		return BackendServer.ok(data);
	}
}
