/*
 * Replaces com.google.android.gms.drive.metadata.SearchableMetadataField of Google Play services
 * (play-services-drive, not available here): a field of Metadata that queries can test.
 */
package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableMetadataField<T> {

    private final String name;

    protected SearchableMetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The field's value in the item's metadata.
     */
    public abstract T getValue(Metadata metadata);
}
