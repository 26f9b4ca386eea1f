package cn.mivevex.doctor.mode;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One conversation of the message list: the customer and the last message. From the server
 * (MsgInfo) and stored in the local DB under its own key localId.
 */
public class MessageRecords implements BaseEntity {

	@Id
	private int localId;
	private int doctorId;
	private int customerId;
	private String name;
	private String nickName;
	private String remarkName;
	private String avatar;
	private Long time;
	private String lastMessage;
	private String type;
	private int unReadMessageCount;
	/**
	 * When the customer's name and avatar were last fetched (client side).
	 */
	private Long lastUpdataTime;
	/**
	 * End of the paid service period; null or 0 = unpaid.
	 */
	private Long serviceOutData;
	private String systemType;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getRemarkName() {
		return remarkName;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	public Long getLastUpdataTime() {
		return lastUpdataTime;
	}

	public void setLastUpdataTime(Long lastUpdataTime) {
		this.lastUpdataTime = lastUpdataTime;
	}

	public Long getServiceOutData() {
		return serviceOutData;
	}

	public void setServiceOutData(Long serviceOutData) {
		this.serviceOutData = serviceOutData;
	}
}
