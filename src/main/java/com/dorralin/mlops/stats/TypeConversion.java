package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Converts features that have a format into the form aggregation expects.
 */
public final class TypeConversion {

    private TypeConversion() {
    }

    /**
     * Features and their types after conversion.
     */
    public static class ConvertedFeatureTypes {
        public final Map<String, List<Object>> features;
        public final Map<String, FeatureType> featureTypes;

        ConvertedFeatureTypes(Map<String, List<Object>> features, Map<String, FeatureType> featureTypes) {
            this.features = features;
            this.featureTypes = featureTypes;
        }
    }

    /**
     * Converts each DATE feature that has a SimpleDateFormat pattern in featureFormats into NUMERIC
     * seconds since the epoch, read in UTC; a null, empty or unparsable value becomes NaN, a
     * missing value. Every other feature passes through unchanged. The given maps are not changed.
     *
     * @param features the feature names vs actual values
     * @param featureTypes the feature names vs type
     * @param featureFormats the feature names vs format; may be empty
     * @return new maps of the converted features and their types
     * @throws StatsAggregationException if a format is not a valid date pattern
     */
    public static ConvertedFeatureTypes convertFeaturesForAggregation(Map<String, List<Object>> features, Map<String, FeatureType> featureTypes, Map<String, String> featureFormats) throws StatsAggregationException {
        Map<String, List<Object>> convertedFeatures = new HashMap<>(features);
        Map<String, FeatureType> convertedTypes = new HashMap<>(featureTypes);
        for (Map.Entry<String, FeatureType> entry : featureTypes.entrySet()) {
            String featureName = entry.getKey();
            String format = featureFormats == null ? null : featureFormats.get(featureName);
            List<Object> values = features.get(featureName);
            if (entry.getValue() != FeatureType.DATE || format == null || values == null) {
                continue;
            }
            SimpleDateFormat dateFormat;
            try {
                dateFormat = new SimpleDateFormat(format);
            } catch (IllegalArgumentException e) {
                throw new StatsAggregationException("Invalid date format for feature " + featureName + ": " + format);
            }
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            convertedFeatures.put(featureName, values.stream()
                    .map(value -> parseDateToEpochSeconds(value, dateFormat))
                    .collect(Collectors.toList()));
            convertedTypes.put(featureName, FeatureType.NUMERIC);
        }
        return new ConvertedFeatureTypes(convertedFeatures, convertedTypes);
    }

    private static Double parseDateToEpochSeconds(Object value, SimpleDateFormat dateFormat) {
        if (value == null) {
            return Double.NaN;
        }
        try {
            return dateFormat.parse(String.valueOf(value)).getTime() / 1000.0;
        } catch (ParseException e) {
            return Double.NaN;
        }
    }
}
