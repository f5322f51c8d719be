/*
 * Key that identifies an API client by its Api, its options and a scope string. Two keys are equal
 * when all three parts match pairwise, and the hash is built from the same three values, so keys
 * can serve as map or set entries. The constructor is private, so instances come only from the
 * static of factory.
 */
package app.client.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey {
    private final Api api;
    private final Api.ApiOptions options;
    private final String scopeKey;
    private final int hash;

    private ApiKey(Api api, Api.ApiOptions options,
            String scopeKey) {
        this.api = api;
        this.options = options;
        this.scopeKey = scopeKey;
        // Computed once; every field is final, so the cached value stays consistent with equals
        // for the key's whole life.
        this.hash = Objects.hashCode(new Object[]{this.api, this.options, scopeKey});
    }

    public static ApiKey of(Api api,
            Api.ApiOptions options, String scopeKey) {
        return new ApiKey(api, options, scopeKey);
    }

    public final String getApiName() {
        return this.api.zad();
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
            return Objects.equal(this.api, otherKey.api) && Objects.equal(this.options, otherKey.options) && Objects.equal(this.scopeKey, otherKey.scopeKey);
        }
    }

    public final int hashCode() {
        return this.hash;
    }
}
