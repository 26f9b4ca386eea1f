/*
 * Wraps one page of finance records: a status code, message, a Page of numbering and sort
 * settings, and Data holding a list of FinanceInfos. All nested classes are non-static inner
 * classes, so building one needs an enclosing DoctorBillInfo instance.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class DoctorBillInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Data implements BaseEntity {

        public List<FinanceInfos> financeInfos;
    }

    public class FinanceInfos implements BaseEntity {

        public int id;
        public String bank;
        public String account;
        public String accountKey;
        public int doctorId;
        public int type;
        public String tradeType;
        public String tradeOrderNo;
        public String memo;
        public double financeMoney;
        public int block;
        public Long time;
        public int financeCheckResult;
        public int serviceRecordId;
        public String serviceName;
        public int customerId;
        public String customerName;
        public String remarkName;
        public String avatar;
        /**
         * state is the only private field here, read and written through getState and setState,
         * while every other field is public.
         */
        private int state;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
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
