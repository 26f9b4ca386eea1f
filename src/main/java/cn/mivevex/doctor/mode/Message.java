/*
 * Holds one chat message: the doctor and customer, the content, the type, the direction and the
 * sending state. Most fields have both a getter and a setter. deviceType, versionCode, imageWidth,
 * imageHeight and des have setters only. localId, adminId and systemType have no accessor here, so
 * this class never reads or changes them.
 */
package cn.mivevex.doctor.mode;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One chat message, from the server (MessageInfo) and stored in the local DB. The DB key is
 * localId, so id can hold the server message id: 0 for a message still being sent, set once the
 * server answers.
 */
public class Message implements BaseEntity {

	@Id
	private int localId;
	private int id;
	private int doctorId;
	private int customerId;
	private String customerName;
	private String customerAvatar;
	private String recordContent;
	/**
	 * Boxed Long, so an unset time is null, and unboxing it without a check throws.
	 */
	private Long time;
	/**
	 * 1 doctor to patient, 2 patient to doctor.
	 */
	private int sendDirection;
	private String type;
	/**
	 * 0 sending, 1 sent, 2 failed.
	 */
	private int state;
	private int deviceType;
	private int versionCode;
	/**
	 * The image size is kept as float and has no getters here, only setters.
	 */
	private float imageWidth;
	private float imageHeight;
	private float voiceLength;
	/**
	 * Image urls joined by ";".
	 */
	private String cases;
	/**
	 * Public, unlike the other fields, and it also has a setter, so it can be written either way.
	 */
	public String des;
	private int adminId;
	private String systemType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerAvatar() {
		return customerAvatar;
	}

	public void setCustomerAvatar(String customerAvatar) {
		this.customerAvatar = customerAvatar;
	}

	public String getRecordContent() {
		return recordContent;
	}

	public void setRecordContent(String recordContent) {
		this.recordContent = recordContent;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public int getSendDirection() {
		return sendDirection;
	}

	public void setSendDirection(int sendDirection) {
		this.sendDirection = sendDirection;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setImageWidth(float imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(float imageHeight) {
		this.imageHeight = imageHeight;
	}

	public float getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(float voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getCases() {
		return cases;
	}

	public void setCases(String cases) {
		this.cases = cases;
	}

	public void setDes(String des) {
		this.des = des;
	}
}
