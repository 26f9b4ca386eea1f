/*
 * Suffixes appended to an uploaded image's web address to pick a processed version; BASEPATH "@!"
 * is the prefix every other constant starts with, so a COMPRESS640 address reads as the image
 * address followed by "@!compress640".
 */
package cn.mivevex.doctor.app;

public class CompressImage {

    // 图片上传互联网图片后的尾缀
    public final static String COMPRESS640 = "@!compress640";
    public final static String COMPRESS150X150 = "@!compress150x150";
    public final static String COMPRESS250X250 = "@!compress250x250";
    public final static String AVATAR150X150 = "@!avatar150x150";// 头像
    public final static String COMPRESS1242X2208 = "@!compress1242x2208";
    public final static String COMPRESS750X1334 = "@!compress750x1334";
    public final static String COMPRESS640X1136 = "@!compress640x1136";
    public final static String COMPRESS640X960 = "@!compress640x960";// case image
    public final static String COMPRESS760X1280 = "@!compress760x1280";// case
    /**
     * 图片本地尾缀
     */
    public final static String BASEPATH = "@!";

}
