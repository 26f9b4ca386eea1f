// Stand-in for the app's server, written for this project: the Me tab's calls: profile edits, password, logout, feedback.
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

final class ProfileCalls {

	private final Store store;

	ProfileCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
		routes.put("/api/doctor/updateDoctorInfo", this::updateDoctorInfo);
		routes.put("/api/doctor/updatePassword", this::updatePassword);
		routes.put("/api/doctor/logout", this::logout);
		routes.put("/api/doctor/addFeedback", this::addFeedback);
	}

	/**
	 * Sets the fields that were sent (a missing one stays as it is); a changed hospital sends its check back to 0
	 * (in review), as does a changed bank card or opening bank for the bank check.
	 */
	private BackendServer.Reply updateDoctorInfo(Map<String, String> p, Store.Doctor me) {
		String hospital = sent(p, "hospital", me.hospital);
		String bankCard = sent(p, "bankCard", me.bankCard);
		String openingBank = sent(p, "openingBank", me.openingBank);
		if (!hospital.equals(me.hospital)) {
			me.hospitalCheckResult = 0;
		}
		if (!bankCard.equals(me.bankCard) || !openingBank.equals(me.openingBank)) {
			me.bankCheckResult = 0;
		}
		me.hospital = hospital;
		me.bankCard = bankCard;
		me.openingBank = openingBank;
		me.avatar = sent(p, "avatar", me.avatar);
		me.name = sent(p, "name", me.name);
		me.sex = BackendServer.num(p, "sex", me.sex);
		me.title = sent(p, "title", me.title);
		me.introduction = sent(p, "introduction", me.introduction);
		me.expertiseArea = sent(p, "expertiseArea", me.expertiseArea);
		return BackendServer.ok(new JsonObject());
	}

	/** The parameter's value if it was sent (a bare name counts as ""), else the old value. */
	private static String sent(Map<String, String> p, String name, String old) {
		return p.containsKey(name) ? BackendServer.str(p, name) : old == null ? "" : old;
	}

	/** oldPassword and password come plain; 4016 when the old one is wrong. */
	private BackendServer.Reply updatePassword(Map<String, String> p, Store.Doctor me) {
		if (!me.password.equals(BackendServer.str(p, "oldPassword"))) {
			return BackendServer.fail(4016, "原密码错误");
		}
		me.password = BackendServer.str(p, "password");
		return BackendServer.ok(new JsonObject());
	}

	/** Ends the session: the doctor calls answer HTTP 403 until the next login. */
	private BackendServer.Reply logout(Map<String, String> p, Store.Doctor me) {
		store.currentDoctorId = 0;
		return BackendServer.ok(new JsonObject());
	}

	private BackendServer.Reply addFeedback(Map<String, String> p, Store.Doctor me) {
		Store.Feedback f = new Store.Feedback();
		f.doctorId = me.id;
		f.versionCode = BackendServer.num(p, "versionCode", 0);
		f.content = BackendServer.str(p, "content");
		f.imei = BackendServer.str(p, "imei");
		f.time = System.currentTimeMillis();
		store.feedbacks.add(f);
		return BackendServer.ok(new JsonObject());
	}
}
