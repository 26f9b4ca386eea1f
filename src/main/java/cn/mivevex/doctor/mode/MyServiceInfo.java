/*
 * Wraps a status code, message and Data holding a list of Services, each a priced record with
 * photo URLs, sales counts and a nested Promotion that may be null.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class MyServiceInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;

    public class Data implements BaseEntity {

        public List<Services> services;
    }

    public class Services implements BaseEntity {

        public int id;
        public String name;
        /**
         * price is a double; updateTime and createTime are Long and may be null.
         */
        public double price;
        public String photoUrl;
        public String label;
        public String blurPhotoUrl;
        public String blackPhotoUrl;
        public Long updateTime;
        public int serviceCheckResult;//服务审核结果
        public String icon;
        public int soldCount;
        public int isSell;//出售状态
        public int remainNumber;
        public int serviceTime;
        public String introduction;
        public Long createTime;
        public Promotion promotion;
    }
}
