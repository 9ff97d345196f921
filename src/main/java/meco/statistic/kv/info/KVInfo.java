/*
 * Base for statistics records that are sent as key-value groups. A subclass fixes a group ID in
 * its constructor and marks itself and its fields with @ReportType. getTagAndStrMap then reads the
 * subclass's own declared fields by reflection into three maps keyed by field name: string tags,
 * string fields and long fields. report() logs those maps as JSON and passes them, with the group
 * ID, to the reporter held by ReportMgr. asyncReport() runs that same report() later on the core
 * task scheduler.
 */
package meco.statistic.kv.info;

import com.android.base.common.util.JsonUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import meco.core.MecoCoreManager;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

public abstract class KVInfo {

    private static final String TAG = "Meco.KVInfo";

    /**
     * Delay passed to the scheduler's postDelayed in asyncReport. Field values are read only when
     * the task runs, so values set during the wait are still reported.
     */
    private static final int ASYNC_REPORT_DELAY = 2000;

    /**
     * Declared on this class rather than the subclass, so the subclass's getDeclaredFields scan
     * never sees it and it is never sent as a tag or field.
     */
    protected transient int groupID;

    public KVInfo(int groupID) {
        this.groupID = groupID;
    }

    // A field's own @ReportType takes precedence over the one on the class.
    private PairReportMap getTagAndStrMap() {
        // Only the concrete subclass is inspected. Without a class-level @ReportType the result
        // holds three null maps rather than empty ones, and annotated fields are ignored too.
        ReportType classReportType = this.getClass().getAnnotation(ReportType.class);
        if (classReportType == null) {
            return new PairReportMap();
        }
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> strMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        ReportEnum classReportEnum = classReportType.value();
        // getDeclaredFields returns this subclass's own fields, private and static ones included
        // but none inherited. A static constant therefore needs ReportType NONE to stay out of the
        // class-level bucket, as MecoCoverInfo.TAG does.
        Field fields[] = this.getClass().getDeclaredFields();
        // One try wraps the whole loop. A field whose read or cast throws is logged and ends the
        // scan, and the maps come back with whatever fields were added before it.
        try {
            for (Field field : fields) {
                // Subclass fields are private; without this call field.get throws
                // IllegalAccessException.
                field.setAccessible(true);
                if (field.isAnnotationPresent(ReportType.class)) {
                    ReportType fieldReportType = field.getAnnotation(ReportType.class);
                    switch (fieldReportType.value()) {
                        case TAGS:
                            tagMap.put(field.getName(), (String) field.get(this));
                            break;
                        case FIELDS:
                            // Only String and primitive long fields are taken; a boxed Long, an
                            // int or any other type is skipped without error. Field.get boxes the
                            // primitive, which is why the cast to Long succeeds.
                            Class<?> type = field.getType();
                            if (type == String.class) {
                                strMap.put(field.getName(), (String) field.get(this));
                            } else if (type == long.class) {
                                longMap.put(field.getName(), (Long) field.get(this));
                            }
                            break;
                        case NONE:
                        default:
                            break;
                    }
                } else {
                    // Unannotated field: falls back to the class-wide bucket, with the same type
                    // rules as the annotated case.
                    switch (classReportEnum) {
                        case TAGS:
                            tagMap.put(field.getName(), (String) field.get(this));
                            break;
                        case FIELDS:
                            Class<?> type = field.getType();
                            if (type == String.class) {
                                strMap.put(field.getName(), (String) field.get(this));
                            } else if (type == long.class) {
                                longMap.put(field.getName(), (Long) field.get(this));
                            }
                            break;
                        case NONE:
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(TAG, "getTagAndStrMap", e);
        }
        // Keys are field names, so renaming a field changes the key that gets reported.
        return new PairReportMap(tagMap, strMap, longMap);
    }

    public void report() {
        PairReportMap pairReportMap = getTagAndStrMap();
        Map<String, String> tagMap = pairReportMap.getTagMap();
        Map<String, String> strMap = pairReportMap.getStrMap();
        Map<String, Long> longMap = pairReportMap.getLongMap();
        MLog.i(TAG, "report: groupID %d, tag_data %s, str_data %s, long_data %s",
                groupID, JsonUtils.toJson(tagMap), JsonUtils.toJson(strMap), JsonUtils.toJson(longMap));
        // The group ID decides where the three maps go; the reporter is fetched from ReportMgr on
        // every call rather than cached.
        ReportMgr.getInstance().getReporter().reportKV(groupID, tagMap, strMap, longMap);
    }

    public void asyncReport() {
        // Returns at once; report() runs after ASYNC_REPORT_DELAY on the scheduler taken from
        // MecoCoreManager.
        MecoCoreManager.getInstance().getTaskManager().getScheduler().postDelayed(new Runnable() {
            @Override
            public void run() {
                report();
            }
        }, ASYNC_REPORT_DELAY);
    }

    private static final class PairReportMap {

        private Map<String, String> tagMap;
        private Map<String, String> strMap;
        private Map<String, Long> longMap;

        public PairReportMap() {
        }

        public PairReportMap(Map<String, String> tagMap, Map<String, String> strMap, Map<String, Long> longMap) {
            this.tagMap = tagMap;
            this.strMap = strMap;
            this.longMap = longMap;
        }

        public Map<String, String> getTagMap() {
            return tagMap;
        }

        public Map<String, String> getStrMap() {
            return strMap;
        }

        public Map<String, Long> getLongMap() {
            return longMap;
        }
    }
}
