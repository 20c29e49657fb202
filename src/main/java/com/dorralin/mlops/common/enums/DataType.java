package com.dorralin.mlops.common.enums;

/**
 * The kind of data a Metric carries.
 */
public enum DataType {
  /** Aggregated feature and prediction statistics. */
  PREDICTION_STATS
}
