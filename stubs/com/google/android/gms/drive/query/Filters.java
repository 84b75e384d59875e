/*
 * Replaces com.google.android.gms.drive.query.Filters of Google Play services
 * (play-services-drive, not available here): makes query conditions.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Only eq and and here; Google Play services also offers or, not and contains.
 */
public class Filters {

    public static <T> Filter eq(SearchableMetadataField<T> field, T value) {
        return metadata -> value.equals(field.getValue(metadata));
    }

    public static Filter and(Filter filter, Filter... additionalFilters) {
        return metadata -> {
            if (!filter.matches(metadata))
                return false;
            for (Filter other : additionalFilters)
                if (!other.matches(metadata))
                    return false;
            return true;
        };
    }
}
