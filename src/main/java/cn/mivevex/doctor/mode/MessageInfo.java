/*
 * Wraps a page of Message items: a status code, message text, a Page of numbering and sort fields,
 * and Data holding the list.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class MessageInfo implements BaseEntity {

    public int code;
    public String msg;
    public Data data;
    public Page page;
    public class Page implements BaseEntity{

        public int no;
        public int total;
        public int size;
        public int totalPage;
        public String order;
        public String sort;
    }

    public class Data implements BaseEntity {

        public List<Message> messages;
    }

}
