/*
 * Holds the four text views of one log row (timestamp, source, tag and message), looked up once by
 * id. The holder stores itself as the row view's tag so these views can be reached again from the
 * row.
 */
package com.veltatra.upnptool.ui;

import android.view.View;
import android.widget.TextView;

import com.veltatra.upnptool.R;

public class UPnPLogListItemHolder
{
    public View base;
    
    public TextView timestamp;
    public TextView from;
    public TextView tag;
    public TextView message;
    
    public UPnPLogListItemHolder(View base)
    {
        this.base = base;
        base.setTag(this);

        this.timestamp = (TextView)base.findViewById(R.id.timestamp);
        this.from = (TextView)base.findViewById(R.id.from);
        this.tag = (TextView)base.findViewById(R.id.tag);
        this.message = (TextView)base.findViewById(R.id.message);
    }
}
