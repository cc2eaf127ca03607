/*
 * Runs the main screen of a UPnP browsing tool. It sends SSDP M-SEARCH requests, lists root and
 * embedded devices with their icons, and leads the user from a device to its services and actions
 * and then to an action invocation. Callbacks from the UPnPBlackHole instance are forwarded as
 * UID_* messages to the main-thread Handler, and that Handler is the only code that changes
 * deviceList, logList and eventList. Blocking network requests go as NID_* requests to a
 * MessagingThread, and icon downloads go to an IconLoadThread that fills per-device IconNode
 * bitmap lists, which the adapter and dialogs read. Dialogs are opened by DLG_* id through
 * openDialog and built in onCreateDialog, with each id expecting its arguments in a fixed order.
 */
package com.veltatra.upnptool;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tj.base.common.ActivityWrapper;
import com.tj.base.common.AppUtil;
import com.tj.base.common.MessagingThread;
import com.tj.base.common.ThreadUtil;
import com.tj.base.common.http.HttpAuth;
import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.HttpParseException;
import com.tj.base.common.http.HttpUrl;
import com.tj.base.common.http.MultipleHttpClientManager;
import com.tj.base.common.network.NetworkUtil;
import com.tj.base.common.text.StringMap;
import com.tj.base.common.text.StringUtil;
import com.tj.base.common.xml.Node;
import com.tj.base.common.xml.XmlDocument;
import com.tj.base.common.xml.XmlParseException;
import com.tj.base.dialog.AlertDialogFragment;
import com.veltatra.upnptool.adview.AdComp;
import com.veltatra.upnptool.common.compatibility.Compatibility;
import com.veltatra.upnptool.ssdp.OnSSDPPacketHandler;
import com.veltatra.upnptool.ssdp.SSDPMessage;
import com.veltatra.upnptool.ssdp.SSDPPacket;
import com.veltatra.upnptool.text.TimeStringer;
import com.veltatra.upnptool.ui.ActionArgumentListItemHolder;
import com.veltatra.upnptool.ui.ContextualRunnable;
import com.veltatra.upnptool.ui.ListItemHolder;
import com.veltatra.upnptool.ui.LiteralSize;
import com.veltatra.upnptool.ui.SetTextRunnable;
import com.veltatra.upnptool.ui.SizeUtils;
import com.veltatra.upnptool.upnp.UPnPAction;
import com.veltatra.upnptool.upnp.UPnPActionArgument;
import com.veltatra.upnptool.upnp.UPnPBlackHole;
import com.veltatra.upnptool.upnp.UPnPConstants;
import com.veltatra.upnptool.upnp.UPnPDevice;
import com.veltatra.upnptool.upnp.UPnPService;
import com.veltatra.upnptool.upnp.UPnPStateVariable;
import com.veltatra.upnptool.upnp.event.EventMessageReceiver;
import com.veltatra.upnptool.upnp.logging.UPnPLogging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceListActivity extends ActivityWrapper {
	private static final String TAG = "DeviceListActivity";

	/**
	 * Caps logList: at 1000 entries the UID_ADD_LOG_TO_THE_VIEWER case drops the oldest entry
	 * before appending, so the viewer holds at most this many.
	 */
	private static final int MAX_LOG_LIST = 1000;
	/**
	 * Same cap for eventList, applied by the UID_ADD_EVENT case in the handler.
	 */
	private static final int MAX_EVENT_LIST = 1000;
	/**
	 * Dialog ids passed to openDialog and switched on in onCreateDialog; each id expects the
	 * arguments its case there casts.
	 */
	private static final int DLG_SAMPLE = 0;
	private static final int DLG_CLOSE_CONFIRM = 1;
	private static final int DLG_DEVICE_INFO = 2;
	private static final int DLG_SERVICE_LIST = 3;
	private static final int DLG_SERVICE_INFO = 4;
	private static final int DLG_ACTION_LIST = 5;
	private static final int DLG_ACTION_INVOKE = 6;
	private static final int DLG_CONFIRM_AND_DO = 7;
	private static final int DLG_UPNP_LOG_DETAIL = 8;
	private static final int DLG_NETWORK_INFO = 9;
	private static final int DLG_SERVER_STATUS = 10;
	private static final int DLG_ABOUT = 11;
	private static final int DLG_EVENT_DETAIL = 12;
	private static final int DLG_TEXT_EDIT = 13;
	private static final int DLG_EDIT_SEARCH_TYPE = 14;
	private static final int DLG_MSEARCH = 15;
	private static final int DLG_ADD_DEVICE = 16;
	private static final int DLG_CREDENTIAL = 17;

	/**
	 * Request codes for networkThread, handled by networkMessageHandler so socket work stays off
	 * the main thread.
	 */
	private static final int NID_SEND_MSEARCH = 0;
	private static final int NID_RESTART_UPNP = 1;

	/**
	 * Message codes for the main-thread handler; every change to deviceList, logList and eventList
	 * goes through one of these cases.
	 */
	private static final int UID_REFRESH_LIST = 0;
	private static final int UID_ADD_DEVICE = 1;
	private static final int UID_UPDATE_DEVICE = 2;
	private static final int UID_REMOVE_DEVICE = 3;
	private static final int UID_CLEAR_DEVICES = 4;
	private static final int UID_RESTART_UPNP = 5;
	private static final int UID_SHOW_LOG_VIEWER = 6;
	private static final int UID_HIDE_LOG_VIEWER = 7;
	private static final int UID_UPDATE_LOG_VIEWER = 8;
	private static final int UID_ADD_LOG_TO_THE_VIEWER = 9;
	private static final int UID_CLEAR_UPNP_LOG = 10;
	private static final int UID_SEND_MSEARCH_DELEGATE = 11;
	private static final int UID_ADD_EVENT = 12;
	private static final int UID_CLEAR_EVENT = 13;
	private static final int UID_ICON_UPDATED = 14;

	private static final boolean SUPPORT_TEST = false;
	/**
	 * Gates the eventing listener in onCreate, the event button and the subscribe button in the
	 * service info dialog.
	 */
	private static final boolean SUPPORT_EVENT = true;

	private AdComp ad = new AdComp();
	private UPnPBlackHole upnp;
	private DeviceListAdapter adapter;
	private LinearLayout adLayout;
	private ListView deviceListView;
	/**
	 * Flat list rebuilt on every device change: each root device followed by its expanded embedded
	 * devices. The adapter holds this same list object, so it is changed only on the main thread
	 * and followed by refreshDeviceListView.
	 */
	private List<UPnPDevice> deviceList = new ArrayList<UPnPDevice>();
	private List<UPnPLogging.UPnPLog> logList = new ArrayList<UPnPLogging.UPnPLog>();
	/**
	 * Backs eventViewer; filled one item at a time from the eventing listener through
	 * UID_ADD_EVENT.
	 */
	private List<EventViewerHolder.EventItem> eventList = new ArrayList<EventViewerHolder.EventItem>();
	private LogViewerHolder logViewer;
	private EventViewerHolder eventViewer;
	private Button rescanButton;
	private Button logButton;
	private Button eventButton;
	private Button networkInfoButton;
	private TextView noItemText;
	private LinearLayout networkInfoContainer;
	private LinearLayout serverStatus;
	private TextView displayConnectivity;
	private TextView displayIPAddress;
	private TextView serverStatusTextView;
	private TestLayoutHolder testLayout;
	/**
	 * Executes M-SEARCH and restart requests off the main thread; started in onCreate and quit in
	 * onDestroy.
	 */
	private MessagingThread networkThread;
	/**
	 * Downloads device icons; the handler and the adapter call into it without null checks, so it
	 * must exist before devices arrive.
	 */
	private IconLoadThread iconLoadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		// Base time for log and event timestamps; the detail dialogs pass it to getTimestamp when
		// formatting the title.
		Global.startTimestamp = SystemClock.uptimeMillis();

		// Started before upnp and its callbacks exist, so the M-SEARCH request queued at the end
		// of onCreate has a running thread to go to.
		if (!ThreadUtil.isAlive(networkThread)) {
			networkThread = new MessagingThread();
			networkThread.registerMessgeHandler(networkMessageHandler);
			networkThread.start();
		}
		initUI();

		// Created before upnp so that the first UID_ADD_DEVICE message, which queues icon jobs,
		// and the adapter's getView both find the thread.
		if (iconLoadThread == null || !iconLoadThread.isAlive()) {
			iconLoadThread = new IconLoadThread(new ArrayList<IconNode>());
			iconLoadThread.start();
		}

		upnp = new UPnPBlackHole();
		upnp.start();

		// Only packets of type UNKNOWN are logged here; other message types fall through the
		// switch with no action.
		upnp.registerOnSSDPPacketHandler(new OnSSDPPacketHandler() {
			@Override
			public void onSSDPReceived(SSDPPacket packet) {
				String message = packet.rawPacket;

				switch (packet.messageType) {
					case UNKNOWN:
						logd(TAG, "UNKNOWN: {%s}", message);
						break;
				}
			}
		});

		if (SUPPORT_EVENT) {
			upnp.registerEventingListener(new EventMessageReceiver.EventingListener() {
				@Override
				public void onEvent(EventMessageReceiver.EventMessage message) {
					try {
						// Expects a body of the form propertyset, then property elements, each
						// wrapping one variable element. A body whose root is not propertyset is
						// ignored, and malformed XML is only logged.
						XmlDocument doc = new XmlDocument(message.content);
						Node rootNode = doc.getRootNode();

						if (rootNode != null && rootNode.equalsTagName("propertyset", true)) {
							List<Node> property = rootNode.findNodesByTagName("property", true);

							for (Node node : property) {
								// Only the first child of each property is read. Example: a
								// property holding a Volume element with content 20 yields name
								// Volume and value 20.
								Node variableNode = node.getFirstNode();
								if (variableNode != null) {
									String varName = variableNode.getTagNamePart();
									String varValue = variableNode.getFirstContent();
									// An element with no text content is shown as (Empty) rather
									// than null.
									if (varValue == null) {
										varValue = "(Empty)";
									}
									logd(TAG, "[%s] %s: %s", message.service.getProperty("serviceType"),
											varName, varValue);

									String source = "<none>";
									try {
										source = String.format("%s/%s",
												message.service.getDevice().getRootDevice().getProperty("friendlyName"),
												message.service.getProperty("serviceId"));
									} catch (NullPointerException e) {
										loge(TAG, "", e);
									}

									EventViewerHolder.EventItem item = new EventViewerHolder.EventItem(message, varName, varValue, source);
									// eventList backs a list view, so the item goes to the
									// main-thread handler instead of being added here.
									handler.sendMessage(handler.obtainMessage(UID_ADD_EVENT, item));
								}
							}
						}
					} catch (XmlParseException e) {
						loge(TAG, "", e);
					}
				}
			});
		}

		// Add, update and remove all lead to the same full rebuild in the handler; the device
		// object in the message is not read there.
		upnp.registerOnDeviceEventHandler(new UPnPBlackHole.OnDeviceEventHandler() {
			@Override
			public void onDeviceAdded(UPnPDevice device) {
				handler.sendMessage(handler.obtainMessage(UID_ADD_DEVICE, device));
			}

			@Override
			public void onDeviceUpdated(UPnPDevice device) {
				handler.sendMessage(handler.obtainMessage(UID_UPDATE_DEVICE, device));
			}

			@Override
			public void onDeviceRemoved(UPnPDevice device) {
				handler.sendMessage(handler.obtainMessage(UID_REMOVE_DEVICE, device));
			}
		});

		upnp.getUpnpLogging().setLoggingEventHandler(new UPnPLogging.UPnPLogEventHandler() {
			@Override
			public void updated(UPnPLogging upnpLogging, UPnPLogging.UPnPLog log) {
				// Each new log line is appended by the handler, under the MAX_LOG_LIST cap, and
				// the viewer is refreshed.
				handler.sendMessage(handler.obtainMessage(UID_ADD_LOG_TO_THE_VIEWER, 0, 0, log));
			}
		});

		// The first search goes out 500 ms after launch, once every listener above is registered,
		// via the handler and then networkThread.
		handler.sendEmptyMessageDelayed(UID_SEND_MSEARCH_DELEGATE, 500);
	}

	/**
	 * Call on the main thread after every change to deviceList. With zero devices the list view is
	 * hidden and the empty-state text is shown instead.
	 */
	public void refreshDeviceListView() {
		adapter.notifyDataSetChanged();
		noItemText.setVisibility(deviceList.size() == 0 ? View.VISIBLE : View.GONE);
		deviceListView.setVisibility(deviceList.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The request itself carries no search type: networkMessageHandler reads the searchType field,
	 * so callers assign that field before calling, as the M-SEARCH dialog does. The argument only
	 * feeds the toast.
	 */
	public void sendMsearch(String searchType) {
		networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
		showSingleToast(String.format("Send M-SEARCH (%s)", searchType), Toast.LENGTH_SHORT);
	}

	/**
	 * Runs on networkThread. NID_SEND_MSEARCH prints the server status and broadcasts a search for
	 * the current searchType, with 3000 as the timing argument; an IOException is only logged.
	 */
	private MessagingThread.MessageHandler networkMessageHandler = new MessagingThread.MessageHandler() {
		@Override
		public void handleMessage(MessagingThread.Msg msg) {
			switch (msg.what) {
				case NID_SEND_MSEARCH:
					try {
						upnp.printServerStatus();
						upnp.sendMSearchBroadcast(searchType, 3000, HttpUrl.USER_AGENT);
					} catch (IOException e) {
						loge(TAG, "", e);
					}
					break;
				// A restart is always followed by a new search, so the list that UID_RESTART_UPNP
				// cleared on the main thread fills again.
				case NID_RESTART_UPNP:
					upnp.restart();
					networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
					break;
			}
		}
	};

	/**
	 * Binds every view and click listener. It runs before upnp is created in onCreate, so nothing
	 * here calls upnp directly; the clear buttons only post handler messages.
	 */
	public void initUI() {
		rescanButton = (Button) findViewById(R.id.rescanButton);
		rescanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDialog(DLG_MSEARCH);
			}
		});

		logButton = (Button) findViewById(R.id.logButton);
		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logViewer.show();
			}
		});

		eventButton = (Button) findViewById(R.id.eventButton);
		eventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				eventViewer.show();
			}
		});
		eventButton.setVisibility(SUPPORT_EVENT ? View.VISIBLE : View.GONE);

		networkInfoButton = (Button) findViewById(R.id.networkInfoButton);
		networkInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDialog(DLG_NETWORK_INFO);
			}
		});
		networkInfoButton.setVisibility(View.GONE);

		deviceListView = (ListView) findViewById(R.id.deviceListView);
		adapter = new DeviceListAdapter(this, deviceList);
		deviceListView.setAdapter(adapter);
		// position indexes deviceList directly, which matches the adapter because both use the
		// same list. A device with no services shows a toast instead of a dialog.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
				UPnPDevice device = deviceList.get(position);
				if (device == null || device.getServiceCount() == 0) {
					toast("No service found", Toast.LENGTH_SHORT);
				} else {
					openDialog(DLG_SERVICE_LIST, device);
				}
			}
		});

		noItemText = (TextView) findViewById(R.id.textNoItem);
		networkInfoContainer = (LinearLayout) findViewById(R.id.networkInfoContainer);
		serverStatus = (LinearLayout) findViewById(R.id.serverStatus);
		serverStatusTextView = (TextView) findViewById(R.id.serverStatusText);
		displayConnectivity = (TextView) findViewById(R.id.displayConnectivity);
		// Placeholder text until NetworkBroadcastReceiver delivers the first connectivity update.
		displayConnectivity.setText("Connectivity...");
		displayIPAddress = (TextView) findViewById(R.id.displayIPAddress);
		displayIPAddress.setText("IP address:");

		// The log and event viewers are overlays opened by their buttons and closed by Back. Their
		// clear buttons confirm first and then post a handler message, so the lists are only
		// cleared on the main thread.
		logViewer = new LogViewerHolder(this, findViewById(R.id.logViewer), logList);
		logViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
				UPnPLogging.UPnPLog log = logViewer.getItem(position);
				openDialog(DLG_UPNP_LOG_DETAIL, log);
			}
		});
		logViewer.getClearLogsButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmAndDo("Clear log", "Are you sure?", new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(UID_CLEAR_UPNP_LOG);
					}
				});
			}
		});
		logViewer.hide();

		eventViewer = new EventViewerHolder(this, findViewById(R.id.eventViewer), eventList);
		eventViewer.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventViewerHolder.EventItem item = eventViewer.getItem(position);
				openDialog(DLG_EVENT_DETAIL, item);
			}
		});
		eventViewer.getClearButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmAndDo("Clear event", "Are you sure?", new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(UID_CLEAR_EVENT);
					}
				});
			}
		});
		eventViewer.hide();

		adLayout = (LinearLayout) findViewById(R.id.admobPanel);

		// With ads on, the ad view is added to adLayout and loaded. The network info and server
		// status panels then get 3-dip margins with a 53-dip bottom margin.
		if (AdComp.SUPPORT_ADS) {
			ad.init(this);
			adLayout.addView(ad.getAdView());
			ad.load();
			adLayout.setVisibility(View.VISIBLE);

			int networkInfoPanelMargin = (int) SizeUtils.getDip(this, 3);
			int networkInfoPanelTopMargin = (int) SizeUtils.getDip(this, 53);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkInfoContainer.getLayoutParams();
			params.setMargins(networkInfoPanelMargin, networkInfoPanelMargin, networkInfoPanelMargin, networkInfoPanelTopMargin);

			params = (RelativeLayout.LayoutParams) serverStatus.getLayoutParams();
			params.setMargins(networkInfoPanelMargin, networkInfoPanelMargin, networkInfoPanelMargin, networkInfoPanelTopMargin);
		} else {
			adLayout.setVisibility(View.GONE);
		}

		testLayout = new TestLayoutHolder(findViewById(R.id.testLayout));
		// The test layout is hidden as soon as it is bound.
		testLayout.hide();

		// Shows the empty-state text, since deviceList is still empty here.
		refreshDeviceListView();
	}

	private NetworkBroadcastReceiver networkBroadcastReceiver;

	/**
	 * Updates the connectivity and IPv4 labels on each connectivity broadcast. Registered in
	 * onResume and unregistered in onPause, so the labels are not updated while the activity is
	 * paused.
	 */
	public class NetworkBroadcastReceiver extends BroadcastReceiver {
		public IntentFilter getIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				logd(TAG, "[CONNECTIVITY_ACTION] Network Info : %s", info);
				// A null NetworkInfo and an empty type name both show No connection.
				String type = info != null ? info.getTypeName() : "No connection";
				displayConnectivity.setText(!TextUtils.isEmpty(type) ? type : "No connection");
				displayIPAddress.setText(String.format("ipv4 : %s", NetworkUtil.getIPAddress(true)));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check prevents a second registration. onPause clears the field, so the next
		// resume registers a new receiver.
		if (networkBroadcastReceiver == null) {
			networkBroadcastReceiver = new NetworkBroadcastReceiver();
			registerReceiver(networkBroadcastReceiver, networkBroadcastReceiver.getIntentFilter());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (networkBroadcastReceiver != null) {
			unregisterReceiver(networkBroadcastReceiver);
			networkBroadcastReceiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open overlay first, the log viewer before the event viewer, and only asks
		// to exit when neither is showing.
		if (logViewer.isShowing()) {
			logViewer.hide();
		} else if (eventViewer.isShowing()) {
			eventViewer.hide();
		} else {
			openDialog(DLG_CLOSE_CONFIRM);
		}
	}

	@Override
	protected void onDestroy() {
		// Shutdown order: ads, then the icon thread, then upnp, then networkThread. Each thread is
		// quit only if it is still alive.
		ad.destroy();
		super.onDestroy();
		if (iconLoadThread != null && iconLoadThread.isAlive()) {
			iconLoadThread.quit();
		}
		upnp.stop();
		if (ThreadUtil.isAlive(networkThread)) {
			networkThread.quit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.devicelist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_add_device:
				openDialog(DLG_ADD_DEVICE);
				break;
			case R.id.action_clear_devices:
				// The confirm runnables only post handler messages, so the clear or restart runs
				// on the main thread after Yes is pressed.
				confirmAndDo("Clear devices", "Are you sure?", new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(UID_CLEAR_DEVICES);
					}
				});
				break;
			case R.id.action_restart_upnp:
				confirmAndDo("Restart UPnP", "Are you sure?", new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(UID_RESTART_UPNP);
					}
				});
				break;
			case R.id.action_server_status:
				openDialog(DLG_SERVER_STATUS);
				break;
			case R.id.action_about:
				openDialog(DLG_ABOUT);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses the fragment found under tag dlg, if any. The service list dialog calls this
	 * before opening a follow-up dialog, so the list closes first.
	 */
	public void closeCurrentDialog() {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("dlg");
		if (dialog != null) {
			((AlertDialogFragment) dialog).dismiss();
		}
	}

	/**
	 * Each case casts args in the order its openDialog caller passed the values. A
	 * missing or mistyped argument fails here with an index or cast exception.
	 */
	@Override
	public DialogFragment onCreateDialog(int id, Object... args) {
		DialogFragment dialog = null;

		switch (id) {
			case DLG_SAMPLE:
				dialog = AlertDialogFragment.newInstance(this);
				break;
			case DLG_CLOSE_CONFIRM:
				dialog = getCloseConfirmDialog();
				break;
			case DLG_DEVICE_INFO:
				dialog = getDeviceInfoDialog((UPnPDevice)args[0]);
				break;
			case DLG_SERVICE_LIST:
				dialog = getServiceListDialog((UPnPDevice)args[0]);
				break;
			case DLG_SERVICE_INFO:
				dialog = getServiceInfoDialog((UPnPService)args[0]);
				break;
			case DLG_ACTION_LIST:
				dialog = getActionListDialog((UPnPService)args[0]);
				break;
			case DLG_ACTION_INVOKE:
				dialog = getActionInvokeDialog((UPnPAction)args[0]);
				break;
			case DLG_CONFIRM_AND_DO:
				dialog = getConfirmAndDoDialog((ConfirmAndDo)args[0]);
				break;
			case DLG_UPNP_LOG_DETAIL:
				dialog = getUPnPLogDetail((UPnPLogging.UPnPLog)args[0]);
				break;
			case DLG_NETWORK_INFO:
				dialog = getNetworkInfoDialog();
				break;
			case DLG_SERVER_STATUS:
				dialog = getServerStatusDialog();
				break;
			case DLG_ABOUT:
				dialog = getAboutDialog();
				break;
			case DLG_EVENT_DETAIL:
				dialog = getEventDetailDialog((EventViewerHolder.EventItem)args[0]);
				break;
			case DLG_TEXT_EDIT:
				dialog = getTextEditDialog((String)args[0]);
				break;
			case DLG_EDIT_SEARCH_TYPE:
				dialog = getEditSearchTypeDialog();
				break;
			case DLG_MSEARCH:
				dialog = getMsearchDialog();
				break;
			case DLG_ADD_DEVICE:
				dialog = getAddDeviceDialog();
				break;
			case DLG_CREDENTIAL:
				// Argument order is invoke context, auth type as an Integer, challenge fields,
				// HTTP method, then request path; invokeAction's response handler passes them in
				// exactly this order.
				dialog = getCredentialDialog((InvokeActionArgument)args[0],
						(Integer)args[1],
						(Map<String, String>)args[2],
						(String)args[3],
						(String)args[4]);
				break;
		}

		return dialog;
	}

	/**
	 * Search target used by every M-SEARCH. It starts as upnp:rootdevice, is set by the M-SEARCH
	 * and Edit Search Type dialogs on the main thread, and is read on networkThread.
	 */
	String searchType = "upnp:rootdevice";

	/**
	 * Pre-fills the editor with the current searchType. Empty input shows a toast, and the return
	 * skips both the search and the explicit dismiss; otherwise the field is updated before
	 * sendMsearch reads it.
	 */
	private AlertDialogFragment getMsearchDialog() {
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle("M-SEARCH");

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_msearch, null);
		final EditText searchTypeEdit = (EditText) layout.findViewById(R.id.msearch_type);
		searchTypeEdit.setText(searchType);
		dialog.setView(layout);
		dialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String updated = searchTypeEdit.getEditableText().toString();
				if (updated == null || updated.isEmpty()) {
					toast(String.format("Error) empty string"), Toast.LENGTH_LONG);
					return;
				}

				searchType = updated;
				sendMsearch(searchType);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Last URL that parsed successfully; pre-filled the next time Add Device opens.
	 */
	String lastAddDeviceUrl = "";

	private AlertDialogFragment getAddDeviceDialog() {
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle("Add Device");

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_add_device, null);
		final EditText urlEdit = (EditText) layout.findViewById(R.id.edit_url);
		urlEdit.setText(lastAddDeviceUrl);
		dialog.setView(layout);
		dialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = urlEdit.getEditableText().toString();
				if (url == null || url.isEmpty()) {
					toast(String.format("Error) empty string"), Toast.LENGTH_LONG);
					return;
				}

				// The typed URL becomes the Location property of a new SSDPMessage, the form
				// queryDescription takes.
				final SSDPMessage msg = new SSDPMessage();
				msg.setProperty("Location", url);

				try {
					// Parsing happens on the main thread, so a malformed URL fails at once with a
					// toast, and lastAddDeviceUrl changes only when parsing succeeds.
					msg.parseLocation();
					lastAddDeviceUrl = url;

					// Fetching the description is network I/O, so it runs on its own short-lived
					// thread rather than on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							upnp.queryDescription(msg);
						}
					}).start();
				} catch (HttpParseException e) {
					loge(TAG, "", e);
					toast(String.format("Error) Url parse failed"), Toast.LENGTH_LONG);
				}
				// The dialog is dismissed after both a successful parse and a parse failure.
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private AlertDialogFragment getCloseConfirmDialog() {
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle("Exit");
		dialog.setMessage("Are you sure?");
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// finish leads to onDestroy, which stops the icon thread, upnp and networkThread.
				finish();
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		return dialog;
	}

	private DialogFragment getDeviceInfoDialog(UPnPDevice upnpDevice) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		// Uses the device's smallest downloaded icon, scaled to a height of 50 dip. The width
		// keeps the aspect ratio, is capped at twice the height, and is set to the height when it
		// truncates to 0. With h = 100, a 300x120 icon gives w = 250, capped to 200; a 1x300 icon
		// gives 0.33, which truncates to 0 and becomes 100.
		final Bitmap bitmap = iconLoadThread.getIconBitmap(upnpDevice);
		if (bitmap != null) {
			int h = (int) SizeUtils.getDip(this, 50);
			int w = (int) (bitmap.getWidth() * ((float) h / bitmap.getHeight()));
			if (w > h * 2) {
				w = h * 2;
			} else if (w == 0) {
				w = h;
			}

			logd(TAG, "resize icon to (width:%d, height:%d)", w, h);

			BitmapDrawable ds = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, w, h, true));

			dialog.setIcon(ds);
		} else {
			dialog.setIcon(R.drawable.icon_device);
		}

		// Devices with a parent get an Embedded prefix in the title.
		dialog.setTitle(String.format("%sDevice Info (%s)",
				upnpDevice.getParent() != null ? "Embedded " : "",
				upnpDevice.getProperty("friendlyname")));

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_device_info, null);

		Button deviceXml = (Button) layout.findViewById(R.id.deviceXml);
		TextView deviceInfo = (TextView) layout.findViewById(R.id.deviceInfo);

		deviceXml.setTag(upnpDevice);
		// Opens the root device's SSDP location with ACTION_VIEW, so an embedded device opens its
		// root's location. An empty location does nothing.
		deviceXml.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UPnPDevice upnpDevice = (UPnPDevice) view.getTag();
				String location = upnpDevice.getRootDevice().getSsdpValueIgnoreCase("location");

				logd(TAG, "location: %s", location);

				if (!TextUtils.isEmpty(location)) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
					startActivity(i);
				}
			}
		});

		// Builds an HTML summary: one bold key: value line per device property, then the service
		// count, the embedded device count and the sender address.
		StringBuffer md = new StringBuffer();
		StringMap propertyMap = upnpDevice.getProperties();
		Iterator<String> keys = propertyMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = propertyMap.get(key);
			md.append(String.format("<b>%s</b>: %s<br />", key, value));
		}
		// The address comes from the SSDP message recorded for the device; a null address leaves
		// the field blank.
		InetSocketAddress clientAddress = (InetSocketAddress) upnpDevice.getSsdpMessage().getClientAddress();
		md.append(String.format("<b>services</b>: %d<br />", upnpDevice.getServiceCount()))
				.append(String.format("<b>embedded devices</b>: %d<br />", upnpDevice.getEmbeddedDeviceCount()))
				.append(String.format("<b>IP address</b>: %s", clientAddress != null ? clientAddress.getAddress() : ""));

		deviceInfo.setText(Html.fromHtml(md.toString()));

		dialog.setView(layout);
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Rows are inflated by hand into a LinearLayout rather than through an adapter. Each row's
	 * ListItemHolder carries its UPnPService as data, and the click handlers read the holder back
	 * from the clicked view's tag.
	 */
	private DialogFragment getServiceListDialog(UPnPDevice upnpDevice) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle(String.format("Services (%s)", upnpDevice.getProperty("friendlyName")));

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_service_list, null);

		LinearLayout serviceListLayout = (LinearLayout) layout.findViewById(android.R.id.list);

		List<UPnPService> serviceList = new ArrayList<UPnPService>();

		// getServices fills serviceList and returns the count; zero leaves the layout with no
		// rows.
		int count = upnpDevice.getServices(serviceList);

		if (count > 0) {
			int size = serviceList.size();

			for (int i = 0; i < size; ++i) {
				final UPnPService upnpService = serviceList.get(i);

				View serviceListItem = getLayoutInflater().inflate(R.layout.listitem_common, null);
				ListItemHolder listItemHolder = new ListItemHolder(serviceListItem, upnpService);

				listItemHolder.setIcon(R.drawable.icon_service);
				listItemHolder.setTextSizeLiterally(this, LiteralSize.SMALL);

				listItemHolder.text1.setTypeface(null, Typeface.BOLD);
				// The side button opens the service info dialog, closing this list first.
				listItemHolder.sideButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ListItemHolder holder = (ListItemHolder) view.getTag();

						closeCurrentDialog();
						openDialog(DLG_SERVICE_INFO, holder.getData());
					}
				});
				listItemHolder.text1.setText(upnpService.getProperty("serviceType"));

				listItemHolder.text2.setText(String.format("Actions: %d, Service ID:%s",
						upnpService.getActionCount(),
						upnpService.getProperty("serviceId") ));

				// Light gray while pressed, white otherwise.
				Compatibility.setBackground(listItemHolder.base, createSimpleStateListDrawable(
						Color.argb(255, 232, 232, 232),
						Color.argb(255, 255, 255, 255)));
				listItemHolder.base.setClickable(true);
				listItemHolder.base.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ListItemHolder holder = (ListItemHolder) view.getTag();
						UPnPService service = (UPnPService) holder.getData();

						// A service without actions shows a toast and leaves the list open;
						// otherwise the list closes and the action list opens.
						if (service.getActionCount() > 0) {
							closeCurrentDialog();
							openDialog(DLG_ACTION_LIST, service);
						} else {
							toast("No action item found", Toast.LENGTH_SHORT);
						}
					}
				});

				serviceListLayout.addView(serviceListItem);

				// addDivider adds a bar whenever index < size, which holds on every pass of this
				// loop, so a divider follows each row, the last one included.
				addDivider(i, size, R.color.silver_bar, serviceListLayout);
			}
		}

		dialog.setView(layout);

		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		return dialog;
	}

	private DialogFragment getServiceInfoDialog(UPnPService service) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle(String.format("%s", service.getProperty("serviceType")));
		dialog.setIcon(R.drawable.icon_service);

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_service_info, null);

		Button scpdXmlButton = (Button) layout.findViewById(R.id.scpdXmlButton);
		Button subscriptionButton = (Button) layout.findViewById(R.id.subscriptionButton);
		TextView serviceInfo = (TextView) layout.findViewById(R.id.serviceInfo);

		scpdXmlButton.setTag(service);
		scpdXmlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UPnPService service = (UPnPService) view.getTag();
				// Opens the SCPD URL with ACTION_VIEW; a null URL does nothing.
				String scpdXmlUrl = service.getScpdUrlFullpath();

				if (scpdXmlUrl != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(scpdXmlUrl));
					startActivity(i);
				}
			}
		});

		subscriptionButton.setTag(service);
		// The label follows the subscription id: an empty sid means Subscribe, any other value
		// means Unsubscribe.
		subscriptionButton.setText(TextUtils.isEmpty(service.getSid()) ? "Subscribe" : "Unsubscribe");
		subscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// The clicked button is the handler's context, so the response can relabel it. On
				// status 200 the label flips through button.post, which runs the change on the
				// main thread; other statuses toast the response's first line. onError does
				// nothing.
				MultipleHttpClientManager.HttpResponseHandler<View> responseHandler = new MultipleHttpClientManager.HttpResponseHandler<View>(clicked) {
					@Override
					public void onRelease() {

					}

					@Override
					public void onResponse(SocketAddress destination, HttpHeader header, String content) {
						Button button = (Button) getContext();

						if (header.getStatus() == 200) {
							toast(button.getText() + " : Success", Toast.LENGTH_LONG);

							button.post(new ContextualRunnable<Button>(button) {
								@Override
								public void run() {
									Button button = getContext();
									button.setText(button.getText().equals("Subscribe") ? "Unsubscribe" : "Subscribe");
								}
							});
						} else {
							toast(String.format(button.getText() + " : Failed (%s)", header.getFirstLine()), Toast.LENGTH_LONG);
						}
					}

					@Override
					public void onError(SocketAddress destination, Throwable error) {

					}
				};

				UPnPService service = (UPnPService) clicked.getTag();

				if (TextUtils.isEmpty(service.getSid())) {
					// Subscribes with 1800 as the duration argument; the next click again decides
					// the direction from service.getSid.
					upnp.subscribe(service, 1800, responseHandler);
				} else {
					upnp.unsubscribe(service, responseHandler);
				}
			}
		});
		subscriptionButton.setVisibility(SUPPORT_EVENT ? View.VISIBLE : View.GONE);

		StringBuffer md = new StringBuffer();
		StringMap propertyMap = service.getProperties();
		Iterator<String> keys = propertyMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = propertyMap.get(key);
			md.append(String.format("<b>%s</b>: %s<br />", key, value));
		}

		serviceInfo.setText(Html.fromHtml(md.toString()));

		dialog.setView(layout);
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		return dialog;
	}

	private DialogFragment getActionListDialog(UPnPService service) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle(String.format("Action List (%s)",
				service.getProperty("serviceType")));

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_action_list, null);

		LinearLayout actionListLayout = (LinearLayout) layout.findViewById(android.R.id.list);

		List<UPnPAction> actionList = new ArrayList<UPnPAction>();
		// getActionList fills actionList and returns the count; zero actions leaves the layout
		// with no rows.
		int count = service.getActionList(actionList);
		if (count > 0) {
			int size = actionList.size();

			for (int i = 0; i < size; ++i) {
				final UPnPAction action = actionList.get(i);

				View actionListItem = getLayoutInflater().inflate(R.layout.listitem_common, null);
				ListItemHolder listItemHolder = new ListItemHolder(actionListItem, action);

				listItemHolder.setIcon(R.drawable.icon_action);
				// Action rows have no side button; tapping the row itself opens the invoke dialog.
				listItemHolder.removeSideButton();

				listItemHolder.text1.setText(action.getProperty("name"));

				listItemHolder.text2.setVisibility(View.GONE);

				listItemHolder.setTextSizeLiterally(this, LiteralSize.SMALL);

				Compatibility.setBackground(listItemHolder.base, createSimpleStateListDrawable(
						Color.argb(255, 232, 232, 232),
						Color.argb(255, 255, 255, 255)));

				listItemHolder.base.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ListItemHolder holder = (ListItemHolder) view.getTag();
						// This list stays open while the invoke dialog opens; unlike the service
						// list, it does not call closeCurrentDialog.
						openDialog(DLG_ACTION_INVOKE, holder.getData());
					}
				});

				actionListLayout.addView(listItemHolder.base);

				addDivider(i, size, R.color.silver_bar, actionListLayout);
			}
		}

		dialog.setView(layout);

		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		return dialog;
	}

	private AlertDialogFragment getServerStatusDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle("Server status");

		View layout = getLayoutInflater().inflate(R.layout.dlg_server_status, null);

		TextView status = (TextView) layout.findViewById(android.R.id.text1);
		// Reports only what upnp.isRunning returns at the moment the dialog is built; it is not
		// refreshed while open.
		status.setText("Status: " + (upnp.isRunning() ? "running" : "maybe not working - try to restart"));

		dialog.setView(layout);

		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Adds one row per argument, or a placeholder when there are none, to actionParameterLayout.
	 * That layout is stored with the action in the invoke button's tag, because invokeAction reads
	 * inputs from it and the result runnable writes outputs into it.
	 */
	private DialogFragment getActionInvokeDialog(UPnPAction action) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle(String.format("Action Invoke (%s)",
				action.getProperty("name")));

		View layout = getLayoutInflater().inflate(R.layout.dlg_action_invoke, null);

		LinearLayout actionParameterLayout = (LinearLayout) layout.findViewById(android.R.id.list);
		Button invokeButton = (Button) layout.findViewById(R.id.invokeButton);

		List<UPnPActionArgument> argumentList = new ArrayList<UPnPActionArgument>();

		int argumentCount = action.getArgumentList(argumentList);

		fillArgumentListContainer(actionParameterLayout, argumentList, argumentCount);

		invokeButton.setTag(new InvokeActionArgument(action, actionParameterLayout));
		invokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InvokeActionArgument argument = (InvokeActionArgument) view.getTag();
				invokeAction(argument, null);
			}
		});

		dialog.setView(layout);
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Context for one invoke dialog: the action, the argument row container, and the raw response
	 * body, set on a 200 reply. The credential dialog reuses it to repeat the call.
	 */
	class InvokeActionArgument {
		public View view;
		public UPnPAction action;
		public String content;

		public InvokeActionArgument(UPnPAction action, View view) {
			this.action = action;
			this.view = view;
		}
	}

	/**
	 * Collects the current value of each IN row into parameterMap and sends the action. Dividers
	 * and the no-argument text carry no holder tag and are skipped. authorization is null on the
	 * first attempt and holds the header value on a retry from the credential dialog.
	 */
	private void invokeAction(final InvokeActionArgument argument, String authorization) {
		final UPnPAction action = argument.action;
		LinearLayout actionParameterLayout = (LinearLayout) argument.view;

		int viewCount = actionParameterLayout.getChildCount();
		StringMap parameterMap = new StringMap();

		for (int i = 0; i < viewCount; ++i) {
			View view = actionParameterLayout.getChildAt(i);
			ActionArgumentListItemHolder holder = (ActionArgumentListItemHolder) view.getTag();
			if (holder != null && holder.isIn()) {
				parameterMap.put(holder.getName(), holder.getValue());
			}
		}

		MultipleHttpClientManager.HttpResponseHandler<InvokeActionArgument> responseHandler = new MultipleHttpClientManager.HttpResponseHandler<InvokeActionArgument>(argument) {
			@Override
			public void onRelease() {

			}

			@Override
			public void onResponse(SocketAddress destination, HttpHeader header, String content) {
				logd(TAG, "action invoke response:{%s}", content);
				// A 401 with a WWW-Authenticate header that HttpAuth recognises opens the
				// credential dialog; an unrecognised scheme shows a toast and stops.
				if (header.getStatus() == 401 && header.getProperty("WWW-Authenticate") != null) {
					String auth = header.getProperty("WWW-Authenticate");
					if (HttpAuth.getAuthType(auth) < 0) {
						toast("Wrong authenticate header", Toast.LENGTH_LONG);
						return;
					}

					// Splits off the scheme once at the first whitespace. For Digest realm="r",
					// nonce="n" the scheme is Digest, and the remainder is parsed into fields such
					// as realm. A header with no parameters leaves the field map empty.
					String[] split = auth.split("\\s+", 2);
					Map<String, String> authFieldList = new HashMap<>();

					if (split.length > 1) {
						authFieldList = HttpAuth.splitAuthFields(split[1]);
					}

					// The control URL is the path given to the credential dialog, together with
					// the method POST, for computing the Authorization value.
					String uri = action.getService().getControlUrl();

					// getContext is the InvokeActionArgument passed to this handler, so a retry
					// targets the same dialog rows.
					openDialog(DLG_CREDENTIAL, getContext(), HttpAuth.getAuthType(auth), authFieldList, "POST", uri);
				} else if (header.getStatus() == 200) {
					toast("Action invoke : Success", Toast.LENGTH_LONG);

					// Stores the body on the shared argument, then posts the parsing to the row
					// container so the output rows are filled on the main thread.
					InvokeActionArgument argument = getContext();
					argument.content = content;

					if (argument.view != null) {
						argument.view.post(getActionInvokeResultRunnable(argument));
					}
				} else {
					// Any other status, including a 401 without a WWW-Authenticate header, only
					// shows a toast with the status line.
					toast(String.format("Action invoke : Failed (%s)", header.getFirstLine()), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onError(SocketAddress destination, Throwable error) {

			}
		};
		// Headers stay null unless an Authorization value is given.
		Map<String, String> headers = null;
		if (authorization != null) {
			headers = new HashMap<>();
			headers.put("Authorization", authorization);
		}
		upnp.invokeAction(action, parameterMap, headers, responseHandler);
	}

	/**
	 * Parses the stored body and looks for the element named after the action plus Response, for
	 * example GetVolumeResponse for the action GetVolume. If no such element exists, the rows are
	 * left unchanged; malformed XML is only logged.
	 */
	private ContextualRunnable<InvokeActionArgument> getActionInvokeResultRunnable(final InvokeActionArgument argument) {
		return new ContextualRunnable<InvokeActionArgument>(argument) {
			@Override
			public void run() {
				InvokeActionArgument argument = getContext();
				UPnPAction action = argument.action;

				try {
					XmlDocument doc = new XmlDocument(argument.content);
					String actionName = action.getProperty("name") + "Response";
					logd(TAG, "actionResponse:%s", actionName);
					Node actionNode = doc.findNodeByTagName(actionName, true);
					logd(TAG, "action node: %s", actionNode);
					if (actionNode != null) {
						LinearLayout root = (LinearLayout) argument.view;
						// count includes divider views; fillActionArgument skips any child without
						// a holder tag.
						int count = root.getChildCount();
						logd(TAG, "count:%s", count);

						fillActionArgumentList(actionNode, root, count);
					}
				} catch (XmlParseException e) {
					loge(TAG, "", e);
				}
			}
		};
	}

	private void fillActionArgumentList(Node actionNode, LinearLayout root, int count) {
		for (int i = 0; i < count; ++i) {
			fillActionArgument(actionNode, root, i);
		}
	}

	/**
	 * Only OUT arguments are filled from the response; IN rows keep what the user entered.
	 */
	private void fillActionArgument(Node actionNode, LinearLayout root, int index) {
		View view = root.getChildAt(index);
		ActionArgumentListItemHolder holder = (ActionArgumentListItemHolder) view.getTag();
		logd(TAG, "[%d] holder: %s", index, holder);
		if (holder != null) {
			UPnPActionArgument argument = holder.getArgument();
			if (argument != null) {
				logd(TAG, "argument: %s[%s]", argument.getProperty("name"), argument.getDirection());
				String name = argument.getProperty("name");
				if (argument.getDirection() == UPnPConstants.ArgumentDirection.OUT) {
					fillActionNode(actionNode, holder, name);
				}
			}
		}
	}

	/**
	 * A missing output element shows as empty text. The value passes through Html.fromHtml, so
	 * entities in the response are decoded for display, and SetTextRunnable is posted to the row's
	 * text view.
	 */
	private void fillActionNode(Node actionNode, ActionArgumentListItemHolder holder, String name) {
		String value = actionNode.getProperty(name);
		if (value == null) {
			value = "";
		}
		Spanned spannedValue = Html.fromHtml(value);
		logd(TAG, "value:%s", spannedValue);
		holder.getTextVariable().post(new SetTextRunnable(holder.getTextVariable(), spannedValue));
	}

	/**
	 * With zero arguments a centred placeholder text is added instead of rows.
	 */
	private void fillArgumentListContainer(LinearLayout actionParameterLayout, List<UPnPActionArgument> argumentList, int argumentCount) {
		if (argumentCount > 0) {
			fillArgumentList(actionParameterLayout, argumentList);
		} else {
			fillNoArgumentRequired(actionParameterLayout);
		}
	}

	/**
	 * Each row shows name (dataType), with unknown when the argument has no related state
	 * variable. IN rows get a spinner or an editor, OUT rows a text view filled later from the
	 * response, and UNKNOWN rows only trigger a toast.
	 */
	private void fillArgumentList(LinearLayout actionParameterLayout, List<UPnPActionArgument> argumentList) {
		int size = argumentList.size();

		for (int i = 0; i < size; ++i) {
			UPnPActionArgument argument = argumentList.get(i);
			String argumentName = argument.getProperty("name");

			View parameterView = getLayoutInflater().inflate(R.layout.listitem_action_argument, null);

			final ActionArgumentListItemHolder holder = new ActionArgumentListItemHolder(parameterView, argument);

			UPnPStateVariable relatedVariable = argument.getStateVariable();
			String dataType = relatedVariable == null ? "unknown" : relatedVariable.getProperty("dataType");
			holder.text.setText(String.format("%s (%s)", argumentName, dataType));

			UPnPConstants.ArgumentDirection argumentDirection = argument.getDirection();

			switch (argumentDirection) {
				case IN:
					fillInArgument(holder, relatedVariable, dataType);
					break;
				case OUT:
					fillOutArgument(holder);
					break;
				case UNKNOWN:
					toast("[Error] UPnP spec about 'direction' attribute is missing", Toast.LENGTH_LONG);
					break;
			}

			actionParameterLayout.addView(parameterView);

			// Argument rows use the action_listitem_bar colour for their dividers.
			addDivider(i, size, R.color.action_listitem_bar, actionParameterLayout);
		}
	}

	/**
	 * Long-pressing an output value opens it in DLG_TEXT_EDIT for copying. Returning false leaves
	 * the long click unconsumed.
	 */
	private void fillOutArgument(ActionArgumentListItemHolder holder) {
		holder.setTextVariableType("");
		holder.getTextVariable().setLongClickable(true);
		holder.getTextVariable().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				TextView text = (TextView) view;
				if (text != null) {
					openDialog(DLG_TEXT_EDIT, text.getText().toString());
				}
				return false;
			}
		});
	}

	/**
	 * Allowed values of the state variable become spinner choices; the selection listeners are
	 * empty because invokeAction reads each value from its holder at send time. Without allowed
	 * values an editor is used, prefilled with 0 for types starting with ui, such as ui2 or ui4,
	 * and blank otherwise.
	 */
	private void fillInArgument(ActionArgumentListItemHolder holder, UPnPStateVariable relatedVariable, String dataType) {
		List<String> allowedValues = new ArrayList<String>();
		int count = relatedVariable == null ? 0 : relatedVariable.getAllowedValues(allowedValues);
		if (count > 0) {
			holder.setSpinnerVariableType(this, R.layout.spinner_item_simple, allowedValues.toArray(new String[0]), new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		} else {
			holder.setEditorVariableType((dataType != null && dataType.startsWith("ui")) ? "0" : "");
		}
	}

	/**
	 * Placeholder for actions that take no arguments: faint text (alpha 31 of 255) with 25-dip
	 * padding.
	 */
	private void fillNoArgumentRequired(LinearLayout actionParameterLayout) {
		TextView text = new TextView(this, null, R.style.LargeListItem);
		text.setText("No argument required");
		text.setTextColor(Color.argb(31, 0, 0, 0));
		text.setGravity(Gravity.CENTER_HORIZONTAL);

		int padding = (int) SizeUtils.getDip(this, 25);

		text.setPadding(padding, padding, padding, padding);

		actionParameterLayout.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The ConfirmAndDo is kept on the message TextView's tag and read back through the shown
	 * AlertDialog on Yes; its runnable runs before the dialog is dismissed.
	 */
	private DialogFragment getConfirmAndDoDialog(ConfirmAndDo cad) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle(cad.title);

		View layout = getLayoutInflater().inflate(R.layout.dlg_confirm, null);
		TextView messageTextView = (TextView) layout.findViewById(android.R.id.text1);
		messageTextView.setText(cad.message);
		messageTextView.setTag(cad);

		dialog.setView(layout);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alertDiaog = (AlertDialog) dialog;
				TextView tv = (TextView) alertDiaog.findViewById(android.R.id.text1);
				ConfirmAndDo cad = (ConfirmAndDo) tv.getTag();
				cad.runnable.run();
				dialog.dismiss();
			}
		});

		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	private DialogFragment getUPnPLogDetail(UPnPLogging.UPnPLog log) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle(String.format("[%s] %s",
				TimeStringer.toString(log.getTimestamp(Global.startTimestamp)),
				log.getTag()));

		View layout = getLayoutInflater().inflate(R.layout.dlg_upnp_log_detail, null);

		Button copyButton = (Button) layout.findViewById(R.id.copyButton);
		TextView description = (TextView) layout.findViewById(R.id.description);
		TextView detail = (TextView) layout.findViewById(R.id.detail);

		description.setText(Html.fromHtml(new StringBuffer()
				.append("<b>Description:</b><br />")
				.append(String.format("From: %s", log.getFrom()))
				.toString()));

		// Escapes & first, so the &lt; and &gt; produced next are not escaped again, then turns
		// CRLF pairs into <br />. Example: a<b> followed by CRLF and c shows as the literal text
		// a<b> with c on the next line.
		detail.setText(Html.fromHtml(new StringBuffer()
				.append(String.format("%s", log.getMessage()
						.replaceAll("&", "&amp;")
						.replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;")
						.replaceAll("\r\n", "<br />"))
				)
				.toString()));

		// Copy uses the raw log message, not the escaped HTML shown in the dialog.
		copyButton.setTag(log.getMessage());

		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = (String) view.getTag();
				if (!TextUtils.isEmpty(message)) {
					copyToClipboard(message);
				}
			}
		});

		dialog.setView(layout);
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		return dialog;
	}

	private AlertDialogFragment getNetworkInfoDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle("Interfaces");
		// The interface list is built when the dialog is created and is not refreshed while it is
		// open.
		dialog.setMessage(Html.fromHtml(printNetworkInterfaces()));
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private AlertDialogFragment getAboutDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle("About...");

		View layout = getLayoutInflater().inflate(R.layout.dlg_about, null);
		TextView messageTextView = (TextView) layout.findViewById(android.R.id.text1);
		// The version comes from AppUtil and is shown below the app name in the HTML body.
		String version = AppUtil.getAppVersion(this);
		messageTextView.setText(Html.fromHtml(new StringBuffer()
				.append(String.format("<b>App name</b>: %s<br />", "UPnP Tool"))
				.append(String.format("<b>App version</b>: %s<br /><br />", version))
				.append(String.format("<font size='0.8em'>http://blog.example (korean)</font>")).toString()));

		dialog.setView(layout);

		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private DialogFragment getEventDetailDialog(EventViewerHolder.EventItem eventItem) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		// One formatted time string feeds both the title and the Timestamp line.
		String timeString = TimeStringer.toString(eventItem.getTimestamp(Global.startTimestamp));
		dialog.setTitle(String.format("[%s] %s", timeString, eventItem.getName()));
		dialog.setMessage(Html.fromHtml(new StringBuffer()
				.append(String.format("<b>Timestamp:</b> %s<br />", timeString))
				.append(String.format("<b>StateVariable:</b> %s<br />", eventItem.getName()))
				.append(String.format("<b>Value:</b> %s<br />", eventItem.getValue()))
				.append(String.format("<b>Source:</b> %s<br />", eventItem.getSource()))
				.toString()));

		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Null or empty text becomes an empty string. The title is the text passed through
	 * StringUtil.flat and clipped with limit 15 and suffix ....
	 */
	private DialogFragment getTextEditDialog(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}

		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);
		dialog.setTitle(String.format("%s", StringUtil.clip(StringUtil.flat(text), 15, "...")));

		View layout = getLayoutInflater().inflate(R.layout.dlg_text_edit, null);

		Button copyButton = (Button) layout.findViewById(R.id.copyButton);
		EditText editView = (EditText) layout.findViewById(R.id.editView);

		// The copy button reads from the editor, so the copied text includes any edits made in the
		// dialog.
		copyButton.setTag(editView);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText editView = (EditText) view.getTag();
				if (editView != null) {
					String message = editView.getEditableText().toString();
					if (!TextUtils.isEmpty(message)) {
						copyToClipboard(message);
					}
				}
			}
		});

		editView.setText(text);

		dialog.setView(layout);
		dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private AlertDialogFragment getEditSearchTypeDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle("Edit Search Type");

		View layout = getLayoutInflater().inflate(R.layout.dlg_edit_searchtype, null);
		EditText searchTypeEdit = (EditText) layout.findViewById(R.id.searchType);
		Spinner typeSpinner = (Spinner) layout.findViewById(R.id.searchTypes);

		typeSpinner.setTag(searchTypeEdit);
		// Picking a predefined type writes the entry at the same index of predefined_search_types
		// into the editor. The bounds check leaves the editor alone if the spinner position has no
		// matching array entry.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				EditText text = (EditText) adapterView.getTag();
				String[] searchTypes = getResources().getStringArray(R.array.predefined_search_types);

				if (text != null && searchTypes != null && i >= 0 && i < searchTypes.length) {
					text.setText(searchTypes[i]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		searchTypeEdit.setText(searchType);

		dialog.setView(layout);

		dialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The editor is found through the shown AlertDialog. Set only stores searchType;
				// no search is sent until the next M-SEARCH.
				AlertDialog ad = (AlertDialog) dialog;
				EditText editText = (EditText) ad.findViewById(R.id.searchType);

				searchType = editText.getEditableText().toString();

				toast(String.format("Search Type is set to \"%s\"", searchType), Toast.LENGTH_LONG);
				dialog.dismiss();
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	private AlertDialogFragment getCredentialDialog(final InvokeActionArgument context,
	                                                final int authType, final Map<String, String> fields, final String method, final String path) {
		final AlertDialogFragment dialog = AlertDialogFragment.newInstance(this);

		dialog.setTitle("Credential Required");

		View layout = getLayoutInflater().inflate(R.layout.dlg_credential, null);
		TextView realm = (TextView) layout.findViewById(R.id.realm);
		// The realm from the challenge is shown only when the header included one.
		if (fields.get("realm") != null) {
			realm.setText(fields.get("realm"));
		}

		final EditText username = (EditText) layout.findViewById(R.id.edit_username);
		final EditText password = (EditText) layout.findViewById(R.id.edit_password);

		dialog.setView(layout);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds the Authorization value from the entered user name and password plus the
				// challenge fields, method and path. A null result shows a toast and no retry;
				// otherwise the action is sent again with the same context, which re-reads the
				// current row values.
				String auth = HttpAuth.getAuth(username.getText().toString(),
						password.getText().toString(),
						authType,
						fields,
						method,
						path);

				if (auth == null) {
					toast("Wrong Authentication", Toast.LENGTH_LONG);
				} else {
					invokeAction(context, auth);
				}

				dialog.dismiss();
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Shares deviceList with the activity, so it always shows what the handler last built.
	 */
	private class DeviceListAdapter extends ArrayAdapter<UPnPDevice> {
		private static final int resId = R.layout.listitem_common;
		private Context context;
		private List<UPnPDevice> list;

		public DeviceListAdapter(Context context, List<UPnPDevice> list) {
			super(context, resId, list);

			this.context = context;
			this.list = list;
		}

		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			UPnPDevice item = getItem(position);

			// Only freshly inflated rows get a new holder and a side-button listener. Recycled
			// rows reuse the holder stored in their tag and receive the new item through setData.
			if (oldView == null) {
				oldView = getLayoutInflater().inflate(resId, null);

				ListItemHolder listItemHolder = new ListItemHolder(oldView, item);
				listItemHolder.enableSideButton(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ListItemHolder holder = (ListItemHolder) view.getTag();
						openDialog(DLG_DEVICE_INFO, holder.getData());
					}
				});
				listItemHolder.setTextSizeLiterally(context, LiteralSize.MEDIUM);
				listItemHolder.text1.setTypeface(null, Typeface.BOLD);
			}

			ListItemHolder listItemHolder = (ListItemHolder) oldView.getTag();

			listItemHolder.setData(item);

			// Icons are scaled to a height of 32 dip, with the same width rules as the device info
			// dialog: at most twice the height, and the height itself when the width truncates to
			// 0.
			Bitmap b = iconLoadThread.getIconBitmap(item);

			if (b != null) {
				int h = (int) SizeUtils.getDip(context, 32);
				int w = (int) (b.getWidth() * ((float) h / b.getHeight()));
				if (w > h * 2) {
					w = h * 2;
				} else if (w == 0) {
					w = h;
				}

				logd(TAG, "resize icon to (width:%d, height:%d)", w, h);

				listItemHolder.setIcon(Bitmap.createScaledBitmap(b, w, h, true));
			} else {
				listItemHolder.setIcon(R.drawable.icon_device);
			}

			// The indent is 25 dip per parent level, capped at 5 levels: a device three levels
			// deep gets 75 dip, and one seven levels deep gets 125 dip.
			int indentLevel = item.getParentCount();
			if (indentLevel > 0) {
				listItemHolder.indent.setVisibility(View.VISIBLE);
				int d = (int) SizeUtils.getDip(context, 25);
				listItemHolder.indent.getLayoutParams().width = ((indentLevel > 5 ? 5 : indentLevel) * d);
			} else {
				listItemHolder.indent.setVisibility(View.GONE);
			}

			// The background darkens by 10 per level, down to a floor of 200. Level 2 gives 235,
			// or 220 when pressed; level 6 would give 195 and is raised to 200, or 185 when
			// pressed.
			int grayScale = 255 - (indentLevel * 10);
			if (grayScale < 200) {
				grayScale = 200;
			}

			Compatibility.setBackground(listItemHolder.base, createSimpleStateListDrawable(
					Color.argb(255, grayScale - 15, grayScale - 15, grayScale - 15),
					Color.argb(255, grayScale, grayScale, grayScale)));

			listItemHolder.text1.setText(item.getProperty("friendlyName"));

			String detailString = String.format("Services:%d, Embedded:%d (type:%s)",
					item.getServiceCount(),
					item.getEmbeddedDeviceCount(),
					item.getProperty("deviceType"));

			listItemHolder.text2.setText(detailString);

			return oldView;
		}
	}

	/**
	 * Main-thread Handler created with the activity object; every list change and view refresh in
	 * this activity runs in one of its cases.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UID_REFRESH_LIST:
					refreshDeviceListView();
					break;
				case UID_ADD_DEVICE:
				case UID_UPDATE_DEVICE:
				case UID_REMOVE_DEVICE:
					// Any add, update or remove rebuilds the whole flat list from upnp rather than
					// applying the single change.
					deviceList.clear();
					List<UPnPDevice> deviceListSource = new ArrayList<UPnPDevice>();
					upnp.getDeviceList(deviceListSource);
					for (UPnPDevice rootDevice : deviceListSource) {
						deviceList.add(rootDevice);
						rootDevice.getAllExpandedEmbeddedDevices(deviceList);
					}

					// queue icon downloads for devices that have no icon node or pending job yet
					for (UPnPDevice device : deviceList) {
						Node deviceDescription = device.getDeviceNode();
						if (deviceDescription == null) {
							continue;
						}

						// Devices are matched by identity. A device that already has a node, even
						// one whose downloads all failed, or a queued job is not queued again.
						if (iconLoadThread.hasIconNodeOrJob(device)) {
							continue;
						}

						Node iconList = deviceDescription.findNodeByTagName("iconList", true, 1);
						if (iconList == null) {
							continue;
						}

						List<Node> iconListItems = iconList.findNodesByTagName("icon", true, 1);
						if (iconListItems == null || iconListItems.size() <= 0) {
							continue;
						}

						// Each icon entry with a url attribute is resolved through
						// device.manipulateUrl and queued; entries without one are skipped. One
						// device can queue several URLs, and each one that loads adds a bitmap to
						// its node.
						for (Node iconNode : iconListItems) {
							String iconUrl = iconNode.getProperty("url");
							if (iconUrl == null) {
								continue;
							}

							iconUrl = device.manipulateUrl(iconUrl);

							iconLoadThread.requestIcon(device, iconUrl);
						}
					}

					// Icon nodes whose device is no longer listed, root or embedded, are dropped
					// here.
					iconLoadThread.syncList(deviceList);
					refreshDeviceListView();
					break;
				case UID_CLEAR_DEVICES:
					// Clears the devices held by upnp as well as the local list.
					upnp.removeAllDevices();
					deviceList.clear();
					refreshDeviceListView();
					break;
				case UID_RESTART_UPNP:
					// Clears the list on the main thread first, then hands the restart to
					// networkThread, which queues a fresh search afterwards.
					upnp.removeAllDevices();
					deviceList.clear();
					refreshDeviceListView();
					networkThread.sendEmptyRequest(NID_RESTART_UPNP);
					break;
				case UID_SHOW_LOG_VIEWER:
					logViewer.show();
					break;
				case UID_HIDE_LOG_VIEWER:
					logViewer.hide();
					break;
				case UID_UPDATE_LOG_VIEWER:
					// Reloads the whole log from upnp instead of appending.
					logList.clear();
					upnp.getUpnpLog(logList);
					logViewer.refreshListView();
					break;
				case UID_ADD_LOG_TO_THE_VIEWER:
					// Example: with 1000 entries, the oldest is removed and the new one added, so
					// the size stays at 1000.
					if (logList.size() >= MAX_LOG_LIST) {
						logList.remove(0);
					}
					logList.add((UPnPLogging.UPnPLog) msg.obj);
					logViewer.refreshListView();
					break;
				case UID_CLEAR_UPNP_LOG:
					// Clears the log held by upnp and the local copy.
					upnp.clearUPnPLog();
					logList.clear();
					logViewer.refreshListView();
					break;
				case UID_SEND_MSEARCH_DELEGATE:
					networkThread.sendEmptyRequest(NID_SEND_MSEARCH);
					break;
				case UID_ADD_EVENT:
					if (eventList.size() >= MAX_EVENT_LIST) {
						eventList.remove(0);
					}
					eventList.add((EventViewerHolder.EventItem) msg.obj);
					eventViewer.refreshListView();
					break;
				case UID_CLEAR_EVENT:
					eventList.clear();
					eventViewer.refreshListView();
					break;
				case UID_ICON_UPDATED:
					// A newly loaded icon triggers a redraw so the adapter picks up the smallest
					// bitmap.
					refreshDeviceListView();
					break;
			}
		}
	};

	/**
	 * Order matters: a StateListDrawable uses the first state set that matches, and the empty set
	 * matches every state, so it must be added after the pressed state.
	 */
	public StateListDrawable createSimpleStateListDrawable(int pressedColor, int normalColor) {
		StateListDrawable states = new StateListDrawable();

		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		states.addState(new int[] { }, new ColorDrawable(normalColor));

		return states;
	}

	/**
	 * Appends a full-width bar, 1 dip high, in colorId to parent whenever index < size.
	 */
	public void addDivider(int index, int size, int colorId, ViewGroup parent) {
		if (index < size) {
			View divider = new View(this);
			divider.setBackgroundResource(colorId);
			parent.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, (int) SizeUtils.getDip(this, 1));
		}
	}

	/**
	 * Wraps the title, message and action in a ConfirmAndDo for DLG_CONFIRM_AND_DO; the runnable
	 * runs only when Yes is pressed.
	 */
	public void confirmAndDo(String title, String message, Runnable runnable) {
		openDialog(DLG_CONFIRM_AND_DO, new ConfirmAndDo(title, message, runnable));
	}

	private class ConfirmAndDo {
		private String title;
		private String message;
		private Runnable runnable;

		public ConfirmAndDo(String title, String message, Runnable runnable) {
			this.title = title;
			this.message = message;
			this.runnable = runnable;
		}
	}

	/**
	 * Base listener that carries an arbitrary object: set by the one-argument constructor, and
	 * null with the no-argument one.
	 */
	public abstract class ContextualDialogOnClickListener implements DialogInterface.OnClickListener {
		private Object context;

		public ContextualDialogOnClickListener() {

		}

		public ContextualDialogOnClickListener(Object context) {
			this.context = context;
		}

		public Object getContext() {
			return context;
		}
	}

	/**
	 * Returns HTML listing each interface's name, hardware address and every address. The hardware
	 * address is only requested on API level 9 and above, and null is passed below that. A
	 * SocketException yields an empty string.
	 */
	public String printNetworkInterfaces() {
		try {
			StringBuffer result = new StringBuffer();
			List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaceList) {
				result.append("<small>");
				result.append(String.format("<b>Interface</b>: [%s] <b>HW</b>: [%s]<br />", intf.getName(),
						NetworkUtil.convertMacAddressString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? intf.getHardwareAddress() : null)));
				List<InetAddress> addrList = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrList) {
					result.append(String.format("&nbsp;&#8226; %s<br />", addr.getHostAddress()));
				}
				result.append("</small>");
			}
			return result.toString();
		} catch (SocketException e) {
			loge(TAG, "", e);
		}
		return "";
	}

	public void copyToClipboard(String text) {
		Compatibility.clipText(this, text);
		// The toast shows the copied text flattened and clipped with limit 15 and suffix ....
		toast(String.format("Copy to clipboard (%s)", StringUtil.clip(StringUtil.flat(text), 15, "...")), Toast.LENGTH_LONG);
	}

	/**
	 * A single worker that downloads icons from a FIFO queue of node and URL jobs and appends each
	 * loaded bitmap to its node. iconList and queue each have their own lock; the main thread adds
	 * nodes and jobs and reads bitmaps, while the worker removes jobs and adds bitmaps.
	 */
	public class IconLoadThread extends Thread {
		private volatile boolean done;
		private final List<IconNode> iconList;
		private final LinkedBlockingQueue<WorkingItem> queue = new LinkedBlockingQueue<WorkingItem>();

		public IconLoadThread(List<IconNode> iconNodeList) {
			this.iconList = iconNodeList;
		}

		/**
		 * run() checks done before taking each item. An idle loop ends at once, and a download in
		 * progress completes first.
		 */
		public void quit() {
			done = true;
			interrupt();
		}

		/**
		 * Checks nodes first, then pending jobs, by device identity; each collection is locked
		 * only while it is scanned.
		 */
		public boolean hasIconNodeOrJob(UPnPDevice device) {
			synchronized (iconList) {
				for (IconNode iconNode : iconList) {
					if (iconNode.getDevice() == device) {
						return true;
					}
				}
			}

			synchronized (queue) {
				for (WorkingItem wi : queue) {
					if (wi.iconNode.getDevice() == device) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Queues one job per URL for the node, unless its device already has a node or a pending
		 * job.
		 */
		public void requestIconNode(IconNode iconNode, String[] urls) {
			if (hasIconNodeOrJob(iconNode.getDevice())) {
				return;
			}

			synchronized (queue) {
				for (String url : urls) {
					queue.add(new WorkingItem(iconNode, url));
				}
			}
		}

		/**
		 * Removes the node's pending jobs; a job the worker has already taken still completes.
		 */
		public void cancelIconNode(IconNode iconNode) {
			synchronized (queue) {
				Iterator<WorkingItem> it = queue.iterator();
				while (it.hasNext()) {
					WorkingItem wi = it.next();

					if (wi.iconNode == iconNode) {
						it.remove();
					}
				}
			}
		}

		/**
		 * Drops nodes whose device is no longer in deviceList, judged by List.contains and so by
		 * equals. Jobs already queued for a dropped node stay in the queue and still download into
		 * that detached node.
		 */
		public void syncList(List<UPnPDevice> deviceList) {
			synchronized (iconList) {
				Iterator<IconNode> iconNodeIterator = iconList.iterator();
				while (iconNodeIterator.hasNext()) {
					IconNode iconNode = iconNodeIterator.next();

					if (!deviceList.contains(iconNode.getDevice())) {
						iconNodeIterator.remove();
					}
				}
			}
		}

		/**
		 * Finds or creates the device's node by identity, then queues one job. It does not look
		 * for an existing job with the same URL; the handler's hasIconNodeOrJob check is what
		 * keeps a device from being queued twice.
		 */
		public void requestIcon(UPnPDevice upnpDevice, String url) {
			IconNode iconNode = null;

			synchronized (iconList) {
				for (IconNode item : iconList) {
					if (item.getDevice() == upnpDevice) {
						iconNode = item;
						break;
					}
				}

				if (iconNode == null) {
					iconNode = new IconNode(upnpDevice);
					iconList.add(iconNode);
				}
			}

			synchronized (queue) {
				WorkingItem wi = new WorkingItem(iconNode, url);
				queue.add(wi);
			}
		}

		/**
		 * Removes every node whose device is the same object, leaving queued jobs in place.
		 */
		public void removeIconNode(UPnPDevice upnpDevice) {
			synchronized (iconList) {
				Iterator<IconNode> iconNodeIterator = iconList.iterator();

				while (iconNodeIterator.hasNext()) {
					IconNode iconNode = iconNodeIterator.next();

					if (iconNode.getDevice() == upnpDevice) {
						iconNodeIterator.remove();
					}
				}
			}
		}

		/**
		 * Returns the smallest bitmap by height for the device, or null when it has no node or no
		 * loaded bitmap yet.
		 */
		public Bitmap getIconBitmap(UPnPDevice upnpDevice) {
			synchronized (iconList) {
				for (IconNode iconNode : iconList) {
					if (iconNode.getDevice() == upnpDevice) {
						if (iconNode.getIconCount() > 0) {
							return iconNode.getSmallestIconBitmap();
						}
						break;
					}
				}
			}

			return null;
		}

		@Override
		public void run() {
			super.run();

			try {
				// Polls the queue every 10 ms when it is empty. Either done or the interrupt flag
				// ends the loop; an interrupt during the sleep throws InterruptedException, which
				// is logged and also ends the loop.
				while (!done && !Thread.interrupted()) {
					WorkingItem wi = null;
					Bitmap bitmap = null;

					synchronized (queue) {
						if (queue.size() > 0) {
							wi = queue.remove();
						}
					}

					if (wi != null) {
						logd(TAG, "try to get icon : %s", wi.url);

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// A sample size of 1 decodes the icon at full resolution.
						opts.inSampleSize = 1;
						try {
							bitmap = WebImageLoader.loadBitmap(wi.url, opts);
						} catch (Exception e) {
							loge(TAG, "cannot load bitmap", e);
						}

						if (bitmap != null) {
							// The bitmap is added before the refresh message, so the redraw sees
							// it. A failed or null load only logs and leaves the node unchanged.
							wi.iconNode.addIconBitmap(bitmap);
							handler.sendEmptyMessage(UID_ICON_UPDATED);
						}
					} else {
						Thread.sleep(10);
					}
				}
			} catch (InterruptedException e) {
				logd(TAG, "", e);
			}
		}

		/**
		 * One download job: the node that receives the bitmap and the URL to fetch.
		 */
		private class WorkingItem {
			public IconNode iconNode;
			public String url;

			public WorkingItem(IconNode iconNode, String url) {
				this.iconNode = iconNode;
				this.url = url;
			}
		}
	}

	/**
	 * All bitmaps downloaded for one device; every method that reads or changes the list, except
	 * getIconBitmapList, locks on it.
	 */
	public class IconNode {
		private UPnPDevice device;
		private List<Bitmap> icons = new ArrayList<Bitmap>();

		public IconNode(UPnPDevice device) {
			this.device = device;
		}

		/**
		 * Returns null for an index outside 0 to size - 1.
		 */
		public Bitmap getIconBitmap(int index) {
			synchronized (icons) {
				if (index < 0 || icons.size() <= index) {
					return null;
				}
				return icons.get(index);
			}
		}

		/**
		 * Compares by height only; on a tie the earlier bitmap is kept, and an empty list gives
		 * null.
		 */
		public Bitmap getSmallestIconBitmap() {
			Bitmap smallest = null;
			synchronized (icons) {
				for (Bitmap item : icons) {
					if (smallest == null || smallest.getHeight() > item.getHeight()) {
						smallest = item;
					}
				}
			}
			return smallest;
		}

		/**
		 * Compares by height only; on a tie the earlier bitmap is kept, and an empty list gives
		 * null.
		 */
		public Bitmap getLargestIconBitmap() {
			Bitmap largest = null;
			synchronized (icons) {
				for (Bitmap item : icons) {
					if (largest == null || largest.getHeight() < item.getHeight()) {
						largest = item;
					}
				}
			}
			return largest;
		}

		/**
		 * Returns the live list without locking; callers that iterate it while the worker may add
		 * bitmaps should synchronize on it, as the other methods do.
		 */
		public List<Bitmap> getIconBitmapList() {
			return icons;
		}

		public int getIconCount() {
			int i = 0;
			synchronized (icons) {
				i = icons.size();
			}
			return i;
		}

		public void addIconBitmap(Bitmap bitmap) {
			synchronized (icons) {
				icons.add(bitmap);
			}
		}

		public UPnPDevice getDevice() {
			return device;
		}

		/**
		 * Replacing the device changes how hasIconNodeOrJob, syncList and getIconBitmap match this
		 * node, since all of them compare against it.
		 */
		public void setDevice(UPnPDevice device) {
			this.device = device;
		}
	}

}
