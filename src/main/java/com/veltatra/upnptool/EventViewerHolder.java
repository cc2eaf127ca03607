/*
 * Drives an event viewer panel with a list of EventItem rows, a close button that hides the panel
 * and a clear button exposed for the caller to wire. The adapter is built over the caller's list,
 * so the caller changes that list and then calls refreshListView to redraw. Each row shows a
 * formatted timestamp, name, value and source, and recycles row views through an ItemHolder kept
 * in the view's tag.
 */
package com.veltatra.upnptool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatra.upnptool.text.TimeStringer;
import com.veltatra.upnptool.upnp.event.EventMessageReceiver;

import java.util.List;

public class EventViewerHolder extends ViewHolder
{
	private Button clearButton;
	private Button closeButton;
	private ListView listView;
	
	private EventListAdapter eventListAdapter;

	public EventViewerHolder(Context context, View base, List<EventItem> list)
	{
		super(base);

		// No listener is attached to the clear button here; whatever it does comes from code that
		// uses getClearButton.
		clearButton = (Button) findViewById(R.id.clearButton);
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EventViewerHolder.this.hide();
			}
		});
		
		listView = (ListView) findViewById(R.id.eventList);
		
		// ArrayAdapter keeps the given list itself rather than a copy, so items added to or
		// removed from list show up after refreshListView.
		eventListAdapter = new EventListAdapter(context, list);
		listView.setAdapter(eventListAdapter);
	}
	
	public Button getClearButton()
	{
		return clearButton;
	}

	public void setClearButton(Button clearButton)
	{
		this.clearButton = clearButton;
	}

	public Button getCloseButton()
	{
		return closeButton;
	}

	public void setCloseButton(Button closeButton)
	{
		this.closeButton = closeButton;
	}

	public ListView getListView()
	{
		return listView;
	}

	/**
	 * Only the field changes; the adapter stays attached to the list view found in the
	 * constructor, and getItem keeps reading that adapter.
	 */
	public void setListView(ListView listView)
	{
		this.listView = listView;
	}

	public EventItem getItem(int i)
	{
		return eventListAdapter.getItem(i);
	}
	
	public void refreshListView()
	{
		eventListAdapter.notifyDataSetChanged();
	}

	
	private class EventListAdapter extends ArrayAdapter<EventItem>
	{
		private Context context;
		
		public EventListAdapter(Context context, List<EventItem> list)
		{
			super(context, R.layout.listitem_event, list);
			this.context = context;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// The context passed in must be an Activity or this cast throws; inflating with a
				// null parent means the row root's layout params are not applied.
				view = ((Activity) context).getLayoutInflater().inflate(R.layout.listitem_event, null);
				// the holder registers itself as the view's tag
				new ItemHolder(view);
			}
			
			ItemHolder itemHolder = (ItemHolder) view.getTag();
			
			EventItem item = getItem(position);
			// The row time is the event message's timestamp computed against the start uptime held
			// in Global, turned into text by TimeStringer.
			itemHolder.time.setText(TimeStringer.toString(item.getTimestamp(Global.startTimestamp)));
			itemHolder.name.setText(item.getName());
			itemHolder.value.setText(item.getValue());
			itemHolder.source.setText(item.getSource());

			return view;
		}
	}

	
	private class ItemHolder extends ViewHolder
	{
		private TextView time;
		private TextView name;
		private TextView value;
		private TextView source;
		
		public ItemHolder(View base)
		{
			super(base);

			time = (TextView) findViewById(R.id.timestamp);
			name = (TextView) findViewById(R.id.name);
			value = (TextView) findViewById(R.id.value);
			source = (TextView) findViewById(R.id.source);
		}
	}
	
	
	public static class EventItem
	{
		private EventMessageReceiver.EventMessage eventMessage;
		private String name;
		private String value;
		private String source;
		
		public EventItem(EventMessageReceiver.EventMessage eventMessage, String name, String value, String source)
		{
			this.eventMessage = eventMessage;
			this.name = name;
			this.value = value;
			this.source = source;
		}
		
		/**
		 * Delegates to the wrapped event message, so an item built with a null message throws here
		 * when its row is drawn.
		 */
		public long getTimestamp(long base)
		{
			return eventMessage.getTimestamp(base) ;
		}

		public EventMessageReceiver.EventMessage getEventMessage()
		{
			return eventMessage;
		}

		public void setEventMessage(EventMessageReceiver.EventMessage eventMessage)
		{
			this.eventMessage = eventMessage;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public String getSource()
		{
			return source;
		}

		public void setSource(String source)
		{
			this.source = source;
		}
	}
}
