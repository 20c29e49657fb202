package com.dorralin.mlops.stats.exceptions;

/**
 * Thrown when input to a statistics aggregation is invalid or cannot be converted.
 */
public class StatsAggregationException extends Exception {
    /**
     * @param message what was wrong with the input
     */
    public StatsAggregationException(String message) {
        super(message);
    }
}
