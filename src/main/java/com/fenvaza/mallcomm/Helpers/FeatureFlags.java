/*
 * Singleton caching the server's app_features setting; load fetches it and swaps in the new flags,
 * and the is...Enabled checks ask the cached model whether a given value is present.
 */
package com.fenvaza.mallcomm.Helpers;

import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;

/** The app features the server turns on: the values of its setting "app_features". */
public class FeatureFlags {

    enum Setting {
        app_features
    }

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    /**
     * Fully qualified because the model class shares this class's name; it stays the one built
     * from null until a load brings a flags model.
     */
    private com.fenvaza.mallcomm.api.model.settings.FeatureFlags flags =
            new com.fenvaza.mallcomm.api.model.settings.FeatureFlags(null);

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public static AsyncResult load() {
        return new AsyncResult(() -> {
            Response response = ApiClient.SettingsRequest.fetch(Setting.app_features.name()).execute();
            // Any other data leaves the previous flags in place.
            if (response.getData() instanceof com.fenvaza.mallcomm.api.model.settings.FeatureFlags) {
                INSTANCE.flags = (com.fenvaza.mallcomm.api.model.settings.FeatureFlags) response.getData();
            }
            return response;
        });
    }

    public boolean isStoreSearchEnabled() {
        return flags.hasValue(Setting.app_features, "store_search");
    }

    public boolean isStoreRegistrationEnabled() {
        return flags.hasValue(Setting.app_features, "store_registration");
    }
}
