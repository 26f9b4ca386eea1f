// Stand-in for the app's server, written for this project: the case and prescription tabs of a consultation.
package backend;

import java.util.Map;

final class CaseCalls {

	private final Store store;

	CaseCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
