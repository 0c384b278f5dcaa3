package text;

import app.update.HexByteFunction;

public abstract class ArrayStrings {

    /** Each byte formatted by the function, with nothing between them. */
    public static String joinToString(byte[] bytes, HexByteFunction format) throws InterruptedException {
        // Sized for two characters per byte; the builder grows if the function returns more.
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(format.apply(b));
        return out.toString();
    }
}
