/*
 * Stand-in for the vendor runtime's JSON reader: parses JSON text into a JsonObject or JsonArray
 * (numbers become Double, names are looked up ignoring case); no text (null) gives null, bad text
 * gives AREException.
 */
package com.velvora.are.lang.json;

import com.velvora.are.AREException;

public final class JsonDecoder {

	private final String text;
	private int pos;

	private JsonDecoder(String text) {
		this.text = text;
	}

	public static Json decode(String text) throws AREException {
		if (text == null)
			return null;
		JsonDecoder d = new JsonDecoder(text);
		try {
			d.skipSpace();
			if (d.pos < text.length() && text.charAt(d.pos) == '\uFEFF')
				d.pos++;
			d.skipSpace();
			char c = d.peek();
			if (c != '{' && c != '[')
				throw d.error("object or array expected");
			Object v = d.value();
			d.skipSpace();
			if (d.pos < text.length())
				throw d.error("unexpected text after the end");
			return (Json) v;
		} catch (IllegalArgumentException e) {
			throw new AREException(e.getMessage(), e);
		}
	}

	private Object value() {
		skipSpace();
		char c = peek();
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		case 't':
			word("true");
			return Boolean.TRUE;
		case 'f':
			word("false");
			return Boolean.FALSE;
		case 'n':
			word("null");
			return null;
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
				return number();
			throw error("unexpected character '" + c + "'");
		}
	}

	private JsonObject object() {
		JsonObject o = new JsonObject();
		pos++;
		skipSpace();
		if (peek() == '}') {
			pos++;
			return o;
		}
		while (true) {
			skipSpace();
			if (peek() != '"')
				throw error("name expected");
			String name = string();
			skipSpace();
			expect(':');
			o.putElement(JsonElement.valueOf(name, value()));
			skipSpace();
			if (peek() == ',') {
				pos++;
				continue;
			}
			expect('}');
			return o;
		}
	}

	private JsonArray array() {
		JsonArray a = new JsonArray();
		pos++;
		skipSpace();
		if (peek() == ']') {
			pos++;
			return a;
		}
		while (true) {
			a.putElement(JsonElement.valueOf(value()));
			skipSpace();
			if (peek() == ',') {
				pos++;
				continue;
			}
			expect(']');
			return a;
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("unterminated string");
			char x = text.charAt(pos++);
			switch (x) {
			case '"': case '\\': case '/': sb.append(x); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length())
					throw error("bad \\u escape");
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw error("bad \\u escape");
				}
				pos += 4;
				break;
			default:
				throw error("bad escape \\" + x);
			}
		}
	}

	private Double number() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String s = text.substring(start, pos);
		if (!s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?"))
			throw error("bad number " + s);
		return Double.valueOf(s);
	}

	private void word(String w) {
		if (!text.startsWith(w, pos))
			throw error(w + " expected");
		pos += w.length();
	}

	private void expect(char c) {
		if (peek() != c)
			throw error("'" + c + "' expected");
		pos++;
	}

	private char peek() {
		if (pos >= text.length())
			throw error("unexpected end of text");
		return text.charAt(pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON decode error at " + pos + ": " + message);
	}
}
