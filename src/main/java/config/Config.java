package config;

import kotlin.text.Regex;

/** The rules that ExtrasParser applies to the provisioning extras. */
public final class Config {

    public final Regex enrollmentCodePattern;

    public Config(Regex enrollmentCodePattern) {
        this.enrollmentCodePattern = enrollmentCodePattern;
    }
}
