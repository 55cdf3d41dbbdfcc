// Replacement for the host platform's ORM reflection helper.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
