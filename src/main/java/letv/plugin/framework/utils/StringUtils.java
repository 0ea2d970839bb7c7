package letv.plugin.framework.utils;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean listEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * @return true when the string is null or empty
     */
    public static boolean equalsNull(String str) {
        return str == null || str.isEmpty();
    }
}
