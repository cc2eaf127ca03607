/*
 * Tracks UPnP devices on the local network and talks to them over SSDP and HTTP. SSDP packets from
 * the receiver thread or an M-SEARCH sender go to the registered packet handlers. The default
 * handler turns search responses and alive or update notifications into description requests, and
 * each parsed description is stored in the device map keyed by UDN. Added or updated devices then
 * trigger SCPD requests for every service, including those of embedded devices. The same instance
 * also sends SOAP actions and SUBSCRIBE, renew and UNSUBSCRIBE requests, each on its own HTTP
 * request manager. All traffic is recorded in a shared UPnP log; start must run before searching,
 * because sendMSearch does nothing while the SSDP receiver is down.
 */
package com.veltatra.upnptool.upnp;

import android.text.TextUtils;

import com.tj.base.Base;
import com.tj.base.common.MessagingThread;
import com.tj.base.common.MessagingThread.MessageHandler;
import com.tj.base.common.MessagingThread.Msg;
import com.tj.base.common.ThreadUtil;
import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.HttpParseException;
import com.tj.base.common.http.HttpUrl;
import com.tj.base.common.http.MultipleHttpClientManager;
import com.tj.base.common.http.MultipleHttpClientManager.HttpResponseHandler;
import com.tj.base.common.network.NetworkUtil;
import com.tj.base.common.text.StringMap;
import com.tj.base.common.text.StringUtil;
import com.tj.base.common.xml.Node;
import com.tj.base.common.xml.XmlDocument;
import com.tj.base.common.xml.XmlParseException;
import com.tj.base.log.Logger;
import com.veltatra.upnptool.ssdp.OnSSDPPacketHandler;
import com.veltatra.upnptool.ssdp.SSDPMessage;
import com.veltatra.upnptool.ssdp.SSDPMsearchSender;
import com.veltatra.upnptool.ssdp.SSDPPacket;
import com.veltatra.upnptool.ssdp.SSDPReceiverThread;
import com.veltatra.upnptool.text.XmlDocumentStringer;
import com.veltatra.upnptool.upnp.event.EventMessageReceiver;
import com.veltatra.upnptool.upnp.event.EventMessageReceiver.EventMessage;
import com.veltatra.upnptool.upnp.event.EventMessageReceiver.EventingListener;
import com.veltatra.upnptool.upnp.logging.UPnPLogging;
import com.veltatra.upnptool.upnp.logging.UPnPLogging.UPnPLog;
import com.veltatra.upnptool.uuid.UUID;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UPnPBlackHole {
	private static final String TAG = "UPnPBlackHole";

	/**
	 * Passed to the event receiver's start; the port it actually uses is read back with getPort
	 * when the CALLBACK header is built in subscribe.
	 */
	private static final int EVENTING_RECEIVER_PORT = 0;

	/**
	 * Connection timeout in milliseconds, given to each of the four request managers together with
	 * SO_TIMEOUT.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SO_TIMEOUT = 5000;

	/**
	 * Callbacks fired by addDevice and removeDevice after the device map has changed, outside its
	 * lock.
	 */
	public static interface OnDeviceEventHandler {
		public void onDeviceAdded(UPnPDevice device);
		public void onDeviceUpdated(UPnPDevice device);
		public void onDeviceRemoved(UPnPDevice device);
	}

	private static Logger logger = Base.logger;

	private SSDPReceiverThread ssdpReceiverThread;
	private SSDPMsearchSender ssdpMsearchSender;
	private MessagingThread networkThread;

	private UPnPLogging upnpLogging = new UPnPLogging(1000);

	/**
	 * Maps UDN to device. Every access is guarded by synchronizing on this map, and the
	 * LinkedHashMap keeps insertion order, which getDeviceList passes on.
	 */
	private final Map<String, UPnPDevice> deviceList = new LinkedHashMap<String, UPnPDevice>();

	/**
	 * Fans every incoming event message out to eventingListeners under that list's lock. The list
	 * is declared further down, but it is only read when an event arrives, and by then
	 * construction has finished.
	 */
	private EventMessageReceiver eventReceiver = new EventMessageReceiver(new EventingListener() {
		@Override
		public void onEvent(EventMessage e) {
			synchronized (eventingListeners) {
				for (Iterator<EventingListener> it = eventingListeners.iterator(); it.hasNext();) {
					EventingListener l = it.next();
					l.onEvent(e);
				}
			}
		}
	});

	/**
	 * Passed to every SSDPReceiverThread and SSDPMsearchSender created here. It is a plain
	 * ArrayList with no lock of its own.
	 */
	private final List<OnSSDPPacketHandler> ssdpPacketHandlers = new ArrayList<OnSSDPPacketHandler>();
	private final List<EventingListener> eventingListeners = new ArrayList<EventingListener>();
	/**
	 * A copy-on-write list, so handlers can be registered or removed while addDevice or
	 * removeDevice is iterating over it.
	 */
	private final List<OnDeviceEventHandler> deviceEventHandlers = new CopyOnWriteArrayList<OnDeviceEventHandler>();

	private MultipleHttpClientManager descriptionRequestManager;
	private MultipleHttpClientManager scpdRequestManager;
	private MultipleHttpClientManager eventSubscriptionRequestManager;
	private MultipleHttpClientManager actionInvokeRequestManager;

	/**
	 * Locations with a description request in flight. An entry is added in queryDescription and
	 * removed in that request's onRelease, so at most one request per location runs at a time.
	 */
	private Set<String> locationsInQuery = new HashSet<String>();

	private MessageHandler handler = new MessageHandler() {
		@Override
		public void handleMessage(Msg msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				break;
			}
		}
	};

	/**
	 * Default SSDP handler registered in the constructor. It sorts each packet by message type,
	 * and a parse failure of the HTTP header is logged and otherwise ignored.
	 */
	private final OnSSDPPacketHandler defaultSSDPPacketHandler = new OnSSDPPacketHandler() {
		@Override
		public void onSSDPReceived(SSDPPacket packet) {
			try {
				HttpHeader header = packet.parseHttpHeader();
				SSDPMessage ssdpMessage = new SSDPMessage(packet);

				switch (ssdpMessage.getType()) {
				case MSEARCH:
					onMsearch(packet);
					break;
				case HTTP_RESPONSE:
					onHttpResponse(packet, header, ssdpMessage);
					break;
				case NOTIFY:
					onNotify(packet, header, ssdpMessage);
					break;
				default:
					logger.d(TAG, "Unknown error... in onSSDPReceived");
				}
			} catch (HttpParseException e) {
				logger.e(TAG, "", e);
			}
		}

		private void onMsearch(SSDPPacket packet) {
			logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP",
					"Search", packet.rawPacket, null);
		}

		// Only responses whose status starts with "2" are handled, for example "200 OK". A missing
		// USN UUID or a UUID already in the map ends processing after logging.
		private void onHttpResponse(SSDPPacket packet, HttpHeader header, SSDPMessage ssdpMessage)
				throws HttpParseException {
			String rescode = header.getSecondPart();
			if (rescode != null && rescode.startsWith("2")) {
				String st = header.getValueIgnoreCase("ST");
				String usn = header.getValueIgnoreCase("USN");
				String uuid = UUID.getUuid(usn);

				logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP", "Search", packet.rawPacket, null);

				boolean containsUuid;
				synchronized (deviceList) {
					// The key is "uuid:" plus the UUID taken from the USN, so the check matches
					// only when the device's stored UDN has that same form.
					containsUuid = deviceList.containsKey("uuid:" + uuid); 
				}

				if (uuid == null || containsUuid) {
					logger.d(TAG, "Ignore USN: %s", usn);
				} else {
					ssdpMessage.parseLocation();

					queryDescription(ssdpMessage);
				}
			}
		}

		// Ignores the packet if NTS, NT, USN or a UUID parsed from USN is missing. Otherwise
		// "ssdp:alive" queries only unknown devices, "ssdp:update" always re-queries, and
		// "ssdp:byebye" removes the device without any request.
		private void onNotify(SSDPPacket packet, HttpHeader header, SSDPMessage ssdpMessage) throws HttpParseException {
			String nts = header.getValueIgnoreCase("NTS");
			String nt = header.getValueIgnoreCase("NT");
			String usn = header.getValueIgnoreCase("USN");
			String uuid = UUID.getUuid(usn);

			if (nts == null || nt == null || usn == null || uuid == null) {
				logger.e(TAG, "NTS:%s/NT:%s/USN:%s/UUID:%s", nts, nt, usn, uuid);
				return;
			}

			logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, packet.clientAddress, "SSDP", "Notify", packet.rawPacket, null);

			if (nts.equalsIgnoreCase("ssdp:alive")) {
				// The location must be parsed before queryDescription, which reads getLocation and
				// getUrl from the message.
				ssdpMessage.parseLocation();

				boolean containsUuid;
				synchronized (deviceList) {
					containsUuid = deviceList.containsKey("uuid:" + uuid);
				}

				if (!containsUuid) {
					queryDescription(ssdpMessage);
				} else {
					logger.d(TAG, "Ignore \"%s\" USN: %s", "ssdp:alive", usn);
				}
			} else if (nts.equalsIgnoreCase("ssdp:update")) {
				ssdpMessage.parseLocation();
				queryDescription(ssdpMessage);
			} else if (nts.equalsIgnoreCase("ssdp:byebye")) {
				removeDevice("uuid:" + uuid);
			}
		}
	};

	/**
	 * Records each received event as the raw header text followed by the body.
	 */
	private final EventingListener defaultEventPacketHandler = new EventingListener() {
		@Override
		public void onEvent(EventMessage e) {
			String rawString = e.header.getRawString() + e.content;
			logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, e.clientAddr, "Event", "propchange", rawString, null);
		}
	};

	/**
	 * Default device handler: a new or updated device causes an SCPD fetch for each of its
	 * services.
	 */
	private final OnDeviceEventHandler defaultDeviceEventHandler = new OnDeviceEventHandler() {
		@Override
		public void onDeviceAdded(UPnPDevice device) {
			requestEveryScpd(device);
		}

		@Override
		public void onDeviceUpdated(UPnPDevice device) {
			requestEveryScpd(device);
		}

		// Collects the root device plus every device returned by getAllExpandedEmbeddedDevices. It
		// then reuses one service list per device, clearing it before each getServices call so
		// services are not queried twice.
		private void requestEveryScpd(UPnPDevice device) {
			List<UPnPDevice> embededDevices = new ArrayList<UPnPDevice>();
			List<UPnPService> services = new ArrayList<UPnPService>();

			embededDevices.add(device);
			device.getAllExpandedEmbeddedDevices(embededDevices);

			for (UPnPDevice d : embededDevices) {
				services.clear();
				d.getServices(services);
				for (UPnPService s : services) {
					queryScpd(s);
				}
			}
		}

		@Override
		public void onDeviceRemoved(UPnPDevice device) {
		}
	};

	/**
	 * Managers are created here but not started; start calls startWork on them. The three default
	 * handlers are registered first, so they come before any handler added later.
	 */
	public UPnPBlackHole() {
		descriptionRequestManager = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
		scpdRequestManager = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
		eventSubscriptionRequestManager = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);
		actionInvokeRequestManager = new MultipleHttpClientManager(10, CONNECTION_TIMEOUT, SO_TIMEOUT);

		ssdpPacketHandlers.add(defaultSSDPPacketHandler);
		eventingListeners.add(defaultEventPacketHandler);
		deviceEventHandlers.add(defaultDeviceEventHandler);
	}

	public String runningString(boolean bool) {
		return booleanString(bool, "Running", "Stopped");
	}

	public void printServerStatus() {
		logger.d(TAG, "===============[RECEIVER RUNNING STATUS]===============");
		logger.d(TAG, "SSDP receiver : %s", runningString(ThreadUtil.isAlive(ssdpReceiverThread)));
		logger.d(TAG, "Event receiver : %s", runningString(eventReceiver.isWorking()));
		logger.d(TAG, "===============[MANAGERS RUNNING STATUS]===============");
		logger.d(TAG, "descriptionRequestManager: %s", runningString(descriptionRequestManager.isWorking()));
		logger.d(TAG, "scpdRequestManager: %s", runningString(scpdRequestManager.isWorking()));
		logger.d(TAG, "eventRequestManager: %s", runningString(eventSubscriptionRequestManager.isWorking()));
		logger.d(TAG, "actionInvokeRequestManager: %s", runningString(actionInvokeRequestManager.isWorking()));
	}

	/**
	 * Logs the full status first, then returns true only when the SSDP receiver, the event
	 * receiver and all four request managers are running at once.
	 */
	public boolean isRunning() {

		printServerStatus();
		return ThreadUtil.isAlive(ssdpReceiverThread) 
				&& this.eventReceiver.isWorking()
				&& this.descriptionRequestManager.isWorking()
				&& this.scpdRequestManager.isWorking()
				&& this.eventSubscriptionRequestManager.isWorking()
				&& this.actionInvokeRequestManager.isWorking();
	}

	/**
	 * The request managers start before the receivers, so a description query triggered by the
	 * first SSDP packet already has a running manager. The message thread is created again only if
	 * the previous one is no longer alive.
	 */
	public void start()  {
		descriptionRequestManager.startWork();
		scpdRequestManager.startWork();
		eventSubscriptionRequestManager.startWork();
		actionInvokeRequestManager.startWork();

		if (!ThreadUtil.isAlive(networkThread)) {
			networkThread = new MessagingThread();
			networkThread.registerMessgeHandler(handler);
			networkThread.start();
		}

		startSSDPServer();
		startEventReceiver();
	}

	/**
	 * Receivers are stopped before the managers, which keeps new packets from queueing requests on
	 * managers being shut down.
	 */
	public void stop() {
		stopSSDPServer();
		stopEventReceiver();
		descriptionRequestManager.stopWork();
		scpdRequestManager.stopWork();
		eventSubscriptionRequestManager.stopWork();
		actionInvokeRequestManager.stopWork();

		if (ThreadUtil.isAlive(networkThread)) {
			networkThread.quit();
		}
	}

	/**
	 * Waits 100 ms between stop and start. If the sleep is interrupted, start is never called and
	 * the method returns false, leaving everything stopped.
	 */
	public boolean restart() {
		stop();

		try {
			Thread.sleep(100);
			start();
		} catch (InterruptedException e) {
			logger.e(TAG, "", e);
			return false;
		}
		return true;
	}

	public void startSSDPServer() {
		startSSDPServer(UPnPConstants.UPNP_PORT);
	}

	/**
	 * Does nothing while a receiver thread is alive, so calling it with a different port has no
	 * effect until stopSSDPServer has ended the current thread.
	 */
	public void startSSDPServer(int port) {
		if (!ThreadUtil.isAlive(ssdpReceiverThread)) {
			ssdpReceiverThread = new SSDPReceiverThread(port, ssdpPacketHandlers);
			ssdpReceiverThread.start();
		}
	}

	public void stopSSDPServer() {
		if (ThreadUtil.isAlive(ssdpReceiverThread)) {
			ssdpReceiverThread.quit();
		}
	}

	public boolean startEventReceiver() {
		return startEventReceiver(EVENTING_RECEIVER_PORT);
	}

	public boolean startEventReceiver(int port) {
		return eventReceiver.start(port);
	}

	public void stopEventReceiver() {
		eventReceiver.stop();
	}

	/**
	 * Requests the device description from the location of the given SSDP message.
	 * @param ssdp
	 */
	public void queryDescription(SSDPMessage ssdp) {
		// A message without a parsed location, or with an invalid URL, is dropped before any lock
		// or request.
		String location = ssdp.getLocation();
		if (location == null) {
			logger.e(TAG, "no location found in ssdp header");
			return;
		}

		HttpUrl url = ssdp.getUrl();
		if (!url.isValid()) {
			logger.e(TAG, "queryDescription/invalid url");
			return;
		}

		// prevent to request with same URL
		synchronized (locationsInQuery ) {
			if (locationsInQuery.contains(location)) {
				logger.d(TAG, "ignore query because already exists in queue");
				return;
			}

			locationsInQuery.add(location);
		}

		logger.d(TAG, "query description: {%s}", url);

		descriptionRequestManager.request(url.getInetSocketAddress(),
				HttpUrl.generateRequestPacket(url, "GET", url.getPath(), "HTTP/1.1", null, null),
				new HttpResponseHandler<SSDPMessage>(ssdp) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
			}

			// The description XML builds a new UPnPDevice bound to the originating SSDP message. A
			// device whose UUID comes out null is logged and never added, and malformed XML is
			// logged and skipped.
			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				SSDPMessage ssdp = getContext();
				int statusCode = header.getStatus();

				// Only a 200 response is parsed. Other statuses are logged as errors and no device
				// is added.
				if (statusCode != 200) {
					logger.e(TAG, "HTTP Response status: %d", statusCode);
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Description", header.getRawString() + content, null);
				} else {
					logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "Description", header.getRawString() + content, null);

					try {
						XmlDocument doc = new XmlDocument(content);

						UPnPDevice device = new UPnPDevice();
						device.setSsdpMessage(ssdp);
						device.updateDeviceDescription(doc);
						logger.d(TAG, "Device added[%s, %s, %s, %s]", device.getUuid(), device.getProperty("friendlyName"), ssdp.getLocation(), ssdp.getUrl());

						if (device.getUuid() == null) {
							logger.e(TAG, "Invalid device description -- null udn");
							return;
						}

						addDevice(device);
					} catch (XmlParseException e) {
						logger.e(TAG, "", e);
					}
				}
			}

			@Override
			public void onRelease() {
				SSDPMessage ssdp = getContext();

				synchronized(locationsInQuery) {
					locationsInQuery.remove(ssdp.getLocation());
				}
			}
		});
	}

	/**
	 * Requests the SCPD document with the service's SCPD URL as the request path, sent to the host
	 * and port of the service's representative URL. A service with a null or empty SCPD URL is
	 * skipped.
	 */
	public void queryScpd(UPnPService s) {
		String scpdUrl = s.getScpdUrl();
		if (TextUtils.isEmpty(scpdUrl)) {
			logger.e(TAG, "queryScpd/SCPDURL is empty");
			return;
		}

		HttpUrl url = s.getRepresentiveUrl();

		scpdRequestManager.request(url.getInetSocketAddress(),  
				HttpUrl.generateRequestPacket(url, "GET", scpdUrl, "HTTP/1.1", null, null), 
				new HttpResponseHandler<UPnPService>(s) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
			}

			// Only a 200 response is parsed and applied to the service that started the request;
			// any other status is logged as an error.
			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				int statusCode = header.getStatus();
				if (statusCode != 200) {
					logger.e(TAG, "HTTP Response status: %d", statusCode);
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "SCPD", header.toString() + content, null);
				} else {
					logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "SCPD", header.toString() + content, null);

					try {
						XmlDocument doc = new XmlDocument(content);
						UPnPService service = getContext();
						service.updateServiceScpd(doc);
					} catch (XmlParseException e) {
						logger.e(TAG, "", e);
					}
				}
			}

			@Override
			public void onRelease() {
			}
		});
	}

	/**
	 * Add a device to the black hole, replacing one with the same UDN.
	 * @param device
	 */
	public void addDevice(UPnPDevice device) {
		String udn = device.getProperty("udn");

		UPnPDevice oldDevice;
		synchronized(deviceList) {
			oldDevice = deviceList.get(udn);
			deviceList.put(udn, device);
		}

		if (oldDevice == null) {
			for (OnDeviceEventHandler handler : deviceEventHandlers) {
				handler.onDeviceAdded(device);
			}
		} else {
			for (OnDeviceEventHandler handler : deviceEventHandlers) {
				handler.onDeviceUpdated(device);
			}
		}
	}

	/**
	 * Clears the map without calling any onDeviceRemoved handler.
	 */
	public void removeAllDevices() {
		synchronized(deviceList) {
			deviceList.clear();
		}
	}

	/**
	 * Handlers are notified only when a device was actually stored under the UDN, so an unknown
	 * UDN, such as a byebye for a device never queried, is silent.
	 */
	public void removeDevice(String udn) {
		UPnPDevice device;
		synchronized(deviceList) {
			device = deviceList.remove(udn);
		}

		if (device != null) {
			for (OnDeviceEventHandler handler : deviceEventHandlers) {
				handler.onDeviceRemoved(device);
			}
		}
	}

	public UPnPDevice getUpnpDevice(String udn) {
		synchronized(deviceList) {
			return deviceList.get(udn);
		}
	}

	/**
	 * Appends the stored devices to the caller's list in insertion order without clearing that
	 * list first. The devices themselves are shared, not copied.
	 */
	public void getDeviceList(List<UPnPDevice> deviceList) {
		synchronized(this.deviceList) {
			Set<String> udns = this.deviceList.keySet();
			for (String s : udns) {
				deviceList.add(this.deviceList.get(s));
			}
		}
	}

	/**
	 * Adds the handler to the shared list and, if the receiver thread is running, registers it
	 * there as well.
	 */
	public void registerOnSSDPPacketHandler(OnSSDPPacketHandler handler) {
		ssdpPacketHandlers.add(handler);
		if (ThreadUtil.isAlive(ssdpReceiverThread)) {
			ssdpReceiverThread.registerHandler(handler);
		}
	}

	public void unregisterOnSSDPPacketHandler(OnSSDPPacketHandler handler) {
		ssdpPacketHandlers.remove(handler);
		if (ThreadUtil.isAlive(ssdpReceiverThread)) {
			ssdpReceiverThread.unregisterHandler(handler);
		}
	}

	public void registerEventingListener(EventingListener handler) {
		synchronized (eventingListeners) {
			eventingListeners.add(handler);
		}
	}

	public void unregisterOnEventPacketHandler(EventingListener handler) {
		synchronized (eventingListeners) {
			eventingListeners.remove(handler);
		}
	}

	public void registerOnDeviceEventHandler(OnDeviceEventHandler handler) {
		deviceEventHandlers.add(handler);
	}

	public void unregisterOnDeviceEventHandler(OnDeviceEventHandler handler) {
		deviceEventHandlers.remove(handler);
	}

	/**
	 * Send a M-Search broadcast message.
	 * Receiving devices should respond to the message within the time specified to mx.
	 * @param st -- SearchTarget
	 * @param mx -- in millisecond.
	 * @param usrAgentString
	 * @throws IOException
	 */
	public void sendMSearchBroadcast
	(String st, long mx, String usrAgentString) throws IOException {
		InetSocketAddress addr = UPnPConstants.getBroadcastAddress();
		sendMSearchBroadcast(addr, st, mx, usrAgentString);
	}

	/**
	 * Send a M-Search broadcast message to the given SocketAddress.
	 * @param addr -- SocketAddress the m-search is sent to.
	 * @param st -- SearchTarget
	 * @param mx -- in millisecond.
	 * @throws IOException
	 */
	public void sendMSearchBroadcast
	(InetSocketAddress addr, String st, long mx, String usrAgentString) throws IOException {
		StringMap map = new StringMap();
		map.put("HOST", String.format("%s:%d", addr.getHostName(), addr.getPort()));
		map.put("MAN", "\"ssdp:discover\"");
		map.put("MX", Long.toString(mx / 1000));
		map.put("ST", st);

		if (usrAgentString != null) {
			map.put("USER-AGENT", usrAgentString);
		}

		sendMSearch(addr, mx, map);
	}

	/**
	 * 
	 * @param addr
	 * @param timeoutMs in milliseconds!!
	 * @param headers
	 * @throws IOException
	 */
	public void sendMSearch(InetSocketAddress addr, long timeoutMs, Map<String, String> headers)
			throws IOException {

		// Returns silently when the SSDP receiver is not running, so nothing is sent before start.
		if (!ThreadUtil.isAlive(ssdpReceiverThread)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Each header becomes a "key: value" line ending in CRLF, and an empty CRLF line closes
		// the message.
		sb.append("M-SEARCH * HTTP/1.1\r\n");

		Set<String> keySet = headers.keySet();
		for (String key : keySet) {
			sb.append(String.format("%s: %s\r\n", key, headers.get(key)));
		}
		sb.append("\r\n");

		// Only one sender runs at a time: a search still in progress is quit before the new one
		// starts.
		if (ThreadUtil.isAlive(ssdpMsearchSender)) {
			ssdpMsearchSender.quit();
		}

		// timeoutMs is passed as milliseconds, unlike the MX header value, which is in seconds.
		ssdpMsearchSender = new SSDPMsearchSender(sb.toString(), timeoutMs, addr, ssdpPacketHandlers);
		ssdpMsearchSender.start();
	}

	/**
	 * 
	 * @param action -- the action which you want to invoke.
	 * @param argMap -- StringMap contains actionArgument-actionValue
	 * pair.
	 */
	public void invokeAction(UPnPAction action, StringMap argMap, HttpResponseHandler<?> handler) {
		invokeAction(action, argMap, null, handler);
	}
	
	/**
	 * Sends a SOAP POST to the service's control URL. SOAPACTION is "\"serviceType#actionName\"",
	 * and caller headers are added after Content-Type and SOAPACTION.
	 */
	public void invokeAction(UPnPAction action, StringMap argMap, Map<String, String> header, HttpResponseHandler<?> handler) {
		UPnPService service = action.getService();

		HttpUrl representiveUrl = service.getRepresentiveUrl();
		InetSocketAddress remoteAddress = representiveUrl.getInetSocketAddress();

		StringMap wrapperMap = new StringMap();
		wrapperMap.put("Content-Type", "text/xml; charset=\"utf-8\"");
		wrapperMap.put("SOAPACTION", 
				String.format("\"%s#%s\"", action.getService().getProperty("serviceType"), action.getProperty("name")));

		if (header != null) {
			for (String k : header.keySet()) {
				wrapperMap.put(k, header.get(k));
			}
		}
		
		XmlDocument xmlDoc = new XmlDocument(); 

		// Builds s:Envelope, then s:Body, then a "u:"-prefixed action element in the service-type
		// namespace, with one child element per argument.
		Node envelopeNode = xmlDoc.createRootNode("s:Envelope", StringUtil.map(
				"xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/", 
				"s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/"));
		Node bodyNode = envelopeNode.addNode("s:Body");
		Node actionNode = bodyNode.addNode("u:" + action.getProperty("name"), StringUtil.map(
				"xmlns:u", action.getService().getProperty("serviceType")));

		for (String argName : argMap.keySet()) {
			actionNode.addNode(argName, argMap.get(argName));
		}

		String soapXml = XmlDocumentStringer.toString(xmlDoc);

		// soapXml.getBytes() uses the platform default charset, while the Content-Type header
		// declares utf-8.
		byte[] requestPacket = HttpUrl.generateRequestPacket(representiveUrl, "POST", service.getControlUrl(), "HTTP/1.1",
				wrapperMap, soapXml.getBytes());

		HttpResponseHandler<Object> internalHandler = new HttpResponseHandler<Object>(null) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
				callNestedErrorHandler(remoteAddress, e);
			}

			// The caller's handler runs before logging, whatever the status code.
			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				callNestedHandler(remoteAddress, header, content);
				int statusCode = header.getStatus();
				if (statusCode != 200) {
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Action", header.getRawString() + content, null);
				} else {
					logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "Action", header.getRawString() + content, null);
				}
			}

			@Override
			public void onRelease() {
			}
		};
		internalHandler.wrap(handler);

		logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Action", new String(requestPacket), null);

		actionInvokeRequestManager.request(remoteAddress, requestPacket, internalHandler);
	}

	/**
	 * Clears any previous SID before the request, so the service has no SID until a 200 response
	 * carries one.
	 */
	public void subscribe(UPnPService service, int timeoutSec, HttpResponseHandler<?> handler) {
		// A service with a callback path counts as subscribed. Failed subscribe or renew requests
		// and responses remove the path, which lets subscribe be called again.
		if (eventReceiver.getCallback(service) != null) {
			logger.e(TAG, "Service(%s) already subscribing...", service.getProperty("serviceType"));
			return;
		}

		service.setSid(null);

		String uri = service.getEventSubUrl();

		logger.d(TAG, "URI:%s", uri);

		if (uri == null) {
			return;
		}

		HttpUrl url = service.getRepresentiveUrl();
		StringMap map = new StringMap();

		map.put("NT", "upnp:event");
		map.put("TIMEOUT", "Second-" + timeoutSec);
		String path = eventReceiver.assignCallback(service);
		map.put("CALLBACK", String.format("<http://%s:%d%s>", NetworkUtil.getIPAddress(true), eventReceiver.getPort(), path));

		// When no path could be assigned, nothing is sent, but the CALLBACK string has already
		// been built.
		if (path == null) {
			logger.e(TAG, "assign callback is failed");
			return;
		}

		HttpResponseHandler<UPnPService> internalHandler = new HttpResponseHandler<UPnPService>(service) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
				eventReceiver.removeCallback(getContext());
				callNestedErrorHandler(remoteAddress, e);
			}

			// The service counts as subscribed only with a 200 status and a non-empty SID. Both
			// failure cases remove the callback so subscribe can be called again.
			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				callNestedHandler(remoteAddress, header, content);

				UPnPService service = getContext();

				int status = header.getStatus();
				if (status != 200) {
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, null);
					eventReceiver.removeCallback(service);
				} else {
					String sid = header.getProperty("SID");
					if (TextUtils.isEmpty(sid)) {
						logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, null);
						eventReceiver.removeCallback(service);
					} else {
						logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, null);
						service.setSid(sid);
					}
				}
			}

			@Override
			public void onRelease() {
			}
		};
		internalHandler.wrap(handler);

		byte[] packet = HttpUrl.generateRequestPacket(url, "SUBSCRIBE", uri, "HTTP/1.1", map, null);
		logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing", new String(packet), "Subscribe");

		eventSubscriptionRequestManager.request(url.getInetSocketAddress(), packet, internalHandler);
	}

	/**
	 * Requires both an assigned callback and a stored SID. The renewal sends only SID and TIMEOUT,
	 * without NT or CALLBACK.
	 */
	public void renewSubscribtion(UPnPService service, int timeoutSec, HttpResponseHandler<?> handler) {
		if (eventReceiver.getCallback(service) == null) {
			logger.e(TAG, "Service(%s) is not subscribing...", service.getProperty("serviceType"));
			return;
		}

		if (TextUtils.isEmpty(service.getSid())) {
			logger.e(TAG, "Service(%s) has no SID...", service.getSid());
			return;
		}

		String uri = service.getEventSubUrl();

		if (uri == null) {
			return;
		}

		HttpUrl url = service.getRepresentiveUrl();
		StringMap map = new StringMap();

		map.put("SID", service.getSid());
		map.put("TIMEOUT", "Second-" + timeoutSec);

		// A transport error or a status other than 200 removes the callback, which makes later
		// renewals return early, but the stored SID is kept.
		HttpResponseHandler<UPnPService> internalHandler = new HttpResponseHandler<UPnPService>(service) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
				eventReceiver.removeCallback(getContext());
				callNestedErrorHandler(remoteAddress, e);
			}

			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				callNestedHandler(remoteAddress, header, content);

				UPnPService service = getContext();

				int status = header.getStatus();
				if (status != 200) {
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, "Renew Subscription : Failed");
					eventReceiver.removeCallback(service);
				} else {
					logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, "Renew Subscription : Success");
				}
			}

			@Override
			public void onRelease() {
			}
		};
		internalHandler.wrap(handler);

		byte[] packet = HttpUrl.generateRequestPacket(url, "SUBSCRIBE", uri, "HTTP/1.1", map, null);
		logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing", new String(packet), null);

		eventSubscriptionRequestManager.request(url.getInetSocketAddress(), packet, internalHandler);
	}

	/**
	 * Needs a stored SID and an event-subscription URL. The SID and callback are cleared only
	 * after a 200 response; on error or another status the service keeps both.
	 */
	public void unsubscribe(UPnPService service, HttpResponseHandler<?> handler) {
		String sid = service.getSid();
		if (TextUtils.isEmpty(sid)) {
			logger.e(TAG, "No SID found");
			return;
		}

		String uri = service.getEventSubUrl();
		if (uri == null) {
			return;
		}

		HttpUrl url = service.getRepresentiveUrl();
		StringMap map = new StringMap();

		map.put("SID", sid);

		HttpResponseHandler<UPnPService> internalHandler = new HttpResponseHandler<UPnPService>(service) {
			@Override
			public void onError(SocketAddress remoteAddress, Throwable e) {
				callNestedErrorHandler(remoteAddress, e);
			}

			@Override
			public void onResponse(SocketAddress remoteAddress, HttpHeader header, String content) {
				callNestedHandler(remoteAddress, header, content);

				UPnPService service = getContext();
				int status = header.getStatus();

				if (status != 200) {
					logUpnp(UPnPLogging.LOG_LEVEL_ERROR, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, "Unsubscribe");
				} else {
					logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, remoteAddress, "UPnP", "Eventing", header.getRawString() + content, "Unsubscribe");
					service.setSid(null);
					eventReceiver.removeCallback(service);
				}
			}

			@Override
			public void onRelease() {
			}
		};
		internalHandler.wrap(handler);

		byte[] packet = HttpUrl.generateRequestPacket(url, "UNSUBSCRIBE", uri, "HTTP/1.1", map, null);
		logUpnp(UPnPLogging.LOG_LEVEL_DEBUG, null, "UPnP", "Eventing", new String(packet), "Unsubscribe");
		eventSubscriptionRequestManager.request(url.getInetSocketAddress(), packet, internalHandler);
	}

	/**
	 * All traffic logging in this class goes through here. addr is null for requests sent from
	 * this side.
	 */
	public void logUpnp(int level, SocketAddress addr, String category, String subCategory,
			String content, String description) {
		upnpLogging.log(level, addr, category, subCategory, content, description);
	}

	public void clearUPnPLog() {
		upnpLogging.clearLogs();
	}

	public void getUpnpLog(List<UPnPLog> buffer) {
		upnpLogging.getLogs(buffer);
	}

	public UPnPLogging getUpnpLogging() {
		return upnpLogging;
	}

	/**
	 * Returns trueString when b is true, otherwise falseString. runningString uses it to print
	 * "Running" or "Stopped".
	 */
	public String booleanString(boolean b, String trueString, String falseString) {
		if (b) {
			return trueString;
		} else {
			return falseString;
		}
	}
}
