/*
 * Wraps one page of ServiceTimes: a status code, message, Page and Data holding the list, each
 * entry a name, serviceMirrorId and a time range.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class SelectServiceTimeInfo  implements BaseEntity{

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Data implements BaseEntity {

        public List<ServiceTimes> serviceTimes;
    }

    public class ServiceTimes implements BaseEntity {
        public String name;
        public int serviceMirrorId;
        /**
         * endTime and startTime are Long and may be null when not supplied.
         */
        public Long endTime;
        public Long startTime;
    }

    public class Page implements BaseEntity {

        public int no;
        public int total;
        public int size;
        public int totalPage;
        public String sort;
        public String order;
    }
}
