/*
 * Mirrors a response as a tree: code and msg at the top, Data holding one First, and First
 * grouping a single Welcome with lists of BannerList and InformList entries. Reaching a banner
 * means walking data.first.bannerList, and any level may be null when unset.
 */
package cn.mivevex.doctor.mode;

import java.util.List;

/**
 * 首次启动服务器返回的数据实体对象
 */
public class FirstComeInfo implements BaseEntity {

    public int code;
    public Data data;
    public String msg;
    public class Data implements BaseEntity {

        public First first;
    }

    public class First implements BaseEntity {
        public Welcome welcome;
        public List<BannerList> bannerList;
        public List<InformList> informList;
    }

    public class BannerList implements BaseEntity {

        public String url;
        public String memo;
        /**
         * The begin and end times across these classes are Long and may be null, while id and
         * state default to 0.
         */
        public Long endTime;
        public int id;
        public Long beginTime;
        public String picture;
        public String name;
        public int state;
    }

    public class Welcome implements BaseEntity {

        public Long endTime;
        public String memo;
        public String picture;
        public String name;
        public int id;
        public int state;
        public Long beginTime;
        public int showLevel;
    }

    public class InformList implements BaseEntity {

        public Long endTime;
        public String content;
        public String terminalType;
        public String title;
        public int versionMinNo;
        public int versionMaxNo;
        public int id;
        public Long beginTime;
        public int state;
    }
}
