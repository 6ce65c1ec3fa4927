/*
 * Process-wide, in-memory count of events per FreEntity key, kept only while the process lives;
 * checkFrequency compares this count with a source's frequency cap.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.FreEntity;

import java.util.HashMap;
import java.util.Map;

public class FrequencyRecorder
{
    private static final FrequencyRecorder instance = new FrequencyRecorder();

    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    public static FrequencyRecorder getInstance()
    {
        return instance;
    }

    public synchronized void record(FreEntity entity)
    {
        // The nested getCount re-enters the lock already held on this instance; a missing key
        // counts as 0, so the first record stores 1.
        counts.put(entity.getKey(), getCount(entity) + 1);
    }

    public synchronized int getCount(FreEntity entity)
    {
        Integer count = counts.get(entity.getKey());
        return count != null ? count : 0;
    }
}
