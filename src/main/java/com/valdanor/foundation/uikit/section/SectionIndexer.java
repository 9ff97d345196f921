/*
 * Maps flat adapter positions onto an ordered list of sections, each of which reports its current
 * item count through a callback. Sections are added in display order by chained calls. Every query
 * walks them from the start and sums their counts, so counts are read fresh on each call and
 * nothing is cached. A conditional section counts as one item when its condition accepts and zero
 * otherwise.
 */
package com.valdanor.foundation.uikit.section;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class SectionIndexer {

    /**
     * Insertion order is display order; ids are not checked for uniqueness, and lookups by id stop
     * at the first match.
     */
    private List<Section> sections = new ArrayList<>();

    public SectionIndexer addItems(int sectionId, ItemCounter counter) {
        this.sections.add(new Section(sectionId, counter));
        return this;
    }

    public SectionIndexer addConditionalItems(int sectionId, ItemCondition condition) {
        this.sections.add(new Section(sectionId, new ConditionalCounter(condition)));
        return this;
    }

    public int getTotalCount() {
        int totalCount = 0;
        for (int i = 0; i < SafeCollections.size(this.sections); i ++) {
            Section section = SafeCollections.get(this.sections, i);
            totalCount = totalCount(totalCount, section);
        }
        return totalCount;
    }

    /**
     * Example: with sections 1 (2 items), 2 (1) and 3 (3), position 2 gives running totals 2 and
     * then 3; since 3 > 2, it returns 2. Positions at or past the total return -1.
     */
    public int getSectionAt(int position) {
        int total = 0;
        for (int i = 0; i < SafeCollections.size(this.sections); i ++) {
            Section section = SafeCollections.get(this.sections, i);
            total = totalCount(total, section);
            if (total > position) {
                return section.sectionId;
            }
        }

        return -1;
    }

    /**
     * First position of the section (3 for section 3 in the example above), or -1 for an unknown
     * id; for an empty section this equals its end.
     */
    public int getSectionStart(int sectionId) {
        int total = 0;
        for (int i = 0; i < SafeCollections.size(this.sections); i ++) {
            Section section = SafeCollections.get(this.sections, i);
            if (section.sectionId == sectionId) {
                return total;
            }
            total = totalCount(total, section);
        }

        return -1;
    }

    /**
     * Position just past the section's last item (6 for section 3 in the example above), so end
     * minus start is the section's current size.
     */
    public int getSectionEnd(int sectionId) {
        int total = 0;
        for (int i = 0; i < SafeCollections.size(this.sections); i ++) {
            Section section = SafeCollections.get(this.sections, i);
            total = totalCount(total, section);
            if (section.sectionId == sectionId) {
                return total;
            }
        }

        return -1;
    }

    private int totalCount(int total, Section section) {
        if (section.primary != null && section.primary.counter != null) {
            total += section.primary.counter.size() > 0 ? 0 : 1;
        } else if (section.fallback != null && section.fallback.counter != null) {
            total += section.fallback.counter.size() > 0 ? 1 : 0;
        } else if (section.counter != null) {
            // A null counter adds nothing; size() is called again on every query, so the result
            // follows the current data.
            total += section.counter.size();
        }
        return total;
    }

    public interface ItemCounter {
        int size();
    }

    private static class ConditionalCounter implements ItemCounter {

        ItemCondition condition;

        ConditionalCounter(ItemCondition condition) {
            this.condition = condition;
        }

        @Override
        public int size() {
            // Counts 1 only when a condition exists and accepts; a null condition counts as 0.
            return this.condition != null && this.condition.accept() ? 1 : 0;
        }
    }

    public interface ItemCondition {
        boolean accept();
    }

    private static class Section {

        int sectionId;
        ItemCounter counter;
        Section primary;
        Section fallback;

        Section(int sectionId, ItemCounter counter) {
            this.sectionId = sectionId;
            this.counter = counter;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality looks only at sectionId, so two sections with the same id but different
            // counters are equal.
            return obj instanceof Section && this.sectionId == ((Section) obj).sectionId;
        }
    }

}
