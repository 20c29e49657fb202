package com.dorralin.mlops.common.metrics.predictionStats;

import com.dorralin.mlops.stats.CentroidHistogram;

import java.util.List;

/**
 * Statistics of one numeric feature or prediction class. mean and standardDeviation are NaN when
 * there are no values.
 */
public class NumericStatistics {

  private final int count;
  private final int missingCount;
  private final double min;
  private final double max;
  private final double mean;
  private final double standardDeviation;
  private final List<CentroidHistogram.Bucket> histogram;

  public NumericStatistics(int count, int missingCount, double min, double max, double mean,
      double standardDeviation, List<CentroidHistogram.Bucket> histogram) {
    this.count = count;
    this.missingCount = missingCount;
    this.min = min;
    this.max = max;
    this.mean = mean;
    this.standardDeviation = standardDeviation;
    this.histogram = histogram;
  }

  public int getCount() {
    return count;
  }

  public int getMissingCount() {
    return missingCount;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public double getMean() {
    return mean;
  }

  /**
   * @return the population standard deviation
   */
  public double getStandardDeviation() {
    return standardDeviation;
  }

  /**
   * @return the histogram's buckets, sorted by centroid
   */
  public List<CentroidHistogram.Bucket> getHistogram() {
    return histogram;
  }
}
