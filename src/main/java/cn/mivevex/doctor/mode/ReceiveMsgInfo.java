/*
 * Flat record of int ids, strings, Long ste and ts that may be null, and float imgW, imgH and
 * voiceL.
 */
package cn.mivevex.doctor.mode;

public class ReceiveMsgInfo implements BaseEntity{

    public int id;
    public int cid;
    public int did;
    public int rid;
    public String ty;
    public int dir;
    public String content;
    public String des;
    public String icase;
    public Long ste;
    public float imgW;
    public float imgH;
    public float voiceL;
    public Long ts;
    public int verCode;
    public int ter;
}
