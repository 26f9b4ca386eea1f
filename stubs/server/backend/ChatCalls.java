// Stand-in for the app's server, written for this project: the chat of a consultation: sending, a patient's history and profile, remark names.
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

final class ChatCalls {

	private final Store store;

	ChatCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/sendMessage", this::sendMessage);
		routes.put("/api/doctor/getCustomerInfo", this::getCustomerInfo);
		routes.put("/api/doctor/remarkCustomerName", this::remarkCustomerName);
	}

	/** Text, image (imageWidth/imageHeight) or voice (voiceLength): stored as the doctor's message; answers its id. */
	private BackendServer.Reply sendMessage(Map<String, String> p, Store.Doctor me) {
		int customerId = BackendServer.num(p, "customerId", 0);
		if (store.customer(customerId) == null) {
			return BackendServer.fail(7001, "用户ID为空");
		}
		String content = BackendServer.str(p, "recordContent");
		if (content.isEmpty() || BackendServer.str(p, "type").isEmpty()) {
			return BackendServer.fail(7002, "发送消息为空");
		}
		Store.Msg m = store.addMessage(me.id, customerId, 1, BackendServer.str(p, "type"), content);
		m.versionCode = BackendServer.num(p, "versionCode", 1);
		m.imageWidth = decimal(p, "imageWidth");
		m.imageHeight = decimal(p, "imageHeight");
		m.voiceLength = decimal(p, "voiceLength");
		JsonObject data = new JsonObject();
		data.addProperty("messageId", m.id);
		return BackendServer.ok(data);
	}

	/**
	 * The patient's profile with the doctor's remark name; the refund counts come from all the patient's income bills
	 * (state 5 refunding, 6/7 refunded, 8/9 refused). data.customer is absent for an unknown patient.
	 */
	private BackendServer.Reply getCustomerInfo(Map<String, String> p, Store.Doctor me) {
		JsonObject data = new JsonObject();
		Store.Customer c = store.customer(BackendServer.num(p, "customerId", 0));
		if (c == null) {
			return BackendServer.ok(data);
		}
		int bought = 0, refunding = 0, refunded = 0, refused = 0;
		for (Store.Bill b : store.bills) {
			if (b.customerId != c.id || b.type == 1) {
				continue;
			}
			bought++;
			if (b.state == 5) {
				refunding++;
			} else if (b.state == 6 || b.state == 7) {
				refunded++;
			} else if (b.state == 8 || b.state == 9) {
				refused++;
			}
		}
		Store.Link link = store.link(me.id, c.id);
		JsonObject o = new JsonObject();
		o.addProperty("avatar", c.avatar);
		o.addProperty("name", c.name);
		o.addProperty("sex", c.sex);
		o.addProperty("birthday", c.birthday);
		o.addProperty("weight", c.weight);
		o.addProperty("height", c.height);
		o.addProperty("work", c.work);
		o.addProperty("remarkName", Store.remarkName(link));
		o.addProperty("refundedCount", refunded);
		o.addProperty("refundingCount", refunding);
		o.addProperty("refundRefusedCount", refused);
		o.addProperty("buyServiceCount", bought);
		data.add("customer", o);
		return BackendServer.ok(data);
	}

	/** The doctor's name for one of the doctor's patients, answered by later patient and conversation lists. */
	private BackendServer.Reply remarkCustomerName(Map<String, String> p, Store.Doctor me) {
		Store.Link link = store.link(me.id, BackendServer.num(p, "customerId", 0));
		if (link == null) {
			return BackendServer.fail(1004, "不是您的患者");
		}
		link.remarkName = BackendServer.str(p, "remarkName");
		return BackendServer.ok(new JsonObject());
	}

	private static float decimal(Map<String, String> p, String name) {
		try {
			return Float.parseFloat(BackendServer.str(p, name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
