/*
 * Replaces com.google.android.gms.drive.query.Query of Google Play services (play-services-drive,
 * not available here): the conditions an item must all meet to be found.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    /**
     * null when the query has no condition and finds every item.
     */
    public Filter getFilter() {
        return filter;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            if (filters.isEmpty())
                return new Query(null);
            return new Query(Filters.and(filters.get(0),
                    filters.subList(1, filters.size()).toArray(new Filter[0])));
        }
    }
}
