// A plain stand-in for a UPnP device, used by the tests and the start example. Not part of the app.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One service of the stand-in device: its state variables, its actions and the paths it is served
 * on. The SCPD is written from the same tables that the control handler runs, so both always agree.
 * State is read and changed only while holding this object's lock.
 */
final class Service {
	/** UPnP error codes used in SOAP faults. */
	static final int INVALID_ACTION = 401;
	static final int INVALID_ARGS = 402;
	static final int OUT_OF_RANGE = 601;

	static final class Var {
		final String name;
		final String dataType;
		final boolean evented;
		final String[] allowed;
		final int min;
		final int max;
		String value;

		Var(String name, String dataType, boolean evented, String[] allowed, int min, int max, String value) {
			this.name = name;
			this.dataType = dataType;
			this.evented = evented;
			this.allowed = allowed;
			this.min = min;
			this.max = max;
			this.value = value;
		}

		/** Returns the value in its canonical form, or throws a fault naming what is wrong. */
		String check(String v) throws Fault {
			if (v == null) {
				throw new Fault(INVALID_ARGS, "Invalid Args");
			}
			v = v.trim();
			if (allowed != null) {
				for (String a : allowed) {
					if (a.equals(v)) {
						return v;
					}
				}
				throw new Fault(INVALID_ARGS, "Invalid Args");
			}
			if (dataType.startsWith("ui") || dataType.startsWith("i")) {
				if (!v.matches("[-+]?[0-9]{1,9}")) {
					throw new Fault(INVALID_ARGS, "Invalid Args");
				}
				int n = Integer.parseInt(v);
				if (n < min || n > max) {
					throw new Fault(OUT_OF_RANGE, "Argument Value Out of Range");
				}
				return Integer.toString(n);
			}
			return v;
		}
	}

	static final class Arg {
		final String name;
		final boolean in;
		final Var related;

		Arg(String name, boolean in, Var related) {
			this.name = name;
			this.in = in;
			this.related = related;
		}
	}

	interface Effect {
		/** Changes the service state from the checked IN values, keyed by argument name. */
		void apply(Map<String, String> in);
	}

	static final class Action {
		final String name;
		final List<Arg> args = new ArrayList<>();
		final Effect effect;

		Action(String name, Effect effect) {
			this.name = name;
			this.effect = effect;
		}

		Action in(String argName, Var related) {
			args.add(new Arg(argName, true, related));
			return this;
		}

		Action out(String argName, Var related) {
			args.add(new Arg(argName, false, related));
			return this;
		}
	}

	static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	final String type;
	final String id;
	final String base;
	final boolean guarded;
	final Map<String, Var> vars = new LinkedHashMap<>();
	final Map<String, Action> actions = new LinkedHashMap<>();

	Service(String type, String id, String base, boolean guarded) {
		this.type = type;
		this.id = id;
		this.base = base;
		this.guarded = guarded;
	}

	Var var(String name, String dataType, boolean evented, String[] allowed, int min, int max, String value) {
		Var v = new Var(name, dataType, evented, allowed, min, max, value);
		vars.put(name, v);
		return v;
	}

	Action action(String name, Effect effect) {
		Action a = new Action(name, effect);
		actions.put(name, a);
		return a;
	}

	String scpdPath() {
		return base + "/scpd.xml";
	}

	String controlPath() {
		return base + "/control";
	}

	String eventPath() {
		return base + "/event";
	}

	/**
	 * Runs one action: checks the IN arguments, applies the effect and returns the OUT values in
	 * SCPD order. The caller holds the lock, so a state snapshot taken right after is consistent.
	 */
	synchronized Map<String, String> invoke(String actionName, Map<String, String> given) throws Fault {
		Action a = actions.get(actionName);
		if (a == null) {
			throw new Fault(INVALID_ACTION, "Invalid Action");
		}
		Map<String, String> in = new LinkedHashMap<>();
		int inCount = 0;
		for (Arg arg : a.args) {
			if (arg.in) {
				inCount++;
				in.put(arg.name, arg.related.check(given.get(arg.name)));
			}
		}
		if (given.size() != inCount) {
			throw new Fault(INVALID_ARGS, "Invalid Args");
		}
		a.effect.apply(in);
		Map<String, String> out = new LinkedHashMap<>();
		for (Arg arg : a.args) {
			if (!arg.in) {
				out.put(arg.name, arg.related.value);
			}
		}
		return out;
	}

	/** Current values of the evented variables, in table order. */
	synchronized Map<String, String> eventedValues() {
		Map<String, String> m = new LinkedHashMap<>();
		for (Var v : vars.values()) {
			if (v.evented) {
				m.put(v.name, v.value);
			}
		}
		return m;
	}

	String serviceXml() {
		return "<service><serviceType>" + type + "</serviceType><serviceId>" + id + "</serviceId>"
				+ "<SCPDURL>" + scpdPath() + "</SCPDURL><controlURL>" + controlPath() + "</controlURL>"
				+ "<eventSubURL>" + eventPath() + "</eventSubURL></service>";
	}

	String scpdXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">");
		sb.append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		for (Action a : actions.values()) {
			sb.append("<action><name>").append(a.name).append("</name>");
			if (!a.args.isEmpty()) {
				sb.append("<argumentList>");
				for (Arg arg : a.args) {
					sb.append("<argument><name>").append(arg.name).append("</name><direction>")
							.append(arg.in ? "in" : "out").append("</direction><relatedStateVariable>")
							.append(arg.related.name).append("</relatedStateVariable></argument>");
				}
				sb.append("</argumentList>");
			}
			sb.append("</action>");
		}
		sb.append("</actionList><serviceStateTable>");
		for (Var v : vars.values()) {
			sb.append("<stateVariable sendEvents=\"").append(v.evented ? "yes" : "no").append("\"><name>")
					.append(v.name).append("</name><dataType>").append(v.dataType).append("</dataType>");
			if (v.allowed != null) {
				sb.append("<allowedValueList>");
				for (String a : v.allowed) {
					sb.append("<allowedValue>").append(a).append("</allowedValue>");
				}
				sb.append("</allowedValueList>");
			}
			sb.append("</stateVariable>");
		}
		sb.append("</serviceStateTable></scpd>");
		return sb.toString();
	}
}
