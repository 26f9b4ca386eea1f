/*
 * Wraps one page of customers: a status code, message, Page and Data holding Customers, each with
 * avatar, name, remark name, description, endTime and customerId.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class PatientInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Page implements BaseEntity {

        public int no;
        public int total;
        public int size;
        public int totalPage;
        public String sort;
        public String order;
    }

    public class Data {

        public List<Customers> customers;
    }

    public class Customers implements BaseEntity {

        public String avatar;
        public String name;
        public String remarkName;
        public String description;
        /**
         * endTime is a Long and may be null, while customerId defaults to 0.
         */
        public Long endTime;
        public int customerId;

    }
}
