/*
 * Wraps one page of comments: a status code, message, Page and Data holding Comments, each of
 * which carries its own list of Additionals linked back by commentId. Every nested class is
 * non-static, so an instance needs an enclosing DoctorServiceCommentInfo.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

public class DoctorServiceCommentInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public Page page;

    public class Data implements BaseEntity {

        public List<Comments> comments;
    }

    public class Comments implements BaseEntity {
        public String avatar;
        public int id;
        public int doctorId;
        public int customerId;
        public String content;
        public List<Additionals> additionals;
        public String remarkName;
        public int doctorServiceId;
        public int doctorServiceMirrorId;
        public Long time;
        public String name;
        public int solutionId;

    }

    public class Additionals implements BaseEntity {

        public int commentId;
        public String content;
        public Long time;
        public int id;
        public int sendDirection;
        public int customerId;
        public String name;
        public int doctorId;
        public String remarkName;

        /**
         * Leaves every field at its default: 0 for the ints and null for content, time, name and
         * remarkName.
         */
        public Additionals() {
        }

        /**
         * Arguments come in a different order from the field declarations, with name third ahead
         * of the int ids, and remarkName is not set, so it stays null.
         */
        public Additionals(int commentId, String content,
                           String name, int customerId, int doctorId, int id,
                           int sendDirection, Long time) {
            this.commentId = commentId;
            this.content = content;
            this.name = name;
            this.customerId = customerId;
            this.doctorId = doctorId;
            this.id = id;
            this.sendDirection = sendDirection;
            this.time = time;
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
