// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: holds the Cognito identity of the user, taken
// from the identity provider and kept once known. No AWS credentials are issued here (there is no service).
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final AWSCognitoIdentityProvider mIdentityProvider;
    private String mIdentityId;

    public CognitoCachingCredentialsProvider(Context context, AWSCognitoIdentityProvider provider, Regions region) {
        mIdentityProvider = provider;
    }

    public synchronized String getIdentityId() {
        if (mIdentityId == null) {
            mIdentityId = mIdentityProvider.getIdentityId();
        }
        return mIdentityId;
    }
}
