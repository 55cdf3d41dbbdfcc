package kd.bos.permission.util;

import kd.bos.permission.service.PermissionServiceImpl;

/**
 * Gives the permission service implementation.
 */
public class PermissionServiceImplFactory {

    private PermissionServiceImplFactory() {
    }

    /** The implementation for that kind (only one kind exists: null or any name gives it). */
    public static Object getImpl(String kind) {
        return new PermissionServiceImpl();
    }
}
