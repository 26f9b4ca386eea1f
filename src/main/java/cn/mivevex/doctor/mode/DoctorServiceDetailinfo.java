/*
 * Holds one service nested as data.service, together with its Promotion. Price and serviceTime are
 * boxed and can be null, while id, isSell and the comment and sold counts are primitives that
 * default to 0. Name, icon, introduction, label, price, serviceTime, isSell and promotion have
 * setters; id, photoUrl, commentCount and soldCount are read-only.
 */
package cn.mivevex.doctor.mode;

/**
 * One service of the doctor, from getServiceDetail.
 */
public class DoctorServiceDetailinfo implements BaseEntity {

	public Data data;

	public class Data implements BaseEntity {

		public ServiceDetail service;
	}

	public class ServiceDetail implements BaseEntity {

		private int id;
		private String name;
		private String icon;
		private String photoUrl;
		private String introduction;
		/**
		 * Comma separated.
		 */
		private String label;
		/**
		 * A Double rather than a double, so a null price must be checked before arithmetic;
		 * unboxing null throws NullPointerException.
		 */
		private Double price;
		/**
		 * Days.
		 */
		private Integer serviceTime;
		/**
		 * 0 off the shelf, 1 on sale.
		 */
		private int isSell;
		private int commentCount;
		private int soldCount;
		/**
		 * Stays null until it is set, so callers check it before reading promotion fields.
		 */
		private Promotion promotion;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getPhotoUrl() {
			return photoUrl;
		}

		public String getIntroduction() {
			return introduction;
		}

		public void setIntroduction(String introduction) {
			this.introduction = introduction;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public Double getPrice() {
			return price;
		}

		public void setPrice(Double price) {
			this.price = price;
		}

		public Integer getServiceTime() {
			return serviceTime;
		}

		public void setServiceTime(Integer serviceTime) {
			this.serviceTime = serviceTime;
		}

		public int getIsSell() {
			return isSell;
		}

		public void setIsSell(int isSell) {
			this.isSell = isSell;
		}

		public int getCommentCount() {
			return commentCount;
		}

		public int getSoldCount() {
			return soldCount;
		}

		public Promotion getPromotion() {
			return promotion;
		}

		public void setPromotion(Promotion promotion) {
			this.promotion = promotion;
		}
	}
}
