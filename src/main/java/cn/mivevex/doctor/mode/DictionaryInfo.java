/*
 * Wraps a status code, message and Data whose list holds DictionaryList rows, each with an int id
 * plus code, pcode, name, memo and iconUrl strings.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class DictionaryInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public class Data implements BaseEntity {

        public List<DictionaryList> dictionaryList;
    }

    public class DictionaryList implements BaseEntity {

        public String iconUrl;
        public String name;
        public String memo;
        public int id;
        public String code;
        public String pcode;
    }


}
