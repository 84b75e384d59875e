/*
 * Replaces com.google.android.gms.drive.query.SearchableField of Google Play services
 * (play-services-drive, not available here): the fields queries test.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Only three fields here; Google Play services also offers PARENTS, STARRED and date fields.
 */
public class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>("title") {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>("mimeType") {
        @Override
        public String getValue(Metadata metadata) {
            return metadata.getMimeType();
        }
    };

    public static final SearchableMetadataField<Boolean> TRASHED = new SearchableMetadataField<Boolean>("trashed") {
        @Override
        public Boolean getValue(Metadata metadata) {
            return metadata.isTrashed();
        }
    };
}
