/*
 * Caches the widgets of a generic list row (indent, main icon, two text lines, and a side button
 * with its own icon) and carries one data item of type T. The holder is set as the tag of both the
 * row view and the side button. A click listener on the button can therefore reach the row's
 * holder and data from the clicked view. Icons and the side button are shown with VISIBLE and
 * hidden with GONE.
 */
package com.veltatra.upnptool.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatra.upnptool.R;

public class ListItemHolder<T>
{
    public View base;
    
    public View indent;
    public ImageView icon;
    public TextView text1;
    public TextView text2;
    public LinearLayout sideButton;
    public ImageView icon2;

    private T data;
    
    public ListItemHolder(View base)
    {
        this(base, null);
    }
    
    public ListItemHolder(View base, T data)
    {
        this.base = base;
        base.setTag(this);

        this.indent = base.findViewById(R.id.indent);
        this.icon = (ImageView)base.findViewById(android.R.id.icon);
        this.text1 = (TextView)base.findViewById(android.R.id.text1);
        this.text2 = (TextView)base.findViewById(android.R.id.text2);
        this.sideButton = (LinearLayout)base.findViewById(R.id.buttonWrapper1);
        this.icon2 = (ImageView)base.findViewById(android.R.id.icon2);
        
        this.sideButton.setTag (this);
        
        
        
        this.data = data;
    }

    public void setIcon (int resId)
    {
        this.icon.setImageResource(resId);
        // Setting an icon makes it visible again after removeIcon has hidden it.
        this.icon.setVisibility(View.VISIBLE);
    }

    public void setIcon(Bitmap bitmap)
    {
        this.icon.setImageBitmap(bitmap);
        this.icon.setVisibility(View.VISIBLE);
    }
    
    public void removeIcon ()
    {
        this.icon.setVisibility(View.GONE);
    }
    
    public void setSideButtonIcon(int resId)
    {
        // Changes only the image; the button's visibility stays under enableSideButton and
        // removeSideButton.
        this.icon2.setImageResource(resId);
    }
    
    public void enableSideButton (View.OnClickListener listener)
    {
        // focusable LinearLayout 의 clickable 속성을 임의로 true 로 해놓는다.
        this.sideButton.setClickable(true);
        if (listener != null)
            this.sideButton.setOnClickListener(listener);
        this.sideButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Clears clickability as well as hiding the button, undoing both steps of enableSideButton.
     */
    public void removeSideButton()
    {
        this.sideButton.setClickable(false);
        this.sideButton.setVisibility(View.GONE);
    }

    /**
     * Sizes are in sp, the default unit of TextView.setTextSize, and text2 stays smaller than
     * text1 at each size; MEDIUM, for example, gives 16 and 14.
     */
    public void setTextSizeLiterally (Context context, LiteralSize size)
    {
        switch (size)
        {
        case LARGE:
            text1.setTextSize(20.0f);
            text2.setTextSize(16.0f);
            break;
            
        case MEDIUM:
            text1.setTextSize(16.0f);
            text2.setTextSize(14.0f);
            
            break;

        case SMALL:
            text1.setTextSize(14.0f);
            text2.setTextSize(11.0f);

            break;
        }
    }
    
    public T getData()
    {
        return data;
    }

    public void setData(T data)
    {
        this.data = data;
    }
}
