package com.dorralin.mlops.stats;

/**
 * The kind of a feature, which decides how its values are aggregated.
 */
public enum FeatureType {
    /** Numbers, numeric strings and "true"/"false", aggregated as a NumericAggregate. */
    NUMERIC,
    /** Category labels, counted per label. */
    CATEGORY,
    /** Text split into words, each word counted once a row. */
    TEXT_WORDS,
    /** Text split into characters, each character counted once a row. */
    TEXT_CHARS,
    /** Dates; with a feature format they are converted to NUMERIC seconds since the epoch. */
    DATE
}
