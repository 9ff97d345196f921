package com.valdanor.pinduoduo.apm.leak;

/**
 * Reads the dump kind from a packed file name "type_time[_...].zip"; -1 when it has none.
 */
final class HprofTypeParser {

    static int parseType(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int end = fileName.indexOf('_');
        try {
            return Integer.parseInt(end > 0 ? fileName.substring(0, end) : fileName);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
