/*
 * Wraps a status code, message and Data holding two lists, onlineRecycleTimes and onlineTimes,
 * whose entries share the same Long date, String times and Integer recycle fields.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class WorkTimeInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public class Data implements BaseEntity {

        public List<OnlineRecycleTimes> onlineRecycleTimes;

        public List<OnlineTimes> onlineTimes;
    }

    public class OnlineRecycleTimes implements BaseEntity {

        public Long date;
        public String times;
        public Integer recycle;
    }

    public class OnlineTimes implements BaseEntity {
        /**
         * The only constructor needs all three values and an enclosing WorkTimeInfo, as in
         * info.new OnlineTimes(...).
         */
        public OnlineTimes(Long date, String times, Integer recycle) {
            this.date = date;
            this.times = times;
            this.recycle = recycle;
        }

        public Long date;
        public String times;
        public Integer recycle;
    }
}
