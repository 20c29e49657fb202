package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.Map;

/**
 * Statistics of the predictions, by prediction class name.
 */
public class PredictionStatistics {

  private final Map<String, NumericStatistics> classStatistics;

  public PredictionStatistics(Map<String, NumericStatistics> classStatistics) {
    this.classStatistics = classStatistics;
  }

  /**
   * @return the statistics by class name, in the order the classes were first seen
   */
  public Map<String, NumericStatistics> getClassStatistics() {
    return classStatistics;
  }
}
