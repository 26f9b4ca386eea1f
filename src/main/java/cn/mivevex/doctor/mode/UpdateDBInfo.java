/*
 * Wraps a status code, message and Data listing Customers; unlike its siblings it does not
 * implement BaseEntity, so it is not Serializable.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

/**
 * 同步用户信息的数据保持的实体类
 */
public class UpdateDBInfo {

    public int code;
    public Data data;
    public String msg;
    public class Data {

        public List<Customers> customers;
    }

    public class Customers {
        public String avatar;
        public String name;
        public String remarkName;
        public int id;
        public Long updateTime;
        public Long endTime;
        public String nickname;
    }

}
