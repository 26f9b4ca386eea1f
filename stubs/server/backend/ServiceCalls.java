// Stand-in for the app's server, written for this project: the doctor's services, promotions and comments.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ServiceCalls {

	private final Store store;

	ServiceCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/getServiceList", this::getServiceList);
		routes.put("/api/doctor/getServiceDetail", this::getServiceDetail);
		routes.put("/api/doctor/addService", this::addService);
		routes.put("/api/doctor/updateService", this::updateService);
		routes.put("/api/doctor/resellService", this::resellService);
		routes.put("/api/doctor/soldoutService", this::soldoutService);
		routes.put("/api/doctor/deleteService", this::deleteService);
		routes.put("/api/doctor/getPromotionConfigList", this::getPromotionConfigList);
		routes.put("/api/doctor/getServiceComment", this::getServiceComment);
		routes.put("/api/doctor/getAllComment", this::getAllComment);
		routes.put("/api/doctor/additionalComment", this::additionalComment);
	}

	private Store.Service service(Store.Doctor me, int id) {
		for (Store.Service s : store.services) {
			if (s.id == id && s.doctorId == me.id) {
				return s;
			}
		}
		return null;
	}

	private Store.PromotionConfig config(int id) {
		for (Store.PromotionConfig c : store.promotionConfigs) {
			if (c.promotionConfigId == id) {
				return c;
			}
		}
		return null;
	}

	private List<Store.Comment> commentsOf(Store.Service s) {
		List<Store.Comment> list = new ArrayList<>();
		for (Store.Comment c : store.comments) {
			if (c.serviceId == s.id) {
				list.add(c);
			}
		}
		return list;
	}

	/** The service as getServiceList and getServiceDetail give it; the promotion's price, places and phase are worked out now. */
	private JsonObject serviceJson(Store.Service s) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("name", s.name);
		o.addProperty("price", s.price);
		o.addProperty("serviceTime", s.serviceTime);
		o.addProperty("label", s.label);
		o.addProperty("icon", s.icon);
		o.addProperty("photoUrl", s.icon);
		o.addProperty("introduction", s.introduction);
		o.addProperty("soldCount", s.soldCount);
		o.addProperty("remainNumber", s.remainNumber);
		o.addProperty("isSell", s.isSell);
		o.addProperty("serviceCheckResult", s.serviceCheckResult);
		o.addProperty("createTime", s.createTime);
		o.addProperty("commentCount", commentsOf(s).size());
		Store.ServicePromotion sp = s.promotion;
		if (sp != null) {
			Store.PromotionConfig c = config(sp.promotionConfigId);
			long now = System.currentTimeMillis();
			JsonObject p = new JsonObject();
			p.addProperty("promotionConfigId", sp.promotionConfigId);
			p.addProperty("name", c == null ? "" : c.name);
			p.addProperty("number", sp.number);
			p.addProperty("leftNumber", Math.max(0, sp.number - sp.used));
			p.addProperty("startTime", sp.startTime);
			p.addProperty("endTime", sp.endTime);
			p.addProperty("finalPrice", c == null ? s.price : s.price * c.priceRate);
			p.addProperty("inTime", now < sp.startTime ? 0 : now <= sp.endTime ? 1 : 2);
			o.add("promotion", p);
		}
		return o;
	}

	/** 1007 with an empty list when the doctor has no services. */
	private BackendServer.Reply getServiceList(Map<String, String> p, Store.Doctor me) {
		JsonArray list = new JsonArray();
		for (Store.Service s : store.services) {
			if (s.doctorId == me.id) {
				list.add(serviceJson(s));
			}
		}
		JsonObject data = new JsonObject();
		data.add("services", list);
		return list.isEmpty() ? new BackendServer.Reply(1007, "暂无服务", data, null) : BackendServer.ok(data);
	}

	private BackendServer.Reply getServiceDetail(Map<String, String> p, Store.Doctor me) {
		Store.Service s = service(me, BackendServer.num(p, "id", 0));
		if (s == null) {
			return BackendServer.fail(3000, "服务不存在");
		}
		JsonObject data = new JsonObject();
		data.add("service", serviceJson(s));
		return BackendServer.ok(data);
	}

	/**
	 * Takes the service's fields from the request; with promotionConfigId (the *Activity forms) it joins that
	 * promotion (places taken are kept when the promotion stays the same), without it any promotion is dropped.
	 */
	private static void fill(Store.Service s, Map<String, String> p) {
		s.name = BackendServer.str(p, "name");
		s.price = Double.parseDouble(BackendServer.str(p, "price"));
		s.serviceTime = BackendServer.num(p, "serviceTime", 0);
		s.label = BackendServer.str(p, "label");
		s.introduction = BackendServer.str(p, "introduction");
		s.icon = BackendServer.str(p, "icon");
		if (!p.containsKey("promotionConfigId")) {
			s.promotion = null;
			return;
		}
		int configId = BackendServer.num(p, "promotionConfigId", 0);
		Store.ServicePromotion sp = new Store.ServicePromotion();
		if (s.promotion != null && s.promotion.promotionConfigId == configId) {
			sp.used = s.promotion.used;
		}
		sp.promotionConfigId = configId;
		sp.number = BackendServer.num(p, "num", 0);
		sp.startTime = time(p, "beginTime");
		sp.endTime = time(p, "endTime");
		s.promotion = sp;
	}

	private static long time(Map<String, String> p, String name) {
		try {
			return Long.parseLong(BackendServer.str(p, name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A new service starts under review and off the shelf. */
	private BackendServer.Reply addService(Map<String, String> p, Store.Doctor me) {
		Store.Service s = new Store.Service();
		try {
			fill(s, p);
		} catch (NumberFormatException e) {
			return BackendServer.fail(3000, "价格格式错误");
		}
		s.id = Store.nextId(store.services, other -> other.id);
		s.doctorId = me.id;
		s.createTime = System.currentTimeMillis();
		store.services.add(s);
		JsonObject data = new JsonObject();
		data.addProperty("id", s.id);
		return BackendServer.ok(data);
	}

	private BackendServer.Reply updateService(Map<String, String> p, Store.Doctor me) {
		Store.Service s = service(me, BackendServer.num(p, "id", 0));
		if (s == null) {
			return BackendServer.fail(3000, "服务不存在");
		}
		try {
			fill(s, p);
		} catch (NumberFormatException e) {
			return BackendServer.fail(3000, "价格格式错误");
		}
		return BackendServer.ok(new JsonObject());
	}

	private BackendServer.Reply resellService(Map<String, String> p, Store.Doctor me) {
		return setSell(p, me, 1);
	}

	private BackendServer.Reply soldoutService(Map<String, String> p, Store.Doctor me) {
		return setSell(p, me, 0);
	}

	private BackendServer.Reply setSell(Map<String, String> p, Store.Doctor me, int isSell) {
		Store.Service s = service(me, BackendServer.num(p, "id", 0));
		if (s == null) {
			return BackendServer.fail(3000, "服务不存在");
		}
		s.isSell = isSell;
		return BackendServer.ok(new JsonObject());
	}

	private BackendServer.Reply deleteService(Map<String, String> p, Store.Doctor me) {
		Store.Service s = service(me, BackendServer.num(p, "id", 0));
		if (s == null) {
			return BackendServer.fail(3000, "服务不存在");
		}
		store.services.remove(s);
		store.comments.removeIf(c -> c.serviceId == s.id);
		return BackendServer.ok(new JsonObject());
	}

	/** All promotions on offer, or with config only that one (config=1 is the free clinic and its explanation). */
	private BackendServer.Reply getPromotionConfigList(Map<String, String> p, Store.Doctor me) {
		int config = BackendServer.num(p, "config", 0);
		JsonArray list = new JsonArray();
		for (Store.PromotionConfig c : store.promotionConfigs) {
			if (config == 0 || c.promotionConfigId == config) {
				JsonObject o = new JsonObject();
				o.addProperty("promotionConfigId", c.promotionConfigId);
				o.addProperty("name", c.name);
				o.addProperty("image", c.image);
				o.addProperty("content", c.content);
				list.add(o);
			}
		}
		JsonObject data = new JsonObject();
		data.add("promotionConfigList", list);
		return BackendServer.ok(data);
	}

	private BackendServer.Reply getServiceComment(Map<String, String> p, Store.Doctor me) {
		Store.Service s = service(me, BackendServer.num(p, "serviceId", 0));
		return comments(s == null ? new ArrayList<>() : commentsOf(s), p, me);
	}

	private BackendServer.Reply getAllComment(Map<String, String> p, Store.Doctor me) {
		List<Store.Comment> list = new ArrayList<>();
		for (Store.Comment c : store.comments) {
			if (service(me, c.serviceId) != null) {
				list.add(c);
			}
		}
		return comments(list, p, me);
	}

	/** One page of reviews, newest first, each with its replies oldest first. */
	private BackendServer.Reply comments(List<Store.Comment> list, Map<String, String> p, Store.Doctor me) {
		list.sort(Comparator.comparingLong((Store.Comment c) -> c.time).reversed());
		return BackendServer.page(list, p, "comments", c -> {
			Store.Customer cu = store.customer(c.customerId);
			Store.Link link = store.link(me.id, c.customerId);
			String remarkName = Store.remarkName(link);
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("doctorId", me.id);
			o.addProperty("customerId", c.customerId);
			o.addProperty("doctorServiceId", c.serviceId);
			o.addProperty("name", cu.name);
			o.addProperty("remarkName", remarkName);
			o.addProperty("avatar", cu.avatar);
			o.addProperty("content", c.content);
			o.addProperty("time", c.time);
			JsonArray additionals = new JsonArray();
			for (Store.Additional a : c.additionals) {
				JsonObject ao = new JsonObject();
				ao.addProperty("id", a.id);
				ao.addProperty("commentId", c.id);
				ao.addProperty("content", a.content);
				ao.addProperty("sendDirection", a.sendDirection);
				ao.addProperty("time", a.time);
				ao.addProperty("doctorId", me.id);
				ao.addProperty("customerId", c.customerId);
				ao.addProperty("name", cu.name);
				ao.addProperty("remarkName", remarkName);
				additionals.add(ao);
			}
			o.add("additionals", additionals);
			return o;
		});
	}

	/** Appends the doctor's reply to a review of one of the doctor's services; data.id is the reply's id. */
	private BackendServer.Reply additionalComment(Map<String, String> p, Store.Doctor me) {
		int commentId = BackendServer.num(p, "commentId", 0);
		Store.Comment comment = null;
		int lastId = 0;
		for (Store.Comment c : store.comments) {
			if (c.id == commentId && service(me, c.serviceId) != null) {
				comment = c;
			}
			for (Store.Additional a : c.additionals) {
				lastId = Math.max(lastId, a.id);
			}
		}
		if (comment == null) {
			return BackendServer.fail(3000, "评论不存在");
		}
		Store.Additional a = new Store.Additional();
		a.id = lastId + 1;
		a.sendDirection = 1;
		a.content = BackendServer.str(p, "content");
		a.time = System.currentTimeMillis();
		comment.additionals.add(a);
		JsonObject data = new JsonObject();
		data.addProperty("id", a.id);
		return BackendServer.ok(data);
	}
}
