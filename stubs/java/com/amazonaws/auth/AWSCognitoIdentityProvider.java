// Stand-in for the AWS SDK's AWSCognitoIdentityProvider: supplies the Cognito identity id (and its token) of the user.
package com.amazonaws.auth;

public interface AWSCognitoIdentityProvider {

    String getIdentityPoolId();

    /** The identity id, obtained through refresh() when none is known yet. */
    String getIdentityId();

    /** Gets a fresh identity id and token; returns the token. */
    String refresh();
}
