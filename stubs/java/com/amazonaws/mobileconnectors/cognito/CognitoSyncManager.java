// Stand-in for the AWS SDK's CognitoSyncManager (Cognito Sync): opens the user's datasets. Each dataset keeps
// its records on the device, in SharedPreferences named after the identity and the dataset; there is no sync
// service here.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class CognitoSyncManager {

    private final Context mContext;
    private final CognitoCachingCredentialsProvider mProvider;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        mContext = context.getApplicationContext();
        mProvider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new LocalDataset(mContext, mProvider.getIdentityId(), datasetName);
    }
}
