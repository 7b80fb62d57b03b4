/*
 * Turns the SSO feature flags into a domain list and two provisioning switches. The enum constant
 * names serve as the setting keys: getSettingNames returns them for the settings request. The
 * constructor reads sso_domains as a list and checks sso_provisioning for the app_registration and
 * app_profile_edit values.
 */
package com.fenvaza.mallcomm.sso;

import com.fenvaza.mallcomm.common.EnumNames;
import com.fenvaza.mallcomm.api.model.settings.FeatureFlags;

import java.util.List;

public class SsoConfig
{
    enum SsoSetting
    {
        sso_provisioning,
        sso_domains
    }

    private boolean registrationEnabled;
    private boolean profileEditEnabled;
    private List<String> domains;

    public SsoConfig(FeatureFlags featureFlags)
    {
        super();

        this.domains = featureFlags.getValues(SsoSetting.sso_domains);
        this.registrationEnabled = featureFlags.hasValue(SsoSetting.sso_provisioning, "app_registration");
        this.profileEditEnabled = featureFlags.hasValue(SsoSetting.sso_provisioning, "app_profile_edit");
    }

    public static String[] getSettingNames()
    {
        return EnumNames.getNames(SsoSetting.class);
    }

    public List<String> getDomains()
    {
        return domains;
    }

    public boolean isProfileEditEnabled()
    {
        return profileEditEnabled;
    }

    public boolean isRegistrationEnabled()
    {
        return registrationEnabled;
    }
}
