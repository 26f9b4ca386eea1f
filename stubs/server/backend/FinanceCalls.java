// Stand-in for the app's server, written for this project: the doctor's balance, withdrawals, bills and refunds.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A withdrawal is a bill of type 1 (financeCheckResult 0 pending, 1 paid out, 2 failed); its amount stays blocked
 * until it is checked. Income bills carry the purchase's state, which a refund moves on.
 */
final class FinanceCalls {

	private final Store store;

	FinanceCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/getFinanceInfo", this::getFinanceInfo);
		routes.put("/api/doctor/withdraw", this::withdraw);
		routes.put("/api/doctor/getFinanceWithdrawList", this::getFinanceWithdrawList);
		routes.put("/api/doctor/getFinanceList", this::getFinanceList);
		routes.put("/api/doctor/refund", this::refund);
	}

	/** data.financeInfo: the balances and the bound card (account "" = none); accountKey is the holder's name. */
	private BackendServer.Reply getFinanceInfo(Map<String, String> p, Store.Doctor me) {
		JsonObject info = new JsonObject();
		info.addProperty("money", me.money);
		info.addProperty("blockMoney", me.blockMoney);
		info.addProperty("account", me.bankCard == null ? "" : me.bankCard);
		info.addProperty("accountKey", me.name);
		info.addProperty("bank", me.openingBank == null ? "" : me.openingBank);
		info.addProperty("bankIconUrl", bankIcon(me.openingBank));
		info.addProperty("bankCheckResult", me.bankCheckResult);
		JsonObject data = new JsonObject();
		data.add("financeInfo", info);
		return BackendServer.ok(data);
	}

	/** Moves money to blockMoney and adds a pending withdrawal; answers the new financeInfo. 5002 above the balance. */
	private BackendServer.Reply withdraw(Map<String, String> p, Store.Doctor me) {
		double money;
		try {
			money = Double.parseDouble(BackendServer.str(p, "money"));
		} catch (NumberFormatException e) {
			return BackendServer.fail(5002, "提现金额错误");
		}
		if (!(money > 0) || money > me.money) {
			return BackendServer.fail(5002, "超额提现");
		}
		me.money = cents(me.money - money);
		me.blockMoney = cents(me.blockMoney + money);
		Store.Bill b = new Store.Bill();
		b.id = Store.nextId(store.bills, other -> other.id);
		b.doctorId = me.id;
		b.type = 1;
		b.financeMoney = money;
		b.time = System.currentTimeMillis();
		b.bank = me.openingBank;
		store.bills.add(b);
		return getFinanceInfo(p, me);
	}

	/** data.financeInfos: the doctor's withdrawals, newest first, paged. */
	private BackendServer.Reply getFinanceWithdrawList(Map<String, String> p, Store.Doctor me) {
		List<Store.Bill> list = bills(me, -1, true);
		return BackendServer.page(list, p, "financeInfos", b -> {
			JsonObject o = new JsonObject();
			o.addProperty("id", b.id);
			o.addProperty("type", b.type);
			o.addProperty("bank", b.bank);
			o.addProperty("bankIconUrl", bankIcon(b.bank));
			o.addProperty("financeMoney", b.financeMoney);
			o.addProperty("checkResult", b.financeCheckResult);
			o.addProperty("time", b.time);
			return o;
		});
	}

	/** data.financeInfos: all the doctor's bills, or one customer's when customerId is sent, newest first, paged. */
	private BackendServer.Reply getFinanceList(Map<String, String> p, Store.Doctor me) {
		int customerId = BackendServer.str(p, "customerId").isEmpty() ? -1 : BackendServer.num(p, "customerId", 0);
		return BackendServer.page(bills(me, customerId, false), p, "financeInfos", b -> bill(b, me));
	}

	/**
	 * state 1 on a paid (2) or refund-asked (5) bill refunds it: state 6, the money leaves the balance and the
	 * service ends now; state 0 on a refund-asked bill refuses: state 8. Either way the doctor's message about it
	 * is stored; data has its messageId and the customer's service end.
	 */
	private BackendServer.Reply refund(Map<String, String> p, Store.Doctor me) {
		int id = BackendServer.num(p, "id", 0);
		int state = BackendServer.num(p, "state", -1);
		boolean agree = state == 1;
		Store.Bill b = null;
		for (Store.Bill x : store.bills) {
			if (x.id == id && x.doctorId == me.id && x.type != 1) {
				b = x;
			}
		}
		if (b == null || !(agree && (b.state == 2 || b.state == 5) || state == 0 && b.state == 5)) {
			return BackendServer.fail(4030, "该账单不能退款");
		}
		String type = !agree ? "refuse_refund" : b.state == 2 ? "initiative_refund" : "confirm_refund";
		Store.Link link = store.link(me.id, b.customerId);
		if (agree) {
			b.state = 6;
			me.money = cents(me.money - b.financeMoney);
			if (link != null) {
				link.endTime = Math.min(link.endTime, System.currentTimeMillis());
			}
		} else {
			b.state = 8;
		}
		Store.Msg m = store.addMessage(me.id, b.customerId, 1, type, type);
		JsonObject data = new JsonObject();
		data.addProperty("messageId", m.id);
		data.addProperty("endTime", link == null ? m.time : link.endTime);
		return BackendServer.ok(data);
	}

	private JsonElement bill(Store.Bill b, Store.Doctor me) {
		JsonObject o = new JsonObject();
		o.addProperty("id", b.id);
		o.addProperty("doctorId", b.doctorId);
		o.addProperty("type", b.type);
		o.addProperty("serviceName", b.serviceName);
		o.addProperty("financeMoney", b.financeMoney);
		o.addProperty("time", b.time);
		o.addProperty("state", b.state);
		o.addProperty("financeCheckResult", b.financeCheckResult);
		o.addProperty("tradeType", b.tradeType);
		o.addProperty("tradeOrderNo", b.tradeOrderNo);
		if (b.type == 1) {
			o.addProperty("avatar", bankIcon(b.bank));
			o.addProperty("bank", b.bank);
			o.addProperty("accountKey", me.name);
		} else {
			Store.Customer c = store.customer(b.customerId);
			Store.Link link = store.link(me.id, b.customerId);
			o.addProperty("customerId", c.id);
			o.addProperty("customerName", c.name);
			o.addProperty("remarkName", Store.remarkName(link));
			o.addProperty("avatar", c.avatar);
		}
		return o;
	}

	/** The doctor's bills (only withdrawals, or those of one customer unless customerId is -1), newest first. */
	private List<Store.Bill> bills(Store.Doctor me, int customerId, boolean withdrawals) {
		List<Store.Bill> list = new ArrayList<>();
		for (Store.Bill b : store.bills) {
			if (b.doctorId == me.id && (!withdrawals || b.type == 1) && (customerId == -1 || (b.type != 1 && b.customerId == customerId))) {
				list.add(b);
			}
		}
		list.sort(Comparator.comparingLong((Store.Bill b) -> b.time).thenComparingInt(b -> b.id).reversed());
		return list;
	}

	/** The BANK dictionary's icon for a bank name, "" if none. */
	private String bankIcon(String bank) {
		if (store.dictionaries.has("BANK")) {
			for (JsonElement e : store.dictionaries.getAsJsonArray("BANK")) {
				if (e.getAsJsonObject().get("name").getAsString().equals(bank)) {
					return e.getAsJsonObject().get("iconUrl").getAsString();
				}
			}
		}
		return "";
	}

	private static double cents(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
