/*
 * Holds one page of past solutions. data.solutions lists them, each with its times, advice text
 * and drugs, and page.totalPage gives the page count. Drugs can also be built in code with the
 * six-argument constructor, after which amount is the only field that can change.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

/**
 * A customer's past prescriptions (solutions), one page at a time.
 */
public class HistoryCaseInfo implements BaseEntity {

	public Data data;
	public Page page;

	public class Page implements BaseEntity {

		public int totalPage;
	}

	public class Data implements BaseEntity {

		public List<Solutions> solutions;
	}

	public class Solutions implements BaseEntity {

		/**
		 * Boxed Longs, so either time may be null and must be checked before unboxing.
		 */
		public Long createTime;
		public Long nextConsultationTime;
		public String attention;
		public String enjoin;
		public List<Drugs> drugs;
	}

	public class Drugs implements BaseEntity {

		private int drugId;
		private double amount;
		private String name;
		private String unit;
		private String drugTypeCode;
		/**
		 * 0 = no limit.
		 */
		private double maxDosage;

		/**
		 * Leaves the ids and amounts at 0 and the strings null.
		 */
		public Drugs() {
		}

		/**
		 * Copies the six values as given, with no range check; passing a maxDosage of 0 keeps its
		 * meaning of no limit.
		 */
		public Drugs(int drugId, double amount, String name, String unit, String drugTypeCode, double maxDosage) {
			this.drugId = drugId;
			this.amount = amount;
			this.name = name;
			this.unit = unit;
			this.drugTypeCode = drugTypeCode;
			this.maxDosage = maxDosage;
		}

		public int getDrugId() {
			return drugId;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public String getName() {
			return name;
		}

		public String getUnit() {
			return unit;
		}

		public String getDrugTypeCode() {
			return drugTypeCode;
		}

		public double getMaxDosage() {
			return maxDosage;
		}
	}
}
