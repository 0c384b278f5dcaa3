package text;

import java.util.regex.Pattern;

/** A regular expression that must match the whole string. */
public final class TextPattern {

    private final Pattern pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
