/*
 * Holds the doctor profile nested as data.doctor. id, name, sex, title, certificate number and
 * URL, pushId and comment count have getters only. Avatar, introduction, hospital, bank card,
 * opening bank, both check results and expertise area also have setters, so they can be updated on
 * the held object in place.
 */
package cn.mivevex.doctor.mode;

/**
 * The logged-in doctor, from the login and getDoctorInfo answers.
 */
public class DoctorInfo implements BaseEntity {

	public Data data;

	/**
	 * Inner classes, so a Doctor instance is tied to an enclosing DoctorInfo.
	 */
	public class Data implements BaseEntity {

		public Doctor doctor;
	}

	public class Doctor implements BaseEntity {

		/**
		 * A primitive int, so a Doctor that was never filled reads id 0.
		 */
		private int id;
		private String name;
		private String avatar;
		/**
		 * 0 unknown, 1 male, 2 female.
		 */
		private int sex;
		private String title;
		private String introduction;
		private String hospital;
		/**
		 * Constants.CHECKING / CHECK_SUCCESS / CHECK_FAIL.
		 */
		private int hospitalCheckResult;
		private String bankCard;
		private int bankCheckResult;
		private String openingBank;
		private String certificateNumber;
		private String certificateUrl;
		/**
		 * Comma separated.
		 */
		private String expertiseArea;
		private String pushId;
		private int commentCount;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAvatar() {
			return avatar;
		}

		/**
		 * Setters change this object in place; IDRApplication.getDoctor returns the same stored
		 * reference, so every caller that holds it sees the change.
		 */
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public int getSex() {
			return sex;
		}

		public String getTitle() {
			return title;
		}

		public String getIntroduction() {
			return introduction;
		}

		public void setIntroduction(String introduction) {
			this.introduction = introduction;
		}

		public String getHospital() {
			return hospital;
		}

		public void setHospital(String hospital) {
			this.hospital = hospital;
		}

		public int getHospitalCheckResult() {
			return hospitalCheckResult;
		}

		public void setHospitalCheckResult(int hospitalCheckResult) {
			this.hospitalCheckResult = hospitalCheckResult;
		}

		public String getBankCard() {
			return bankCard;
		}

		public void setBankCard(String bankCard) {
			this.bankCard = bankCard;
		}

		public int getBankCheckResult() {
			return bankCheckResult;
		}

		public void setBankCheckResult(int bankCheckResult) {
			this.bankCheckResult = bankCheckResult;
		}

		public String getOpeningBank() {
			return openingBank;
		}

		public void setOpeningBank(String openingBank) {
			this.openingBank = openingBank;
		}

		public String getCertificateNumber() {
			return certificateNumber;
		}

		public String getCertificateUrl() {
			return certificateUrl;
		}

		public String getExpertiseArea() {
			return expertiseArea;
		}

		public void setExpertiseArea(String expertiseArea) {
			this.expertiseArea = expertiseArea;
		}

		public String getPushId() {
			return pushId;
		}

		public int getCommentCount() {
			return commentCount;
		}
	}
}
