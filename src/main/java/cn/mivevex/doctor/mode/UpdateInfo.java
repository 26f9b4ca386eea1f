package cn.mivevex.doctor.mode;

/**
 * A customer whose name and avatar are asked for, with the time they were last fetched.
 */
public class UpdateInfo implements BaseEntity {

	private int id;
	private Long time;

	public void setId(int id) {
		this.id = id;
	}

	public void setTime(Long time) {
		this.time = time;
	}
}
