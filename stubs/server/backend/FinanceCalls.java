// Stand-in for the app's server, written for this project: the doctor's balance, withdrawals, bills and refunds.
package backend;

import java.util.Map;

final class FinanceCalls {

	private final Store store;

	FinanceCalls(Store store) {
		this.store = store;
	}

	void register(Map<String, BackendServer.Call> routes) {
	}
}
