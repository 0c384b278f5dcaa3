package app.update;

import function.FunctionBase;

import java.util.Arrays;

import kotlin.Unit;

public final class HexByteFunction extends FunctionBase {

    /**
     * HEX_0 to HEX_2 format a byte as two lowercase hex digits; HEX_3 sleeps instead.
     */
    public static final HexByteFunction HEX_0 = new HexByteFunction(0);
    public static final HexByteFunction HEX_1 = new HexByteFunction(1);
    public static final HexByteFunction HEX_2 = new HexByteFunction(2);
    public static final HexByteFunction HEX_3 = new HexByteFunction(3);

    public final int kind;

    public HexByteFunction(int kind) {
        this.kind = kind;
    }

    public Object apply(Object obj) throws InterruptedException {
        switch (kind) {
            case 0: {
                // byteValue keeps only the low 8 bits, so a larger Number wraps around.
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
                // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                return hex;
            }
            case 1: {
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                return hex;
            }
            default: {
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                return hex;
            }
        }
    }
}
