// Stand-in for the app's server, written for this project: taking free cases and the patients' names for pushed messages.
package backend;

import java.util.Map;

final class InquiryCalls {

	private final Store store;

	InquiryCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
