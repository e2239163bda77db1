// Stand-in for the AWS SDK's AWSAbstractCognitoDeveloperIdentityProvider: base of a provider whose identities
// come from the developer's own sign-in (developer-authenticated identities). Subclasses name their provider
// and implement refresh(), which calls update(identityId, token).
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider implements AWSCognitoIdentityProvider {

    private final String mIdentityPoolId;
    private final Regions mRegion;
    protected String identityId;
    protected String token;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }

    public abstract String getProviderName();

    @Override
    public String getIdentityPoolId() {
        return mIdentityPoolId;
    }

    public Regions getRegion() {
        return mRegion;
    }

    @Override
    public String getIdentityId() {
        if (identityId == null) {
            refresh();
        }
        return identityId;
    }

    @Override
    public String getToken() {
        return token;
    }

    protected void update(String identityId, String token) {
        this.identityId = identityId;
        this.token = token;
    }
}
