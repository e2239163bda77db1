package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Developer-authenticated Cognito identity for the signed-in Lanravo user. The identity id is derived from
 * the pool and the current user id, so each account keeps its own identity (and its own datasets) on the
 * device, and signing in again as the same user finds the same identity. There is no token service, so the
 * token stays null.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String TAG = "LanravoIdentityProvider";
    private static final String PROVIDER_NAME = "login.lanravo";

    private final Context mContext;

    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
        mContext = context.getApplicationContext();
    }

    /**
     * A user that is not signed in gets the pool's unauthenticated identity.
     */
    @Override
    public String refresh() {
        String userId = getCurrentUserId();
        String login = PROVIDER_NAME + "/" + getIdentityPoolId() + "/" + (userId == null ? "" : userId);
        String identity = getRegion().getName() + ":"
                + UUID.nameUUIDFromBytes(login.getBytes(Charset.forName("UTF-8"))).toString();
        ContraUtils.log(TAG, "d", "Cognito identity " + identity + (userId == null ? " (unauthenticated)" : ""));
        update(identity, null);
        return null;
    }

    private String getCurrentUserId() {
        return LanravoPreferences.instance(mContext).getCurrentUserId();
    }
}
