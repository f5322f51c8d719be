package app.client.api;

import support.ObjectHelper;

/**
 * Value key made from api, options and scopeKey. Two keys are equal exactly when all three fields
 * are equal.
 */
public final class ApiKey {
    private final com.google.android.gms.common.api.a_2 api;
    private final com.google.android.gms.common.api.a_2.d_2 options;
    private final String scopeKey;
    private final int hash;

    private ApiKey(com.google.android.gms.common.api.a_2 api, com.google.android.gms.common.api.a_2.d_2 options,
            String scopeKey) {
        this.api = api;
        this.options = options;
        this.scopeKey = scopeKey;
        // The hash is computed once, from the same three fields that equals compares. This keeps
        // hashCode consistent only while those objects keep their own equality unchanged.
        this.hash = ObjectHelper.hashOf(new Object[]{this.api, this.options, scopeKey});
    }

    public static ApiKey of(com.google.android.gms.common.api.a_2 api,
            com.google.android.gms.common.api.a_2.d_2 options, String scopeKey) {
        return new ApiKey(api, options, scopeKey);
    }

    public final String getApiName() {
        return this.api.c();
    }

    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (!(other instanceof ApiKey)) {
            return false;
        } else {
            ApiKey otherKey = (ApiKey)other;
            return ObjectHelper.equal(this.api, otherKey.api) && ObjectHelper.equal(this.options, otherKey.options) && ObjectHelper.equal(this.scopeKey, otherKey.scopeKey);
        }
    }

    public final int hashCode() {
        return this.hash;
    }
}
