/*
 * Binds a layout with a result label and start and stop buttons, and tags both buttons with this
 * holder so a shared click listener can reach the holder through the clicked view.
 */
package com.veltatra.upnptool;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TestLayoutHolder extends ViewHolder
{
    private TextView resultTextView;
    private Button startButton;
    private Button stopButton;
	
    public TestLayoutHolder(View base)
    {
		super(base);

        resultTextView = (TextView) findViewById(android.R.id.text1);
        
        startButton = (Button) findViewById(android.R.id.button1);
		stopButton = (Button) findViewById(android.R.id.button2);
		
		startButton.setTag(this);
		stopButton.setTag(this);
    }
    
    /**
     * The same listener serves both buttons, so it has to tell start from stop itself, for example
     * by the clicked view's id.
     */
    public void setListener(View.OnClickListener listener)
    {
        startButton.setOnClickListener(listener);
        stopButton.setOnClickListener(listener);
    }

	public TextView getResultTextView() {
		return resultTextView;
	}

	public void setResultTextView(TextView resultTextView) {
		this.resultTextView = resultTextView;
	}

	public Button getStartButton() {
		return startButton;
	}

	/**
	 * The setters only swap fields; a new button is neither tagged nor given the listener.
	 */
	public void setStartButton(Button startButton) {
		this.startButton = startButton;
	}

	public Button getStopButton() {
		return stopButton;
	}

	public void setStopButton(Button stopButton) {
		this.stopButton = stopButton;
	}
}
