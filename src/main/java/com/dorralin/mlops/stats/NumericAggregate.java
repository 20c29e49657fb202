package com.dorralin.mlops.stats;

/**
 * Mergeable statistics of one numeric feature or prediction class. min and max are NaN when every
 * value was missing.
 */
public class NumericAggregate {
    public Integer count;
    public Integer missingCount;
    public Double min;
    public Double max;
    public Double sum;
    public Double sumOfSquares;
    public CentroidHistogram histogram;

    /**
     * Combines this aggregate with other into a new one; neither is changed. A NaN min or max, from
     * a side with no values, leaves the other side's.
     *
     * @param other the aggregate to merge in
     * @return the combined aggregate
     */
    public NumericAggregate merge(NumericAggregate other) {
        NumericAggregate merged = new NumericAggregate();
        merged.count = count + other.count;
        merged.missingCount = missingCount + other.missingCount;
        merged.min = min.isNaN() ? other.min : other.min.isNaN() ? min : Math.min(min, other.min);
        merged.max = max.isNaN() ? other.max : other.max.isNaN() ? max : Math.max(max, other.max);
        merged.sum = sum + other.sum;
        merged.sumOfSquares = sumOfSquares + other.sumOfSquares;
        merged.histogram = histogram.merge(other.histogram);
        return merged;
    }
}
