/*
 * Holds a status code, message text, a Page of paging and sort fields, and Data whose messages
 * list carries MessageRecords.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class MsgInfo implements BaseEntity{

    public int code;
    public String msg;
    public Page page;
    public Data data;

    public class Page implements BaseEntity{

        public int no;
        public int total;
        public int size;
        public int totalPage;
        public String sort;
        public String order;
    }

    public class Data {

        public List<MessageRecords> messages;
    }


}
