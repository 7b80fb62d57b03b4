/*
 * Decides whether an email belongs to an SSO domain, using three kinds of entry from the
 * configured list. Entries without '*' must equal the whole email, '@'-prefixed patterns match as
 * suffixes, and those containing '#' match by position. matches tries suffix, then position, then
 * exact, and returns at the first hit; every comparison is case-sensitive.
 */
package com.fenvaza.mallcomm.sso;

import com.fenvaza.mallcomm.Helpers.ListFilter;

import java.util.List;

public class SsoDomainMatcher
{
    private List<String> exactDomains;
    private List<String> suffixDomains;
    private List<String> hashDomains;

    public SsoDomainMatcher(List<String> domains)
    {
        super();

        this.exactDomains = ListFilter.filter(domains, (item) -> !item.contains("*"));
        // Both pattern lists drop every '*' and need a leading '@'; an entry may land in
        // exactDomains and in a pattern list at once.
        this.suffixDomains = ListFilter.filterAndMap(domains, (item) -> item.replace("*", ""), (item) -> item.startsWith("@") && !item.contains("#"));
        this.hashDomains = ListFilter.filterAndMap(domains, (item) -> item.replace("*", ""), (item) -> item.startsWith("@") && item.contains("#"));
    }

    public boolean matches(String email)
    {
        for (String domain : this.suffixDomains)
        {
            if (email.endsWith(domain))
            {
                return true;
            }
        }
        // '#' in a domain pattern matches any single character
        for (String domain : this.hashDomains)
        {
            if (email.length() > domain.length())
            {
                boolean match = true;

                String substr = email.substring(email.length() - domain.length());
                for (int i = 0; i < domain.length(); ++i)
                {
                    if (domain.charAt(i) != '#' && domain.charAt(i) != substr.charAt(i))
                    {
                        match = false;
                        break;
                    }
                }

                if (match)
                {
                    return true;
                }
            }
        }
        for (String domain : this.exactDomains)
        {
            if (domain.equals(email))
            {
                return true;
            }
        }

        return false;
    }
}
