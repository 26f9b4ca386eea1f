// Stand-in for the app's server, written for this project: the Me tab's calls: profile edits, password, logout, feedback.
package backend;

import java.util.Map;

final class ProfileCalls {

	private final Store store;

	ProfileCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
