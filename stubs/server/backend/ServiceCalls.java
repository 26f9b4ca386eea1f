// Stand-in for the app's server, written for this project: the doctor's services, promotions and comments.
package backend;

import java.util.Map;

final class ServiceCalls {

	private final Store store;

	ServiceCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
