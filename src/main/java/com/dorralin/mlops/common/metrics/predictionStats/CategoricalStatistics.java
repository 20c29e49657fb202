package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.Map;

/**
 * Statistics of one categorical or text feature. textWordCount is null for categorical features.
 */
public class CategoricalStatistics {

  private final int count;
  private final int missingCount;
  private final Map<String, Integer> categoryCounts;
  private final Integer textWordCount;

  public CategoricalStatistics(int count, int missingCount, Map<String, Integer> categoryCounts, Integer textWordCount) {
    this.count = count;
    this.missingCount = missingCount;
    this.categoryCounts = categoryCounts;
    this.textWordCount = textWordCount;
  }

  public int getCount() {
    return count;
  }

  public int getMissingCount() {
    return missingCount;
  }

  /**
   * @return the number of rows holding each category or token
   */
  public Map<String, Integer> getCategoryCounts() {
    return categoryCounts;
  }

  public Integer getTextWordCount() {
    return textWordCount;
  }
}
