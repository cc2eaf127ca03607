/*
 * Formats a millisecond count as zero-padded seconds.milliseconds, so 61234 gives "000061.234".
 */
package com.veltatra.upnptool.text;

public class TimeStringer
{
    public static String toString(long millisecond)
    {
        long second = millisecond/1000;
        millisecond %= 1000;
        return String.format("%06d.%03d", second, millisecond);

    }
    
}
