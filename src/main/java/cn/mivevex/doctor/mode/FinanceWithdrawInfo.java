/*
 * Wraps one page of finance records: a status code, message, Page and Data holding a FinanceInfos
 * list. Unlike the same-named class in DoctorBillInfo, these records carry checkResult,
 * checkerAdminId, checkTime and bankIconUrl, and expose state as a public field.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class FinanceWithdrawInfo implements BaseEntity{

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Data implements BaseEntity {

        public List<FinanceInfos> financeInfos;
    }

    public class FinanceInfos implements BaseEntity {

        public int id;
        public Long time;
        public String tradeOrderNo;
        public int doctorId;
        public String tradeType;
        public String memo;
        public double financeMoney;
        public int serviceRecordId;
        public int type;
        public String bank;
        public String account;
        public String accountKey;
        public int block;
        public int checkResult;
        public int checkerAdminId;
        /**
         * checkTime and time are Long and may be null, while the int fields read 0 when unset.
         */
        public Long checkTime;
        public int state;
        public String bankIconUrl;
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
