/*
 * Wraps a status code, message and Data holding PromotionConfigList entries, whose nine fields
 * share names and types with fields of Promotion.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

/**
 * 志愿服务    或者公益服务
 */
public class VolunteerServiceInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;

    public class Data implements BaseEntity {

        public List<PromotionConfigList> promotionConfigList;
    }

    public class PromotionConfigList implements BaseEntity {

        public double accounting;
        public int accountingRule;
        public int id;
        public int state;
        public String content;
        public String image;
        public String name;
        public int promotionConfigId;
        public int rejectRole;

        /**
         * image is public yet also has a getter and setter, the only accessors in this class.
         */
        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
