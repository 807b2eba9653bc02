package SelbeBex.TelesC5;

import java.nio.charset.StandardCharsets;

/**
 * Base64 decoding on java.util.Base64; line breaks are allowed.
 */
public class Base64
{
    public static byte[] decode( String s )
    {
        return java.util.Base64.getMimeDecoder().decode( s );
    }

    /**
     * @param flags 0 for the default
     */
    public static byte[] decode( byte[] input, int offset, int len, int flags )
    {
        return decode( new String( input, offset, len, StandardCharsets.US_ASCII ) );
    }
}
