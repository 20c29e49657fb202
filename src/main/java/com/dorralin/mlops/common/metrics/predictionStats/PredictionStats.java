package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

/**
 * Feature and prediction statistics of one model deployment, made by PredictionStatsBuilder.
 */
public class PredictionStats {

  private final String deploymentId;
  private final String modelId;
  private final List<String> classNames;
  private final PredictionStatistics predictions;
  private final FeatureStatistics features;

  PredictionStats(String deploymentId, String modelId, List<String> classNames,
      PredictionStatistics predictions, FeatureStatistics features) {
    this.deploymentId = deploymentId;
    this.modelId = modelId;
    this.classNames = classNames;
    this.predictions = predictions;
    this.features = features;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getModelId() {
    return modelId;
  }

  /**
   * @return the prediction class names, or null when there are fewer than two
   */
  public List<String> getClassNames() {
    return classNames;
  }

  public PredictionStatistics getPredictions() {
    return predictions;
  }

  public FeatureStatistics getFeatures() {
    return features;
  }
}
