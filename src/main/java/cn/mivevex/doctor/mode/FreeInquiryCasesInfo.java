/*
 * Wraps one page of cases: a status code, message, Page and Data holding a list of Cases, each a
 * flat record with customer and doctor ids, personal fields, description, solution, state and
 * version.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class FreeInquiryCasesInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Data implements BaseEntity {

        public List<Cases> cases;
    }

    public class Cases implements BaseEntity{
            public String avatar;
            public int caseMirrorId;
            /**
             * The five timestamps, birthday included, are Long and may be null; height, weight,
             * sex and state are ints that read 0 when absent.
             */
            public Long casePublicTime;
            public Long createTime;
            public Long birthday;
            public int customerId;
            public String description;
            public int doctorId;
            public Long doctorInquiryTime;
            public int freeInquiryId;
            public int height;
            public String name;
            public int sex;
            public String solution;
            public int state;
            public Long updateTime;
            public int version;
            public int weight;
            public String work;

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
