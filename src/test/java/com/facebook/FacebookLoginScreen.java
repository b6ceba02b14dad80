package com.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * For the tests and the example: a returning player's token as the SDK caches it, and what the
 * SDK's login screen returns when the player grants what it asks for.
 */
public class FacebookLoginScreen {

	/** For each test a new device: the SDK keeps its session and context in static fields. */
	public static void reset() throws Exception {
		for (String name : new String[] {"activeSession", "staticContext"}) {
			Field field = Session.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static void cacheToken(Context context, String token, String... permissions) {
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000);
		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList(permissions));
		new SharedPreferencesTokenCachingStrategy(context).save(bundle);
	}

	public static Intent granted(String token, String... permissions) {
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
				AccessTokenSource.WEB_VIEW, Arrays.asList(permissions));
		return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(null, accessToken));
	}
}
