/*
 * Wraps one page of cases: a status code, message, Page and Data holding Cases. Each case carries
 * personal details, description photo URLs, a list of CaseTraces and a list of Items, and each
 * Items entry pairs a question with its Options. The nested classes are non-static, so building
 * one outside the class needs an enclosing PatientCaseInfo, as in info.new CaseTraces(...).
 */
package cn.mivevex.doctor.mode;

import java.util.ArrayList;
import java.util.List;

public class PatientCaseInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public Page page;


    public class Page implements BaseEntity{

        public int no;
        public int total;
        public int size;
        public int totalPage;
        public String order;
        public String sort;
    }

    public class Data implements BaseEntity{
        public List<Cases> cases;

    }


    public class Cases implements BaseEntity{

        public Long birthday;
        public int caseId;
        /**
         * 性别
         */
        public int sex;
        public String description;
        public List<String> descriptionPhotoUrls;

        public String name;
        public int weight;
        public String work;
        public Long createTime;
        public String solution;
        public Long updateTime;
        public int height;

        /**
         * caseTraces is private behind getCaseTraces and setCaseTraces, whereas items is a public
         * field typed as ArrayList, so assigning a plain List to it will not compile.
         */
        private List<CaseTraces> caseTraces;
        public ArrayList<Items> items;
        public List<CaseTraces> getCaseTraces() {
            return caseTraces;
        }

        public void setCaseTraces(List<CaseTraces> caseTraces) {
            this.caseTraces = caseTraces;
        }

    }

    public class Items implements BaseEntity{
        /**
         * 问题
         */
        public String question;
        /**
         * 选项对象
         */
        public List<Options> options;
        /**
         * 性别条件
         */
        public int sex;
        public int itemId;
        public int isShow;
        public String itemName;
    }

    public class Options implements BaseEntity{

        public int optionId;
        public String optionName;
        /**
         * isSelect is a public boolean that stays false unless set.
         */
        public boolean isSelect;
    }

    public class CaseTraces implements BaseEntity {
        public CaseTraces() {

        }

        /**
         * Sets all three private fields; the no-arg constructor instead leaves createTime null, id
         * 0 and content null.
         */
        public CaseTraces(Long createTime, int id, String content) {
            this.createTime = createTime;
            this.id = id;
            this.content = content;
        }

        private Long createTime;
        private int id;
        private String content;

        public Long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
