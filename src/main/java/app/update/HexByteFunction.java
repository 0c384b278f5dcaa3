/*
 * Function object whose behaviour is chosen by kind. Kinds 0 to 2 take a Number, narrow it to a
 * byte and return formatByte's two-digit lowercase hex text. Any other kind sleeps for the given
 * number of milliseconds and returns Unit. DownloadTask passes HEX_0 to joinToString to build the
 * SHA-256 hex string.
 */
package app.update;

import function.FunctionBase;

import kotlin.Unit;

public final class HexByteFunction extends FunctionBase {

    /**
     * HEX_0 to HEX_2 format a byte as two lowercase hex digits; SLEEP sleeps instead.
     */
    public static final HexByteFunction HEX_0 = new HexByteFunction(0);
    public static final HexByteFunction HEX_1 = new HexByteFunction(1);
    public static final HexByteFunction HEX_2 = new HexByteFunction(2);
    public static final HexByteFunction SLEEP = new HexByteFunction(3);

    public final int kind;

    public HexByteFunction(int kind) {
        this.kind = kind;
    }

    public Object apply(Object obj) throws InterruptedException {
        switch (kind) {
            case 0: {
                // byteValue keeps only the low 8 bits, e.g. 255 becomes -1.
                byte b = ((Number) obj).byteValue();
                return formatByte(b);
            }
            case 1: {
                byte b = ((Number) obj).byteValue();
                return formatByte(b);
            }
            case 2: {
                byte b = ((Number) obj).byteValue();
                return formatByte(b);
            }
            default: {
                // kind 3 sleeps for the given number of milliseconds
                Thread.sleep(((Number) obj).longValue());
                return Unit.INSTANCE;
            }
        }
    }

    public String formatByte(byte b) {
        switch (kind) {
            case 0: {
                // %x prints a Byte as unsigned, so -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", b);
            }
            case 1: {
                return String.format("%02x", b);
            }
            default: {
                return String.format("%02x", b);
            }
        }
    }
}
