package cn.mivevex.doctor.mode;

import java.io.Serializable;

/**
 * 数据实体类基类
 */

public interface BaseEntity extends Serializable {

}
