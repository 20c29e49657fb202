/*
 * Collects the five values of a PredictionStats through setters that each return this builder for
 * chaining; build() then passes them to the package-private PredictionStats constructor.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.List;

/**
 * Builder to construct a PredictionStats object
 */
public class PredictionStatsBuilder {

  private String deploymentId;
  private String modelId;
  private List<String> classNames;
  private PredictionStatistics predictions;
  private FeatureStatistics features;

  /**
   * No field is checked, so a value never set reaches PredictionStats as null; each call makes a
   * new object from the current fields, sharing the same list and statistics references.
   */
  public PredictionStats build() {
    return new PredictionStats(deploymentId, modelId, classNames, predictions, features);
  }

  public PredictionStatsBuilder setDeploymentId(String deploymentId) {
    this.deploymentId = deploymentId;
    return this;
  }

  public PredictionStatsBuilder setModelId(String modelId) {
    this.modelId = modelId;
    return this;
  }

  public PredictionStatsBuilder setClassNames(List<String> classNames) {
    this.classNames = classNames;
    return this;
  }

  public PredictionStatsBuilder setPredictions(PredictionStatistics predictions) {
    this.predictions = predictions;
    return this;
  }

  public PredictionStatsBuilder setFeatures(FeatureStatistics features) {
    this.features = features;
    return this;
  }
}
