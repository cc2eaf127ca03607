/*
 * Binds one row of an action-argument list to a UPnP action argument and shows its value through
 * one of three widgets: plain text, an editable field or a spinner. The setXxxVariableType methods
 * choose which widget is visible. getType later works out the mode from visibility alone, and
 * getValue reads whichever widget is showing. The holder stores itself as the row view's tag so it
 * can be fetched again from the view.
 */
package com.veltatra.upnptool.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltatra.upnptool.R;
import com.veltatra.upnptool.upnp.UPnPActionArgument;

public class ActionArgumentListItemHolder
{
    public View base;
    public TextView text;
    
    private TextView textVariable;
    private EditText editorVariable;
    private Spinner spinnerVariable;
    
    private UPnPActionArgument argument;
    
    public ActionArgumentListItemHolder(View base, UPnPActionArgument argument)
    {
        this.base = base;
        // Storing the holder as the tag lets code that has only the row view get back the holder
        // and its argument.
        base.setTag(this);
        
        this.text = (TextView)base.findViewById(android.R.id.text1);
        this.textVariable = (TextView)base.findViewById(R.id.plainText);
        this.editorVariable = (EditText)base.findViewById(R.id.editor);
        this.spinnerVariable = (Spinner)base.findViewById(R.id.spinner);
        
        this.argument = argument;
        
        // Each row starts in text mode, keeping whatever text the layout supplies.
        setTextVariableType(null);
    }
    
    public void setTextVariableType(CharSequence value)
    {
        setVariableType(VariableType.TEXT);
        
        if (value != null)
            textVariable.setText(value);
    }

    public void setEditorVariableType(CharSequence value)
    {
        setVariableType(VariableType.EDITOR);
        if (value != null)
            editorVariable.setText(value);
    }
    
    /**
     * A new ArrayAdapter is built over the array on each call; a null listener leaves any earlier
     * listener in place.
     */
    public <T> void setSpinnerVariableType (Context context, int customListViewResId, T[] list, AdapterView.OnItemSelectedListener listener)
    {
        setVariableType(VariableType.SPINNER);
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, customListViewResId, list);
        spinnerVariable.setAdapter(adapter);
        if (listener != null)
            spinnerVariable.setOnItemSelectedListener(listener);
    }
    
    private enum VariableType
    {
        NONE,
        TEXT,
        EDITOR,
        SPINNER,
    }
    
    /**
     * Shows the widget for the chosen mode and hides the other two with GONE; NONE hides all
     * three, and getType then reports NONE.
     */
    private void setVariableType (VariableType type)
    {
        textVariable.setVisibility(type == VariableType.TEXT ? View.VISIBLE : View.GONE);
        editorVariable.setVisibility(type == VariableType.EDITOR ? View.VISIBLE : View.GONE);
        spinnerVariable.setVisibility(type == VariableType.SPINNER ? View.VISIBLE : View.GONE);
    }
    
    public UPnPActionArgument getArgument()
    {
        return argument;
    }

    public void setArgument(UPnPActionArgument argument)
    {
        this.argument = argument;
    }

    public boolean isIn()
    {
        return argument.isIn();
    }
    
    public boolean isOut()
    {
        return argument.isOut();
    }
    
    /**
     * The mode is not stored but read back from visibility, checking text, then editor, then
     * spinner. Changing a widget's visibility directly therefore also changes what getValue reads.
     */
    public VariableType getType()
    {
        if (textVariable.getVisibility() == View.VISIBLE)
            return VariableType.TEXT;
        else if (editorVariable.getVisibility() == View.VISIBLE)
            return VariableType.EDITOR;
        else if (spinnerVariable.getVisibility() == View.VISIBLE)
            return VariableType.SPINNER;
        else
            return VariableType.NONE;
    }
    
    public String getName()
    {
        return argument.getProperty("name");
    }
    
    public String getValue()
    {
        switch (getType())
        {
        case TEXT:
            return textVariable.getText().toString();
            
        case EDITOR:
            return editorVariable.getEditableText().toString();
            
        case SPINNER:
            // The selected row view must contain a TextView with id text1, as the item layout
            // given to setSpinnerVariableType has to provide; getSelectedView returns null when
            // nothing is selected.
            return ((TextView)spinnerVariable.getSelectedView().findViewById(android.R.id.text1)).getText().toString(); 
            
        case NONE:
        default:
            return null;
        }
    }

    public TextView getTextVariable()
    {
        return textVariable;
    }

    public EditText getEditorVariable()
    {
        return editorVariable;
    }

    public Spinner getSpinnerVariable()
    {
        return spinnerVariable;
    }
}
