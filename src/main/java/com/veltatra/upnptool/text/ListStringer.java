/*
 * Joins a list's elements into one string with a delimiter between neighbours. An optional
 * Stringifier turns each element into text first; without one, the element's own string form is
 * appended.
 */
package com.veltatra.upnptool.text;

import java.util.List;

public class ListStringer
{
    public interface Stringifier<T>
    {
        String stringify(T obj);
    }
    
    public static <T> String toString(List<T> list, String delimeter)
    {
        return toString(list, null, delimeter);
    }
    
    public static <T> String toString(List<T> list, Stringifier<T> stringifier, String delimeter)
    {
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i< list.size(); i++)
        {
            Object o = list.get(i);
            if (stringifier != null)
                o = stringifier.stringify(list.get(i));
            buffer.append(o);
            // No delimiter follows the last element, so [a, b, c] with "," gives "a,b,c", and an
            // empty list gives "".
            if (i< list.size() -1)
                buffer.append(delimeter);
        }
        return buffer.toString();
    }
}
