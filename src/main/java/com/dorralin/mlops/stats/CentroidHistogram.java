package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.tablesaw.api.DoubleColumn;

/**
 * A histogram of at most a given number of buckets, each a centroid with a count. When a value
 * would exceed the bucket limit, the two neighbouring buckets with the closest centroids become one
 * at their count-weighted mean, so the counts always add up to the number of values pushed.
 */
public class CentroidHistogram {
    private final int maxBucketCount;
    /** Kept sorted by centroid. */
    private final List<Bucket> bucketList = new ArrayList<>();

    /**
     * @param maxBucketCount the most buckets the histogram keeps
     */
    public CentroidHistogram(int maxBucketCount) {
        this.maxBucketCount = maxBucketCount;
    }

    /**
     * Adds each value of the column.
     *
     * @param column the values to add
     */
    public void push(DoubleColumn column) {
        for (double value : column.asDoubleArray()) {
            add(value, 1);
        }
    }

    /**
     * @return the buckets sorted by centroid, not to be modified
     */
    public List<Bucket> getBucketList() {
        return Collections.unmodifiableList(bucketList);
    }

    /**
     * Returns a new histogram holding the buckets of this one and of other, bounded by this one's
     * maximum bucket count. Neither histogram is changed.
     *
     * @param other the histogram to merge in
     * @return the merged histogram
     */
    public CentroidHistogram merge(CentroidHistogram other) {
        CentroidHistogram merged = new CentroidHistogram(maxBucketCount);
        merged.bucketList.addAll(bucketList);
        other.bucketList.forEach(bucket -> merged.add(bucket.centroid, bucket.count));
        return merged;
    }

    private void add(double centroid, int count) {
        int index = 0;
        while (index < bucketList.size() && bucketList.get(index).centroid < centroid) {
            index++;
        }
        if (index < bucketList.size() && bucketList.get(index).centroid == centroid) {
            bucketList.set(index, new Bucket(centroid, bucketList.get(index).count + count));
            return;
        }
        bucketList.add(index, new Bucket(centroid, count));
        while (bucketList.size() > maxBucketCount) {
            int closest = 0;
            for (int i = 1; i < bucketList.size() - 1; i++) {
                if (bucketList.get(i + 1).centroid - bucketList.get(i).centroid
                        < bucketList.get(closest + 1).centroid - bucketList.get(closest).centroid) {
                    closest = i;
                }
            }
            Bucket left = bucketList.get(closest);
            Bucket right = bucketList.remove(closest + 1);
            int total = left.count + right.count;
            bucketList.set(closest, new Bucket((left.centroid * left.count + right.centroid * right.count) / total, total));
        }
    }

    /**
     * One bucket: a centroid value and the number of values it stands for.
     */
    public static class Bucket {
        private final double centroid;
        private final int count;

        private Bucket(double centroid, int count) {
            this.centroid = centroid;
            this.count = count;
        }

        public double getCentroid() {
            return centroid;
        }

        public int getCount() {
            return count;
        }
    }
}
