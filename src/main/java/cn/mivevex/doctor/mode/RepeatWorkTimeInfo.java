/*
 * Holds one selectable option: a display string, an int value and a selected flag, kept private
 * behind getters and setters.
 */
package cn.mivevex.doctor.mode;

public class RepeatWorkTimeInfo implements BaseEntity{
    /**
     * 显示第几周
     */
    private String workTimeWeek;

    /**
     * 整数表示  选择
     */
    private int workTimeInt;

    /**
     * true 是已经选择了
     */
    private boolean selectWeek;

    /**
     * The only constructor takes all three values, so there is no no-arg way to build one;
     * selectWeek can later be flipped through setSelectWeek.
     */
    public RepeatWorkTimeInfo(String workTimeWeek, int workTimeInt, boolean selectWeek) {
        this.workTimeWeek = workTimeWeek;
        this.workTimeInt = workTimeInt;
        this.selectWeek = selectWeek;
    }

    public String getWorkTimeWeek() {
        return workTimeWeek;
    }

    public void setWorkTimeWeek(String workTimeWeek) {
        this.workTimeWeek = workTimeWeek;
    }

    public int getWorkTimeInt() {
        return workTimeInt;
    }

    public void setWorkTimeInt(int workTimeInt) {
        this.workTimeInt = workTimeInt;
    }

    public boolean isSelectWeek() {
        return selectWeek;
    }

    public void setSelectWeek(boolean selectWeek) {
        this.selectWeek = selectWeek;
    }
}
