// Stand-in for the AWS SDK's AWSAbstractCognitoDeveloperIdentityProvider: base of a provider whose identities
// come from the developer's own sign-in (developer-authenticated identities). Subclasses implement refresh(),
// which calls update(identityId, token); nothing here reads the token, so it is not kept.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider implements AWSCognitoIdentityProvider {

    private final String mIdentityPoolId;
    private final Regions mRegion;
    protected String identityId;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }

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

    protected void update(String identityId, String token) {
        this.identityId = identityId;
    }
}
