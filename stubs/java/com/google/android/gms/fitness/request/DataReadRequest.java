// Stand-in for Google Fit's DataReadRequest, which can't be had here: a time range, a bucket
// length and the source to aggregate.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;
    private final DataSource aggregateSource;
    private final DataType aggregateType;

    private DataReadRequest(Builder builder) {
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
        this.bucketMillis = builder.bucketMillis;
        this.aggregateSource = builder.aggregateSource;
        this.aggregateType = builder.aggregateType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getAggregateSource() {
        return aggregateSource;
    }

    public DataType getAggregateType() {
        return aggregateType;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private DataSource aggregateSource;
        private DataType aggregateType;

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            this.startMillis = timeUnit.toMillis(start);
            this.endMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            this.bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder aggregate(DataSource source, DataType outputType) {
            this.aggregateSource = source;
            this.aggregateType = outputType;
            return this;
        }

        /**
         * This stub's build checks nothing, unlike Google Fit, whose build throws when no valid
         * time range or nothing to read was set; a zero bucket length is also kept here unchecked.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
