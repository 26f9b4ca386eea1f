/*
 * Holds a status code, message and a Data payload listing DrugList entries along with an int
 * maxOrder.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

/**
 * 所有药方是否存在的实体类
 *
 */
public class AllDrugsInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;

    public class Data implements BaseEntity {

        public List<DrugList> drugList;
        public int maxOrder;
    }

}
