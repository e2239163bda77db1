// Stand-in for the AWS SDK's Cognito Sync Dataset: a named set of key/value records of one identity.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.List;

public interface Dataset {

    /** The value stored under key, or null if none is. */
    String get(String key);

    /** Stores value under key on the device; a null value removes the record. */
    void put(String key, String value);

    /** Synchronizes the dataset in the background and reports the outcome to callback on that thread. */
    void synchronize(SyncCallback callback);

    interface SyncCallback {

        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }
}
