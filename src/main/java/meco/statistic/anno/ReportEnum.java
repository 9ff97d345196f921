package meco.statistic.anno;

/**
 * Which map of a KV statistic a field goes to: tags, string/long fields, or none.
 */
public enum ReportEnum {
    TAGS,
    FIELDS,
    NONE
}
