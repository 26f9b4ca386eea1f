/*
 * Holds a customer-info answer nested as data.customer. The profile exposes getters but no
 * setters.
 */
package cn.mivevex.doctor.mode;

/**
 * A customer's profile as the doctor sees it, with refund and purchase counts.
 */
public class CustomerInfo implements BaseEntity {

	public Data data;

	/**
	 * Data and Customer are inner, non-static classes, so each instance belongs to an enclosing
	 * CustomerInfo.
	 */
	public class Data implements BaseEntity {

		public Customer customer;
	}

	public class Customer implements BaseEntity {

		private String avatar;
		private String name;
		/**
		 * 0 unknown, 1 male, 2 female.
		 */
		private int sex;
		/**
		 * Boxed Long, so an unset birthday is null rather than 0 and must be checked before
		 * unboxing.
		 */
		private Long birthday;
		private String weight;
		private String height;
		private String work;
		private String remarkName;
		/**
		 * The three refund counts and buyServiceCount are primitives, so they read 0 when never
		 * set.
		 */
		private int refundedCount;
		private int refundingCount;
		private int refundRefusedCount;
		private int buyServiceCount;

		public String getAvatar() {
			return avatar;
		}

		public String getName() {
			return name;
		}

		public int getSex() {
			return sex;
		}

		public Long getBirthday() {
			return birthday;
		}

		public String getWeight() {
			return weight;
		}

		public String getHeight() {
			return height;
		}

		public String getWork() {
			return work;
		}

		public String getRemarkName() {
			return remarkName;
		}

		public int getRefundedCount() {
			return refundedCount;
		}

		public int getRefundingCount() {
			return refundingCount;
		}

		public int getRefundRefusedCount() {
			return refundRefusedCount;
		}

		public int getBuyServiceCount() {
			return buyServiceCount;
		}
	}
}
