// Stand-in for the app's server, written for this project: the doctor's consultation hours.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class WorkTimeCalls {

	private final Store store;

	WorkTimeCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/getOnlineTimes", this::getOnlineTimes);
		routes.put("/api/doctor/addOnlineTime", this::addOnlineTime);
		routes.put("/api/doctor/deleteOnlineTime", this::deleteOnlineTime);
	}

	/** data.onlineRecycleTimes (weekly, in the order added) and data.onlineTimes (one day each, by date); times ";"-joined. */
	private BackendServer.Reply getOnlineTimes(Map<String, String> p, Store.Doctor me) {
		List<Store.OnlineTime> dated = new ArrayList<>();
		JsonArray weekly = new JsonArray();
		for (Store.OnlineTime t : store.onlineTimes) {
			if (t.doctorId == me.id && t.date != null) {
				dated.add(t);
			} else if (t.doctorId == me.id) {
				weekly.add(json(t));
			}
		}
		dated.sort(Comparator.comparingLong(t -> t.date));
		JsonArray days = new JsonArray();
		for (Store.OnlineTime t : dated) {
			days.add(json(t));
		}
		JsonObject data = new JsonObject();
		data.add("onlineTimes", days);
		data.add("onlineRecycleTimes", weekly);
		return BackendServer.ok(data);
	}

	private static JsonObject json(Store.OnlineTime t) {
		JsonObject o = new JsonObject();
		o.addProperty("date", t.date);
		o.addProperty("times", String.join(";", t.times));
		o.addProperty("recycle", t.recycle);
		return o;
	}

	/** times: a JSON array of "HH:mm~HH:mm"; date (ms) or recycle (mask), the other one "". 7018 if a slot overlaps one stored for a same day. */
	private BackendServer.Reply addOnlineTime(Map<String, String> p, Store.Doctor me) {
		Store.OnlineTime added = new Store.OnlineTime();
		added.doctorId = me.id;
		added.date = BackendServer.str(p, "date").isEmpty() ? null : Long.valueOf(BackendServer.str(p, "date"));
		added.recycle = added.date != null ? null : BackendServer.num(p, "recycle", 0);
		added.times = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString(BackendServer.str(p, "times")).getAsJsonArray()) {
			added.times.add(e.getAsString());
		}
		for (Store.OnlineTime t : store.onlineTimes) {
			if (t.doctorId == me.id && sameDay(t, added)) {
				for (String a : t.times) {
					for (String b : added.times) {
						// "HH:mm" strings compare as times.
						if (a.substring(0, 5).compareTo(b.substring(6)) < 0 && b.substring(0, 5).compareTo(a.substring(6)) < 0) {
							return BackendServer.fail(7018, "在诊时间" + b + "与已有的" + a + "重叠");
						}
					}
				}
			}
		}
		store.onlineTimes.add(added);
		return BackendServer.ok(new JsonObject());
	}

	/** Removes the day's entries (date) or the weekly entries with that mask (recycle). */
	private BackendServer.Reply deleteOnlineTime(Map<String, String> p, Store.Doctor me) {
		String date = BackendServer.str(p, "date");
		int recycle = BackendServer.num(p, "recycle", 0);
		store.onlineTimes.removeIf(t -> t.doctorId == me.id && (t.date != null
				? !date.isEmpty() && day(t.date).equals(day(Long.parseLong(date))) : t.recycle == recycle));
		return BackendServer.ok(new JsonObject());
	}

	/** Two dated entries share a day when their dates do; otherwise when their weekdays meet. */
	private static boolean sameDay(Store.OnlineTime a, Store.OnlineTime b) {
		if (a.date != null && b.date != null) {
			return day(a.date).equals(day(b.date));
		}
		return (weekdays(a) & weekdays(b)) != 0;
	}

	private static int weekdays(Store.OnlineTime t) {
		return t.recycle != null ? t.recycle : 1 << (day(t.date).getDayOfWeek().getValue() - 1);
	}

	private static LocalDate day(long ms) {
		return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
