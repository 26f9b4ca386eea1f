// Stand-in for the app's server, written for this project: the doctor's consultation hours.
package backend;

import java.util.Map;

final class WorkTimeCalls {

	private final Store store;

	WorkTimeCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
