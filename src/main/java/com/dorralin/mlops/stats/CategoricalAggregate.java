package com.dorralin.mlops.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Mergeable statistics of one categorical or text feature: the rows counted per category or
 * token. textWordCount is null for CATEGORY features.
 */
public class CategoricalAggregate {
    public Integer count;
    public Integer missingCount;
    public Integer textWordCount;
    public Map<String, Integer> categoryCounts = new HashMap<>();

    /**
     * Combines this aggregate with other into a new one; neither is changed.
     *
     * @param other the aggregate to merge in
     * @return the combined aggregate
     */
    public CategoricalAggregate merge(CategoricalAggregate other) {
        CategoricalAggregate merged = new CategoricalAggregate();
        merged.count = count + other.count;
        merged.missingCount = missingCount + other.missingCount;
        if (textWordCount != null || other.textWordCount != null) {
            merged.textWordCount = (textWordCount == null ? 0 : textWordCount)
                + (other.textWordCount == null ? 0 : other.textWordCount);
        }
        merged.categoryCounts.putAll(categoryCounts);
        other.categoryCounts.forEach((category, categoryCount) -> merged.categoryCounts.merge(category, categoryCount, Integer::sum));
        return merged;
    }
}
