/*
 * Exposes one custom permission name as a constant, nested under the permission class.
 */
package cn.mivevex.doctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.mivevex.doctor.permission.JPUSH_MESSAGE";
    }
}
