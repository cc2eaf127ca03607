/*
 * Renders the key/value pairs of a Props object as one string, writing each pair through a format
 * template and joining pairs with a delimiter. The constructors treat a null format or delimiter
 * as a request for the default, while the setters store whatever they are given. toString reads
 * the properties again on each call, so its output follows the current props.
 */
package com.veltatra.upnptool.text;

import com.tj.base.common.text.StringMap;
import com.tj.base.props.Props;

import java.util.Iterator;

public class PropsStringer
{    
    /**
     * In the format, $KEY is replaced by each key and $VALUE by its value; the default gives
     * "name:value".
     */
    public static String DEFAULT_FORMAT = "$KEY:$VALUE";
    
    private Props props;
    private String format = DEFAULT_FORMAT;
    private String delimeter = ",";
    
    public PropsStringer(Props props, String format, String delimeter)
    {
        this.props = props;
        // null keeps the default format and delimeter
        if (format != null)
            this.format = format;
        if (delimeter != null)
            this.delimeter = delimeter;
    }
    
    public PropsStringer(Props props)
    {
        this(props, null, null);
    }
    
    public PropsStringer(Props props, String format)
    {
        this(props, format, null);
    }
    
    
    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }
    
    public Props getProps()
    {
        return props;
    }

    public void setProps(Props props)
    {
        this.props = props;
    }
    
    public String getDelimeter()
    {
        return delimeter;
    }

    public void setDelimeter(String delimeter)
    {
        this.delimeter = delimeter;
    }

    @Override
    public String toString()
    {
        StringMap map = props.getProperties();
        Iterator<String> keys = map.keySet().iterator();
        StringBuilder builder = new StringBuilder();

        while (keys.hasNext())
        {
            String key = keys.next();
            String value = map.get(key);
            builder.append(format.replace("$KEY", key).replace("$VALUE", value));
            // Every pair, including the last, is followed by the delimiter here; the check below
            // cuts the trailing one off.
            builder.append(delimeter);
        }
        // With "," and pairs a=1 and b=2 the builder holds "a:1,b:2," and "a:1,b:2" is returned;
        // an empty map with an empty delimiter gives "".
        if (builder.length() >= delimeter.length())
            return builder.substring(0, builder.length() - delimeter.length());
        else
            return builder.toString();
    }
}
