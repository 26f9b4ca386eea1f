/*
 * Pairs an int drugId with a double amount, set directly or through the constructor.
 */
package cn.mivevex.doctor.mode;

public class DrugsInfo implements BaseEntity {

    public int drugId;
    public double amount;

    public DrugsInfo(){

    }
    public DrugsInfo(int drugId,double amount){
        this.drugId=drugId;
        this.amount=amount;
    }

}
