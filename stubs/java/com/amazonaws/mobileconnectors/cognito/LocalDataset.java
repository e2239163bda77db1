// Stand-in for the AWS SDK's Cognito Sync dataset implementation: the records live in SharedPreferences on the
// device. With no sync service there are never remote changes, conflicts, deletions or merges, so a
// synchronize that can write the records to storage reports success with no updated records.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.Collections;

class LocalDataset implements Dataset {

    private static final String TAG = "CognitoSync";

    private final SharedPreferences mPreferences;
    private final String mName;

    LocalDataset(Context context, String identityId, String datasetName) {
        mName = datasetName;
        mPreferences = context.getSharedPreferences("cognito_dataset." + identityId + "." + datasetName,
                Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        return mPreferences.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            mPreferences.edit().remove(key).apply();
        } else {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    @Override
    public void synchronize(final SyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // commit() writes whatever apply() still holds in memory and tells whether it reached storage.
                if (mPreferences.edit().commit()) {
                    Log.d(TAG, "Dataset " + mName + " synchronized");
                    callback.onSuccess(LocalDataset.this, Collections.<Record>emptyList());
                } else {
                    callback.onFailure(new DataStorageException("Failed to write dataset " + mName));
                }
            }
        }, "CognitoSync-" + mName).start();
    }
}
