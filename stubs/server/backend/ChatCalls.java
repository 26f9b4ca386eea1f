// Stand-in for the app's server, written for this project: the chat of a consultation: sending, a patient's history and profile, remark names.
package backend;

import java.util.Map;

final class ChatCalls {

	private final Store store;

	ChatCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
