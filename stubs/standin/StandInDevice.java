// A plain stand-in for a UPnP device, used by the tests and the start example. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A binary light root device with one embedded dimmable light, served over SSDP and HTTP on the
 * first non-loopback IPv4 address of this host. The dimmer's control URL asks for Digest
 * authentication with the user and password given here.
 */
public class StandInDevice {
	private static final String ROOT_TYPE = "urn:schemas-upnp-org:device:BinaryLight:1";
	private static final String EMBEDDED_TYPE = "urn:schemas-upnp-org:device:DimmableLight:1";
	private static final String SWITCH_TYPE = "urn:schemas-upnp-org:service:SwitchPower:1";
	private static final String DIMMING_TYPE = "urn:schemas-upnp-org:service:Dimming:1";
	private static final String DESC_PATH = "/desc.xml";
	private static final String ICON_PATH = "/icon.png";
	private static final int ICON_SIZE = 48;
	private static final String ICON_LIST = "<iconList><icon><mimetype>image/png</mimetype><width>" + ICON_SIZE
			+ "</width><height>" + ICON_SIZE + "</height><depth>24</depth><url>" + ICON_PATH + "</url></icon></iconList>";
	private static final String XML = "text/xml; charset=\"utf-8\"";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP_HEAD = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + SOAP_ENV
			+ "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
	private static final String SOAP_TAIL = "</s:Body></s:Envelope>";
	private static final String SERVER = System.getProperty("os.name") + "/" + System.getProperty("os.version")
			+ " UPnP/1.0 StandIn/1.0";
	private static final String[] BINARY = { "0", "1" };

	/**
	 * Each object draws a fresh random UDN, so every new instance announces a new identity. A UPnP
	 * device keeps its UDN fixed over time, across restarts included.
	 */
	private final String udn = "uuid:" + UUID.randomUUID();
	private final String embeddedUdn = "uuid:" + UUID.randomUUID();
	private final Digest digest;
	private final Service switchPower;
	private final Service dimming;
	private final boolean bare;
	private volatile String friendlyName = "Stand-in Light";
	private volatile String challengeScheme = "Digest";

	private HttpServer http;
	private ExecutorService executor;
	private Ssdp ssdp;
	private volatile Eventing eventing;
	private volatile String descriptionUrl;

	public StandInDevice(String user, String password) {
		this(user, password, false);
	}

	/**
	 * A bare device gives the switch no actions and lists no service on the embedded device; the
	 * app's own devices always have both, so only this reaches "No action item found" and "No
	 * service found".
	 */
	public StandInDevice(String user, String password, boolean bare) {
		this.bare = bare;
		digest = new Digest(user, password, "Stand-in Light");

		switchPower = new Service(SWITCH_TYPE, "urn:upnp-org:serviceId:SwitchPower:1", "/switch", false);
		// Target and Status are declared here as string with allowed values 0 and 1, whereas the
		// SwitchPower:1 service declares both as boolean.
		Service.Var target = switchPower.var("Target", "string", false, BINARY, 0, 1, "0");
		Service.Var status = switchPower.var("Status", "string", true, BINARY, 0, 1, "0");
		switchPower.action("SetTarget", in -> {
			target.value = in.get("newTargetValue");
			status.value = target.value;
		}).in("newTargetValue", target);
		switchPower.action("GetTarget", in -> {
		}).out("RetTargetValue", target);
		switchPower.action("GetStatus", in -> {
		}).out("ResultStatus", status);
		// Toggle is not one of the actions SwitchPower:1 defines (SetTarget, GetTarget,
		// GetStatus); this switch offers it in addition.
		switchPower.action("Toggle", in -> {
			target.value = flip(target.value);
			status.value = flip(status.value);
		});
		if (bare) {
			switchPower.actions.clear();
		}

		dimming = new Service(DIMMING_TYPE, "urn:upnp-org:serviceId:Dimming:1", "/dimmer", true);
		Service.Var levelTarget = dimming.var("LoadLevelTarget", "ui1", false, null, 0, 100, "0");
		Service.Var levelStatus = dimming.var("LoadLevelStatus", "ui1", true, null, 0, 100, "0");
		// Only SetLoadLevelTarget and GetLoadLevelStatus are offered. Dimming:1 defines more, such
		// as GetLoadLevelTarget, StepUp and StepDown, and a request for any of those gets the
		// Invalid Action fault here.
		dimming.action("SetLoadLevelTarget", in -> {
			levelTarget.value = in.get("newLoadlevelTarget");
			levelStatus.value = levelTarget.value;
		}).in("newLoadlevelTarget", levelTarget);
		dimming.action("GetLoadLevelStatus", in -> {
		}).out("retLoadlevelStatus", levelStatus);
	}

	public synchronized void start() throws IOException {
		if (http != null) {
			throw new IllegalStateException("already started");
		}
		NetworkInterface nif = null;
		InetAddress address = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!n.isUp() || n.isLoopback()) {
				continue;
			}
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
					nif = n;
					address = a;
					break;
				}
			}
			if (address != null) {
				break;
			}
		}
		if (address == null) {
			throw new IOException("no non-loopback IPv4 address is up on this host");
		}

		eventing = new Eventing(SERVER);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(address, 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		descriptionUrl = "http://" + address.getHostAddress() + ":" + http.getAddress().getPort() + DESC_PATH;

		List<String[]> targets = new ArrayList<>();
		targets.add(new String[] { "upnp:rootdevice", udn + "::upnp:rootdevice" });
		targets.add(new String[] { udn, udn });
		targets.add(new String[] { ROOT_TYPE, udn + "::" + ROOT_TYPE });
		targets.add(new String[] { SWITCH_TYPE, udn + "::" + SWITCH_TYPE });
		targets.add(new String[] { embeddedUdn, embeddedUdn });
		targets.add(new String[] { EMBEDDED_TYPE, embeddedUdn + "::" + EMBEDDED_TYPE });
		targets.add(new String[] { DIMMING_TYPE, embeddedUdn + "::" + DIMMING_TYPE });
		ssdp = new Ssdp(nif, descriptionUrl, SERVER, udn, targets);
		try {
			ssdp.start();
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	public synchronized void stop() {
		if (ssdp != null) {
			ssdp.stop();
			ssdp = null;
		}
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if (eventing != null) {
			// Kept, not cleared, so a request still in flight finds a stopped one rather than null.
			eventing.stop();
		}
	}

	/** Multicasts an ssdp:update NOTIFY, after which the app fetches the description again. */
	public synchronized void sendUpdate() {
		if (ssdp == null) {
			throw new IllegalStateException("not started");
		}
		try {
			ssdp.sendUpdate();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/** "Digest" (the default) or any other scheme word, which the guarded control URL then demands. */
	public void setChallengeScheme(String scheme) {
		challengeScheme = scheme == null ? "Digest" : scheme;
	}

	/** Null until start() has chosen the address and port. */
	public String getDescriptionUrl() {
		return descriptionUrl;
	}

	public String getUdn() {
		return udn;
	}

	public String getEmbeddedUdn() {
		return embeddedUdn;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals(DESC_PATH)) {
				if (allows(ex, "GET")) {
					send(ex, 200, XML, description().getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			if (path.equals(ICON_PATH)) {
				if (allows(ex, "GET")) {
					send(ex, 200, "image/png", Icon.PNG);
				}
				return;
			}
			for (Service s : new Service[] { switchPower, dimming }) {
				if (path.equals(s.scpdPath())) {
					if (allows(ex, "GET")) {
						send(ex, 200, XML, s.scpdXml().getBytes(StandardCharsets.UTF_8));
					}
					return;
				}
				if (path.equals(s.controlPath())) {
					if (allows(ex, "POST")) {
						control(ex, s);
					}
					return;
				}
				if (path.equals(s.eventPath())) {
					if (allows(ex, "SUBSCRIBE", "UNSUBSCRIBE")) {
						eventing.handle(ex, s);
					}
					return;
				}
			}
			send(ex, 404, null, null);
		} catch (RuntimeException e) {
			try {
				send(ex, 500, null, null);
			} catch (IOException | RuntimeException ignored) {
				// The reply had already started; closing is all that is left.
			}
		} finally {
			ex.close();
		}
	}

	/** True when the request uses one of the methods; otherwise answers 405 Method Not Allowed. */
	private static boolean allows(HttpExchange ex, String... methods) throws IOException {
		if (Arrays.asList(methods).contains(ex.getRequestMethod())) {
			return true;
		}
		// This 405 carries no Allow header, while HTTP has a 405 response list the allowed methods
		// in one.
		send(ex, 405, null, null);
		return false;
	}

	private String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>" + ROOT_TYPE + "</deviceType>"
				+ "<friendlyName>" + esc(friendlyName) + "</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer><modelName>Stand-in Light</modelName>"
				+ "<UDN>" + udn + "</UDN>"
				+ ICON_LIST
				+ "<serviceList>" + switchPower.serviceXml() + "</serviceList>"
				+ "<deviceList><device><deviceType>" + EMBEDDED_TYPE + "</deviceType>"
				+ "<friendlyName>Stand-in Dimmer</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer><modelName>Stand-in Dimmer</modelName>"
				+ "<UDN>" + embeddedUdn + "</UDN>" + ICON_LIST
				+ (bare ? "" : "<serviceList>" + dimming.serviceXml() + "</serviceList>") + "</device></deviceList>"
				+ "</device></root>";
	}

	/** Answers a SOAP POST to the service's control URL. */
	private void control(HttpExchange ex, Service s) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (s.guarded) {
			String scheme = challengeScheme;
			String uri = ex.getRequestURI().getRawPath();
			if (ex.getRequestURI().getRawQuery() != null) {
				uri += "?" + ex.getRequestURI().getRawQuery();
			}
			if (!Digest.isDigest(scheme)
					|| !digest.verify(ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestMethod(), uri)) {
				ex.getResponseHeaders().set("WWW-Authenticate", digest.challenge(scheme));
				send(ex, 401, null, null);
				return;
			}
		}

		String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
		String actionName = null;
		if (soapAction != null) {
			soapAction = soapAction.trim();
			if (soapAction.length() >= 2 && soapAction.startsWith("\"") && soapAction.endsWith("\"")) {
				soapAction = soapAction.substring(1, soapAction.length() - 1);
			}
			int hash = soapAction.indexOf('#');
			if (hash > 0 && soapAction.substring(0, hash).equals(s.type)) {
				actionName = soapAction.substring(hash + 1);
			}
		}
		if (actionName == null || !s.actions.containsKey(actionName)) {
			fault(ex, Service.INVALID_ACTION, "Invalid Action");
			return;
		}

		Map<String, String> args = new LinkedHashMap<>();
		Element action = actionElement(body);
		if (action == null) {
			fault(ex, Service.INVALID_ARGS, "Invalid Args");
			return;
		}
		if (!actionName.equals(action.getLocalName())
				|| (action.getNamespaceURI() != null && !action.getNamespaceURI().equals(s.type))) {
			fault(ex, Service.INVALID_ACTION, "Invalid Action");
			return;
		}
		for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				if (args.put(n.getLocalName(), n.getTextContent()) != null) {
					fault(ex, Service.INVALID_ARGS, "Invalid Args");
					return;
				}
			}
		}

		Map<String, String> out;
		synchronized (s) {
			Map<String, String> before = s.eventedValues();
			try {
				out = s.invoke(actionName, args);
			} catch (Service.Fault f) {
				fault(ex, f.code, f.getMessage());
				return;
			}
			if (!before.equals(s.eventedValues())) {
				eventing.changed(s);
			}
		}

		StringBuilder sb = new StringBuilder(SOAP_HEAD);
		sb.append("<u:").append(actionName).append("Response xmlns:u=\"").append(s.type).append("\">");
		for (Map.Entry<String, String> e : out.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey())
					.append('>');
		}
		sb.append("</u:").append(actionName).append("Response>").append(SOAP_TAIL);
		send(ex, 200, XML, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The first element inside the SOAP Body, or null when the body is not a SOAP envelope. */
	private static Element actionElement(byte[] body) {
		try {
			// The JDK's own parser, whatever else is on the test classpath; no DOCTYPE is accepted.
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element env = doc.getDocumentElement();
			if (!"Envelope".equals(env.getLocalName()) || !SOAP_ENV.equals(env.getNamespaceURI())) {
				return null;
			}
			for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "Body".equals(n.getLocalName()) && SOAP_ENV.equals(n.getNamespaceURI())) {
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
						if (c instanceof Element) {
							return (Element) c;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void fault(HttpExchange ex, int code, String description) throws IOException {
		String xml = SOAP_HEAD + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
				+ "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
				+ "</errorCode><errorDescription>" + esc(description) + "</errorDescription></UPnPError></detail>"
				+ "</s:Fault>" + SOAP_TAIL;
		send(ex, 500, XML, xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the status and headers, then the body, always with a Content-Length. */
	static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String flip(String v) {
		return "1".equals(v) ? "0" : "1";
	}

	/** A solid-colour PNG, drawn once per JVM on first use. */
	private static final class Icon {
		static final byte[] PNG = draw();

		private static byte[] draw() {
			BufferedImage img = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < ICON_SIZE; y++) {
				for (int x = 0; x < ICON_SIZE; x++) {
					img.setRGB(x, y, 0xF2B705);
				}
			}
			// Written through a memory cache, so no temporary file is made.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
			try (ImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
				writer.setOutput(out);
				writer.write(img);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				writer.dispose();
			}
			return bytes.toByteArray();
		}
	}
}
