package com.zallero.mturk.mvel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes values as MVEL literals, so that {@code MVEL.eval} of the text gives them back: maps as
 * {@code ["key" : value]}, collections as {@code [a, b]}, strings quoted, numbers and booleans as
 * they are. Other objects are written as their string.
 */
public final class MvelMarshaller {

	private MvelMarshaller() {
	}

	public static String marshall(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.isEmpty()) {
				out.append("[:]");
				return;
			}
			out.append('[');
			Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = entries.next();
				write(out, entry.getKey());
				out.append(" : ");
				write(out, entry.getValue());
				if (entries.hasNext()) {
					out.append(", ");
				}
			}
			out.append(']');
		} else if (value instanceof Collection) {
			out.append('[');
			Iterator<?> elements = ((Collection<?>) value).iterator();
			while (elements.hasNext()) {
				write(out, elements.next());
				if (elements.hasNext()) {
					out.append(", ");
				}
			}
			out.append(']');
		} else if (value instanceof Boolean || value instanceof Integer) {
			out.append(value);
		} else if (value instanceof Long) {
			out.append(value).append('L');
		} else if (value instanceof Double) {
			out.append(value).append('D');
		} else if (value instanceof Number) {
			out.append(value);
		} else {
			quote(out, value.toString());
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
				out.append("\\u0022");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				out.append(c);
			}
		}
		out.append('"');
	}
}
