/*
 * Wraps a status code, message and Data holding one FinanceInfo, where money and blockMoney are
 * doubles next to bank and account strings and an int bankCheckResult.
 */
package cn.mivevex.doctor.mode;

public class DoctorAccountInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public class Data implements BaseEntity {

        public FinanceInfo financeInfo;
    }

    public class FinanceInfo implements BaseEntity {

        public String account;
        public String accountKey;
        public String bankIconUrl;
        public String bank;
        public double money;
        public double blockMoney;
        public int bankCheckResult;


    }
}
