/*
 * Holds a customer's case history as data.info, a basic profile, and data.timelines, a list of
 * days. Each TimeLine has a Long day, its counts and a list of TimeLineData entries. One
 * TimeLineData class carries the fields of all three entry types, with type telling them apart.
 * Entries can hold question Items with Options and a list of Drugs.
 */
package cn.mivevex.doctor.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's case as day timelines: each day holds traces, solutions and cases.
 */
public class DoctorTimeLinesInfo implements BaseEntity {

	public Data data;

	public class Data implements BaseEntity {

		public Info info;
		public List<TimeLine> timelines;

		/**
		 * Replacing the list swaps the reference, so code that kept the old list still sees the
		 * old days.
		 */
		public void setTimelines(List<TimeLine> timelines) {
			this.timelines = timelines;
		}
	}

	public class Info implements BaseEntity {

		/**
		 * Boxed Long, so it may be null, unlike sex, which is a primitive and reads 0 (unknown)
		 * when unset.
		 */
		public Long birthday;
		/**
		 * 0 unknown, 1 male, else female.
		 */
		public int sex;
		public String work;
		public String height;
		public String weight;
	}

	public class TimeLine implements BaseEntity {

		/**
		 * The day, as local midnight.
		 */
		public Long time;
		/**
		 * [0] trace count; [1] and [2] pick the day's colour.
		 */
		public List<Integer> counts;
		public List<TimeLineData> data;

		public void setTime(Long time) {
			this.time = time;
		}

		public void setCounts(List<Integer> counts) {
			this.counts = counts;
		}

		public void setData(List<TimeLineData> data) {
			this.data = data;
		}
	}

	public class TimeLineData implements BaseEntity {

		public int id;
		/**
		 * "trace", "solution" or "case".
		 */
		public String type;
		public String content;
		public String description;
		public List<String> descriptionPhotoUrls;
		public String solution;
		/**
		 * Declared as ArrayList rather than List, unlike the other lists here, so only an
		 * ArrayList can be assigned.
		 */
		public ArrayList<Items> items;
		public List<Drugs> drugs;
		public Long createTime;
		public Long nextConsultationTime;
		public String attention;
		public String enjoin;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}

	public class Items implements BaseEntity {

		public String itemName;
		public String question;
		/**
		 * 1 = shown.
		 */
		public int isShow;
		public List<Option> options;
	}

	public class Option implements BaseEntity {

		/**
		 * 0 = free text in optionName.
		 */
		public int optionId;
		public String optionName;
		/**
		 * A primitive boolean, so it is false unless set.
		 */
		public boolean isSelect;
	}

	public class Drugs implements BaseEntity {

		public String name;
		/**
		 * A double, so a fractional dose such as 0.5 keeps its fraction.
		 */
		public double amount;
		public String unit;
	}
}
