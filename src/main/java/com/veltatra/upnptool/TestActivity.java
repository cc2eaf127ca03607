/*
 * Builds a manual test screen where each makeTest call adds a row with a labelled button and an
 * empty result label to the test layout. The button carries its row panel as its tag, so an
 * Action's click handler can find that row's label and write its outcome there. The single test
 * defined here calls Compatibility.clipText and then shows Done.
 */
package com.veltatra.upnptool;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tj.base.common.ActivityWrapper;
import com.veltatra.upnptool.common.compatibility.Compatibility;

public class TestActivity extends ActivityWrapper
{
	private LinearLayout testLayout; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_test);
        testLayout = (LinearLayout) findViewById(R.id.testLayout);
		
        makeTest(testLayout, "clip", new Action()
        {
			@Override
			public void onClick(View v)
			{
				TextView resultView = getResultTextView(v);
				
				Compatibility.clipText(TestActivity.this, "clip test");
				
				resultView.setText("Done");
			}
		});
    }
    
    public void makeTest(LinearLayout basePanel, String text, Action action)
    {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        
        Button button = new Button(this);
        // Every row reuses the same button and label ids; lookups still find the right label
        // because getResultTextView searches only inside the clicked button's own panel.
        button.setId(android.R.id.button1);
        button.setText(text);
        button.setTag(panel);
        button.setOnClickListener(action);
        
        TextView label = new TextView(this);
        label.setId(android.R.id.text1);

        panel.addView(button, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panel.addView(label, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        basePanel.addView(panel, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    private abstract class Action implements View.OnClickListener
    {
    	/**
    	 * Returns null when the view's tag is null; a tag that is not a LinearLayout throws
    	 * ClassCastException.
    	 */
    	public TextView getResultTextView(View view)
    	{
    		TextView resultView = null;
    		LinearLayout panel = (LinearLayout) view.getTag();
    		if (panel != null)
    		{
    			resultView = (TextView) panel.findViewById(android.R.id.text1);
    		}
    		
    		return resultView;
    	}
    }
}
