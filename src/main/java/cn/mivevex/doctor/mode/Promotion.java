/*
 * Flat promotion record: counts as ints, start and end times as Longs that may be null, and
 * finalPrice and accounting as doubles.
 */
package cn.mivevex.doctor.mode;

public class Promotion implements BaseEntity {

    public int id;
    public int number;
    public String name;
    public int leftNumber;
    public int promotionConfigId;
    public Long startTime;
    public Long endTime;
    public String content;
    public int state;
    public int inTime;
    public String image;
    public double finalPrice;
    public double accounting;
    public int accountingRule;
    public int rejectRole;
}
