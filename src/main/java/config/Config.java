package config;

import text.TextPattern;

/** The rules that ExtrasParser applies to the provisioning extras. */
public final class Config {

    public final TextPattern enrollmentCodePattern;

    public Config(TextPattern enrollmentCodePattern) {
        this.enrollmentCodePattern = enrollmentCodePattern;
    }
}
