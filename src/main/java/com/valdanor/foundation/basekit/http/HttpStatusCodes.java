package com.valdanor.foundation.basekit.http;

import java.util.Arrays;
import java.util.List;

public class HttpStatusCodes {
    /**
     * Backed by Arrays.asList, so adding or removing entries throws.
     */
    public static List<Integer> statusCodes = Arrays.asList(300, 401, 402, 403, 404, 405, 406, 420, 500, 200);

}
