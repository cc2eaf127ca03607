/*
 * Presents the UPnP log panel: a list of UPnPLog rows backed by the caller's list, a filter area
 * hidden at start, a clear-logs button for the caller to wire and a close button that hides the
 * panel. Callers change the shared list and then call refreshListView. The setOnItemClickListener
 * and getItem methods together let them map a tapped position back to its log entry.
 */
package com.veltatra.upnptool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veltatra.upnptool.text.TimeStringer;
import com.veltatra.upnptool.ui.UPnPLogListItemHolder;
import com.veltatra.upnptool.upnp.logging.UPnPLogging;

import java.util.List;

public class LogViewerHolder extends ViewHolder
{
	private ListView listView;

	private UPnPLogArrayAdapter adapter;
	private List<UPnPLogging.UPnPLog> list;
	
	private RelativeLayout filterBase;
	private Button clearLogsButton;
	private Button closeButton;

	public LogViewerHolder(Context context, View base, List<UPnPLogging.UPnPLog> list)
	{
		super(base);

		listView = (ListView) findViewById(R.id.logList);
		this.list = list;
		adapter = new UPnPLogArrayAdapter(context, this.list);
		listView.setAdapter(adapter);
		
		filterBase = (RelativeLayout) findViewById(R.id.filterContainer);
		// The filter container starts out GONE, and nothing in this class makes it visible again.
		filterBase.setVisibility(View.GONE);
		
		// Gets no listener here; code that calls getClearLogsButton supplies its behavior.
		clearLogsButton = (Button) findViewById(R.id.clearLogsButton);

		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LogViewerHolder.this.hide();
			}
		});

	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		listView.setOnItemClickListener(listener);
	}

	public UPnPLogging.UPnPLog getItem(int position)
	{
		return adapter.getItem(position);
	}
	
	public void refreshListView()
	{
		adapter.notifyDataSetChanged();
	}
	
	public ListView getListView()
	{
		return listView;
	}

	/**
	 * Replacing the field does not move the adapter or the item-click listener to the new list
	 * view.
	 */
	public void setListView(ListView listView)
	{
		this.listView = listView;
	}

	public RelativeLayout getFilterBase()
	{
		return filterBase;
	}

	public void setFilterBase(RelativeLayout filterBase)
	{
		this.filterBase = filterBase;
	}

	public Button getClearLogsButton()
	{
		return clearLogsButton;
	}

	public void setClearLogsButton(Button clearLogsButton)
	{
		this.clearLogsButton = clearLogsButton;
	}

	public Button getCloseButton()
	{
		return closeButton;
	}

	public void setCloseButton(Button closeButton)
	{
		this.closeButton = closeButton;
	}
	

	private class UPnPLogArrayAdapter extends ArrayAdapter<UPnPLogging.UPnPLog>
	{
		private final static int resId = R.layout.listitem_upnp_log;
		/**
		 * The longest message shown in a row, in characters, counting the trailing ellipsis.
		 */
		private int maxMessage = 150;
		
		private List<UPnPLogging.UPnPLog> list;
		private Context context;
		
		public UPnPLogArrayAdapter(Context context, List<UPnPLogging.UPnPLog> list)
		{
			super(context, resId, list);
			this.context = context;
			this.list = list;
		}

	    @Override
		public View getView(int position, View view, ViewGroup parent)
	    {
	    	if (view == null)
	    	{
	    		// The context must be an Activity or this cast throws; inflating with a null
	    		// parent means the row root's layout params are not applied.
	    		view = ((Activity) context).getLayoutInflater().inflate(resId, null);
	    		// the holder registers itself as the view's tag
	    		new UPnPLogListItemHolder(view);
	    	}
	    	
	    	UPnPLogListItemHolder log = (UPnPLogListItemHolder) view.getTag();
	    	
	    	UPnPLogging.UPnPLog item = getItem(position);
	    	
	    	String timestamp = TimeStringer.toString(item.getTimestamp(Global.startTimestamp));

	    	log.timestamp.setText(
	    			String.format("%s", timestamp)
	    			) ;
	    	log.tag.setText(item.getTag()) ;
	    	// SSDP entries get a blue rounded background and every other tag gets a black one; a
	    	// null tag would throw here, because equals is called on it.
	    	if (item.getTag().equals("SSDP"))
	    	{
	    		log.tag.setBackgroundResource(R.drawable.bg_blue_round_box) ;
	    	}
	    	else
	    	{
	    		log.tag.setBackgroundResource(R.drawable.bg_black_round_box) ;
	    	}
	    	log.from.setText(
	    			String.format("%s", item.getFrom())
	    			) ;
	    	// A null message is left as it is, and String.format below prints it as the text
	    	// "null".
	    	String message = item.getMessage() ;
	    	if (message != null)
	    	{
	        	// A longer message keeps its first maxMessage minus three characters plus "...",
	        	// so a 200-character message becomes 147 characters and an ellipsis, 150 in all.
	        	if (message.length() > maxMessage)
		    	{
		    		message = message.substring(0, maxMessage - 3) + "..." ;
		    	}
	    	}
	    	log.message.setText(
	    			String.format("%s", message)
	    			) ;  

	    	// Only the four log levels set a color. Any other level keeps whatever color the recycled
	    	// row last had.
	    	switch (item.getLevel())
	    	{
	    	case UPnPLogging.LOG_LEVEL_INFO:
	    		log.message.setTextColor(Color.argb(255, 206, 152, 237));
	    		break ;
	    	case UPnPLogging.LOG_LEVEL_DEBUG:
	    		log.message.setTextColor(Color.argb(255, 34, 154, 66));
	    		break ;
	    	case UPnPLogging.LOG_LEVEL_WARNING:
	    		log.message.setTextColor(Color.argb(255, 255, 157, 0));
	    		break ;
	    	case UPnPLogging.LOG_LEVEL_ERROR:
	    		log.message.setTextColor(Color.argb(255, 255, 60, 60));
	    		break ;
	    	}
	    	
			return view;
		}
	}
}
