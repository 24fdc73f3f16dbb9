/*
 * Stand-in for the vendor runtime's typed named value (attributes, parameters, columns).
 * Type codes: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 date. setValue converts the
 * value to the element's type; the getters convert the stored value to the asked type
 * (null or blank text gives 0 / false / null). Also carries a label, a length and a scale.
 */
package com.velvora.are.lang;

import java.util.Date;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonConverter;

public class DataElement extends Element {

	public static final byte STRING = 0;
	public static final byte INT = 1;
	public static final byte LONG = 2;
	public static final byte DOUBLE = 4;
	public static final byte BOOLEAN = 8;
	public static final byte DATE = 16;

	private final byte type;
	private Object value;
	private String label;
	private int length;
	private int scale;

	public DataElement(String name, byte type) {
		super(name);
		this.type = type;
	}

	/** An unnamed string element, used to convert text: valueOf("12").getInt() == 12. */
	public static DataElement valueOf(String value) {
		return valueOf(null, value);
	}

	public static DataElement valueOf(String name, String value) {
		return valueOf(name, STRING, value);
	}

	public static DataElement valueOf(String name, double value) {
		return valueOf(name, DOUBLE, value);
	}

	public static DataElement valueOf(String name, Date value) {
		return valueOf(name, DATE, value);
	}

	private static DataElement valueOf(String name, byte type, Object value) {
		DataElement e = new DataElement(name, type);
		e.setValue(value);
		return e;
	}

	public byte getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/** Stores value converted to this element's type (text is parsed; null stays null). */
	@Override
	public void setValue(Object value) {
		this.value = convert(value, type);
	}

	public void setValue(String value) {
		setValue((Object) value);
	}

	public void setValue(int value) {
		setValue((Object) Integer.valueOf(value));
	}

	public void setValue(long value) {
		setValue((Object) Long.valueOf(value));
	}

	public void setValue(double value) {
		setValue((Object) Double.valueOf(value));
	}

	public String getString() {
		return toText(value, length);
	}

	public int getInt() {
		return (int) getLong();
	}

	public long getLong() {
		if (value instanceof Number && !(value instanceof Double || value instanceof Float))
			return ((Number) value).longValue();
		if (value instanceof String && ((String) value).trim().matches("-?\\d{1,18}"))
			return Long.parseLong(((String) value).trim());
		return (long) getDouble();
	}

	public double getDouble() {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		String s = value.toString().trim().replace(",", "");
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	public boolean getBoolean() {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		return StringX.parseBoolean(value.toString());
	}

	public Date getDate() {
		if (value == null || value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		return StringX.parseDate(value.toString());
	}

	/** The value as Json: a Json value itself, JSON object/array text decoded, otherwise null. */
	public Json getJson() {
		return JsonConverter.convertToJson(value);
	}

	/** The label, or the name when no label was set. */
	public String getLabel() {
		return label == null ? getName() : label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	@Override
	public String toString() {
		return getString();
	}

	private static Object convert(Object v, byte type) {
		if (v instanceof DataElement)
			v = ((DataElement) v).getValue();
		if (v == null || (type != STRING && v instanceof String && ((String) v).trim().isEmpty()))
			return null;
		DataElement raw = new DataElement(null, STRING);
		raw.value = v;
		switch (type) {
		case INT:
			return v instanceof Integer ? v : raw.getInt();
		case LONG:
			return v instanceof Long ? v : raw.getLong();
		case DOUBLE:
			return v instanceof Double ? v : raw.getDouble();
		case BOOLEAN:
			return raw.getBoolean();
		case DATE:
			Date d = raw.getDate();
			if (d == null)
				throw new IllegalArgumentException("Not a date: " + v);
			return d;
		default:
			// strings keep text and Json values as they are, anything else becomes its text
			return v instanceof String || v instanceof Json ? v : toText(v, 0);
		}
	}

	private static String toText(Object v, int length) {
		if (v == null)
			return null;
		if (v instanceof Date)
			return DateX.format((Date) v, length == 10 ? DateX.DATE_FORMAT : DateX.DATE_TIME_FORMAT);
		if (v instanceof Double) {
			double d = (Double) v;
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		return v.toString();
	}
}
