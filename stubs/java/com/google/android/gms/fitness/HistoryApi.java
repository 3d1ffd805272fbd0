// Stand-in for Google Fit's History API, which can't be had here (the real one reads the user's
// Fit history through the Google Play services app). It keeps an in-memory history: data points
// are added with insertDataPoint (a test, or anything in the app, can do so), and readData answers
// an aggregate request with one bucket per bucket length from the start of the range, each holding
// one point with the total of the stored points of the source's type that start in it (a bucket
// with nothing in it holds an empty data set).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    private final List<DataPoint> history = new ArrayList<>();

    HistoryApi() {
    }

    /** Adds a point to the stored history. */
    public void insertDataPoint(DataPoint dataPoint) {
        synchronized (history) {
            history.add(dataPoint);
        }
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long bucketLength = request.getBucketDuration(TimeUnit.MILLISECONDS);
        DataType sourceType = request.getAggregateSource().getDataType();

        List<DataPoint> points;
        synchronized (history) {
            points = new ArrayList<>(history);
        }

        List<Bucket> buckets = new ArrayList<>();
        for (long bucketStart = start; bucketStart < end; bucketStart += bucketLength) {
            long bucketEnd = Math.min(bucketStart + bucketLength, end);
            int total = 0;
            boolean any = false;
            for (DataPoint point : points) {
                long pointStart = point.getStartTime(TimeUnit.MILLISECONDS);
                if (point.getDataType() == sourceType && pointStart >= bucketStart && pointStart < bucketEnd) {
                    total += point.getIntValue();
                    any = true;
                }
            }
            List<DataPoint> bucketPoints = new ArrayList<>();
            if (any) {
                bucketPoints.add(new DataPoint(request.getAggregateType(), bucketStart, bucketEnd, TimeUnit.MILLISECONDS, total));
            }
            buckets.add(new Bucket(Collections.singletonList(new DataSet(bucketPoints))));
        }
        return new PendingResult<>(new DataReadResult(buckets));
    }
}
