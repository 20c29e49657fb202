package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;

/**
 * Base of a metric reported for a model deployment, with an estimate of its size in bytes.
 */
public abstract class Metric {

  private final String deploymentId;
  private final String modelId;
  private final DataType dataType;
  private final String timestamp;
  private final long estimateSize;

  /**
   * @param deploymentId the deployment the metric belongs to
   * @param modelId the model the metric belongs to
   * @param dataType the kind of data the metric carries
   * @param timestamp when the metric was taken
   * @param estimateSize the estimated size of the metric in bytes
   */
  public Metric(String deploymentId, String modelId, DataType dataType, String timestamp, long estimateSize) {
    this.deploymentId = deploymentId;
    this.modelId = modelId;
    this.dataType = dataType;
    this.timestamp = timestamp;
    this.estimateSize = estimateSize;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getModelId() {
    return modelId;
  }

  public DataType getDataType() {
    return dataType;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public long getEstimateSize() {
    return estimateSize;
  }

  /**
   * Convert any double fields to an integer format if they are equivalent.
   */
  public abstract void convertDoubleToInt();
}
