/*
 * Resolves a Context for another installed app package, so this code can reach that package's
 * resources, sometimes paired with the Locale that package corresponds to. The two country-aware
 * factories handle two cases. Without a saved country code, they probe a fixed list of candidate
 * packages in order and keep the first one the system can open. With a saved code, they open only
 * the package mapped to the current country. The three single-package factories each try one fixed
 * package. Every factory returns a new MatchedPackage whose fields stay null for whatever could
 * not be resolved, so callers must null-check both.
 */
package com.alnoro.wrenda.commonlibrary.apps;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.LocaleManager;

import java.util.Locale;

/**
 * Plain result holder with public fields, filled in by the static factories below.
 */
public class MatchedPackage {
    /**
     * Null when no locale was determined: always for the saved-country branch and the
     * single-package factories, when nothing was found, and when the last fallback package is the
     * match.
     */
    public Locale locale = null;
    /**
     * Context from createPackageContext with flags 0, or null if the target package could not be
     * opened.
     */
    public Context context = null;

    /**
     * Picks a package from the FP set. Without a saved country code it detects one by trying
     * packages in order. With a saved code it follows LocaleManager's current country and leaves
     * the locale null.
     */
    public static MatchedPackage getMatchedFPPackage(LocaleManager localeManager, Application application) {
        MatchedPackage matchedPackage = new MatchedPackage();
        Locale locale = null;
        Context context = null;
        // TextUtils.isEmpty treats null and "" alike, so either means no country was chosen and
        // detection falls back to probing which regional package is installed.
        if (TextUtils.isEmpty(localeManager.getSavedCountryCode())) {
            // createPackageContext throws when the package is absent, and the empty catch lets the
            // probe move on. Because locale is assigned only after the call returns, a non-null
            // locale marks the first successful probe and stops all later ones.
            try {
                context = application.createPackageContext("com.alnoro.jallator", 0);
                locale = Locale.US;
            } catch (Exception unused) {
            }
            // Each later probe runs only while nothing has matched, so the earliest installed
            // package in this list wins. For example, with both the UK and FR packages present,
            // the result is the UK context with Locale.UK.
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpuk", 0);
                    locale = Locale.UK;
                } catch (Exception unused2) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpie", 0);
                    locale = new Locale("en", "IE");
                } catch (Exception unused3) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpfr", 0);
                    locale = Locale.FRANCE;
                } catch (Exception unused4) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpde", 0);
                    locale = Locale.GERMANY;
                } catch (Exception unused5) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpit", 0);
                    locale = Locale.ITALY;
                } catch (Exception unused6) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpes", 0);
                    locale = new Locale("es", "ES");
                } catch (Exception unused7) {
                }
            }
            // This last probe sets only the context, so a match here returns a context with a null
            // locale, the same shape the saved-country branch produces.
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.fpnl", 0);
                } catch (Exception unused8) {
                }
            }
        } else {
            // The nested ternary maps each of seven countries to its package. Any other value,
            // including null, falls through to the last package. One catch covers every branch, so
            // a missing package leaves context null instead of trying another candidate.
            try {
                context = LocaleManager.Country.COUNTRY_US == localeManager.getCurrentCountry() ? application.createPackageContext("com.alnoro.jallator", 0) : LocaleManager.Country.COUNTRY_UK == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpuk", 0) : LocaleManager.Country.COUNTRY_IE == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpie", 0) : LocaleManager.Country.COUNTRY_FR == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpfr", 0) : LocaleManager.Country.COUNTRY_DE == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpde", 0) : LocaleManager.Country.COUNTRY_IT == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpit", 0) : LocaleManager.Country.COUNTRY_ES == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.fpes", 0) : application.createPackageContext("com.zalrolix.fpnl", 0);
            } catch (Exception unused9) {
            }
        }
        matchedPackage.context = context;
        matchedPackage.locale = locale;
        return matchedPackage;
    }

    /**
     * Uses the same probing order, country mapping and null rules as getMatchedFPPackage, only
     * over the PB set of package names.
     */
    public static MatchedPackage getMatchedPBPackage(LocaleManager localeManager, Application application) {
        MatchedPackage matchedPackage = new MatchedPackage();
        Locale locale = null;
        Context context = null;
        if (TextUtils.isEmpty(localeManager.getSavedCountryCode())) {
            try {
                context = application.createPackageContext("com.alnoro.wrendaus", 0);
                locale = Locale.US;
            } catch (Exception unused) {
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendauk", 0);
                    locale = Locale.UK;
                } catch (Exception unused2) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendaie", 0);
                    locale = new Locale("en", "IE");
                } catch (Exception unused3) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendafr", 0);
                    locale = Locale.FRANCE;
                } catch (Exception unused4) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendade", 0);
                    locale = Locale.GERMANY;
                } catch (Exception unused5) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendait", 0);
                    locale = Locale.ITALY;
                } catch (Exception unused6) {
                }
            }
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendaes", 0);
                    locale = new Locale("es", "ES");
                } catch (Exception unused7) {
                }
            }
            // As in the FP variant, this final probe leaves locale null when it matches.
            if (locale == null) {
                try {
                    context = application.createPackageContext("com.zalrolix.wrendanl", 0);
                } catch (Exception unused8) {
                }
            }
        } else {
            // Unlike the probe branch, only the package for the current country is tried; if it is
            // missing, context stays null.
            try {
                context = LocaleManager.Country.COUNTRY_US == localeManager.getCurrentCountry() ? application.createPackageContext("com.alnoro.wrendaus", 0) : LocaleManager.Country.COUNTRY_UK == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendauk", 0) : LocaleManager.Country.COUNTRY_IE == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendaie", 0) : LocaleManager.Country.COUNTRY_FR == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendafr", 0) : LocaleManager.Country.COUNTRY_DE == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendade", 0) : LocaleManager.Country.COUNTRY_IT == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendait", 0) : LocaleManager.Country.COUNTRY_ES == localeManager.getCurrentCountry() ? application.createPackageContext("com.zalrolix.wrendaes", 0) : application.createPackageContext("com.zalrolix.wrendanl", 0);
            } catch (Exception unused9) {
            }
        }
        matchedPackage.context = context;
        matchedPackage.locale = locale;
        return matchedPackage;
    }

    /**
     * Targets a single package with no regional variants. On NameNotFoundException the trace is
     * printed and context stays null; locale is always null.
     */
    public static MatchedPackage getMatchedFCPackage(Application application) {
        MatchedPackage matchedPackage = new MatchedPackage();
        try {
            matchedPackage.context = application.createPackageContext("com.zalrolix.fpcards.ww", 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        matchedPackage.locale = null;
        return matchedPackage;
    }

    /**
     * Same single-package pattern as getMatchedFCPackage, for a different package name.
     */
    public static MatchedPackage getMatchedInkPackage(Application application) {
        MatchedPackage matchedPackage = new MatchedPackage();
        try {
            matchedPackage.context = application.createPackageContext("com.sincerely.android.ink", 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        matchedPackage.locale = null;
        return matchedPackage;
    }

    /**
     * Same single-package pattern again: a missing package yields null context and null locale.
     */
    public static MatchedPackage getMatchedGiftPackage(Application application) {
        MatchedPackage matchedPackage = new MatchedPackage();
        try {
            matchedPackage.context = application.createPackageContext("com.zalrolix.fpgifts.ww", 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        matchedPackage.locale = null;
        return matchedPackage;
    }
}
