/*
 * Turns a trace file written during SIGQUIT handling back into a key/value map. parse reads the
 * file through parseReader, which stores everything before the append-data separator line under
 * origin_trace_content and each following key:/value block under its key. parse then adds four
 * fields taken from the file name.
 */
package tellevik.anr_v2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tellevik.ObserverHub;
import tellevik.TraceFileUtils;

public class AnrTraceParser {
    private static final String TAG = "Papm.AnrTraceParseHelper";
    private enum ParseState { TRACE_CONTENT, CUSTOM_DATA }
    /**
     * Groups 1 to 3 are digit runs and group 4 is the rest of the name before sigquit_trace; for
     * .../5000_1000_1234_app.sigquit_trace they give 5000, 1000, 1234 and app.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile(".*/([0-9]+)_([0-9]+)_([0-9]+)_(.+).sigquit_trace$");

    public static Map<String, String> parse(String path) throws IOException {
        Map<String, String> ret = new HashMap<>();
        // An empty path returns an empty map; read errors are logged, and whatever was gathered so
        // far is returned.
        if (TextUtils.isEmpty(path)) return ret;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            parseReader(ret, reader, true);
            reader.close();
            Matcher matcher = FILE_NAME_PATTERN.matcher(path);
            if (matcher.find()) {
                ret.put("happen_time_ms", matcher.group(1));
                ret.put("process_start_time_ms", matcher.group(2));
                ret.put("happen_pid", matcher.group(3));
                // The fourth group is stored under happen_app_version as it stands.
                ret.put("happen_app_version", matcher.group(4));
            }
        } catch (Exception e) {
            ObserverHub.getLogger().info(TAG, "parse anr trace error.", e);
        }
        return ret;
    }

    /**
     * 文件为空、不存在、没权限，等同于 trace 文件解析失败
     * 文件异常，根据异常结构尽可能的解析获取到的信息
     */
    private static void parseReader(Map<String, String> ret, BufferedReader reader, boolean isTrace) throws IOException {
        try {
            ParseState state = ParseState.TRACE_CONTENT;
            String additionalTitle = "origin_trace_content";
            StringBuilder additionalContent = new StringBuilder();
            // In CUSTOM_DATA, a line ending in ':' and longer than one character starts an entry
            // only when no entry is open; later lines add to it until an empty line stores it.
            // Example: lines k:, v1, v2, empty give k = v1\nv2\n. With an entry open, a line a: is
            // content, and empty lines between entries are ignored.
            while (true) {
                String line;
                if (isTrace) line = TraceFileUtils.readLine(reader);
                else line = reader.readLine();
                if (null == line) break;
                switch (state) {
                    case TRACE_CONTENT: {
                        if (line.equals("-----------------------append data-----------------------")) {
                            // build TRACE_CONTENT to ret
                            TraceFileUtils.putValue(ret, additionalTitle, additionalContent.toString(), false);
                            additionalContent.setLength(0);
                            state = ParseState.CUSTOM_DATA;
                            additionalTitle = "";
                        } else {
                            additionalContent.append(line).append('\n');
                        }
                        break;
                    }
                    case CUSTOM_DATA: {
                        if (TextUtils.isEmpty(additionalTitle) && line.length() > 1 && line.endsWith(":")) {
                            // 配置的主动输出属性 title
                            additionalTitle = line.substring(0, line.length() - 1);
                        } else if (TextUtils.isEmpty(additionalTitle)) {
                            // not title field, ignore contents
                        } else if (!TextUtils.isEmpty(line)) {
                            // 配置的主动输出属性 title 后的内容
                            additionalContent.append(line).append('\n');
                        } else if (!TextUtils.isEmpty(additionalTitle)) {
                            // 配置的主动输出属性 title+content 的结束
                            TraceFileUtils.putValue(ret, additionalTitle, additionalContent.toString(), false);
                            additionalContent.setLength(0);
                            additionalTitle = "";
                        }
                        break;
                    }
                }
            }
            // This also stores the whole file as origin_trace_content when it has no separator
            // line.
            if (!TextUtils.isEmpty(additionalTitle)) {
                // 已有 title，但其内容尚未写入
                TraceFileUtils.putValue(ret, additionalTitle, additionalContent.toString(), false);
            }
        } catch (Exception e) {
            ObserverHub.getLogger().info(TAG, "parseFromReader error.", e);
        }
    }

}
