/*
 * Stand-in for the vendor runtime's JSON field (version-2 messages): a name, a value and a type
 * code: 0 string, 1 number, 2 boolean, 3 null/unset, 4 object, 5 array. Setting a value sets
 * the type from the value (numbers stay Integer/Long/Double, dates become
 * "yyyy-MM-dd HH:mm:ss" text, maps/lists/arrays/beans become Json); setting null keeps the type.
 */
package com.velvora.are.lang.json;

import java.math.BigInteger;
import java.util.Date;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.Element;

public class JsonElement extends Element {

	public static final byte STRING = 0;
	public static final byte NUMBER = 1;
	public static final byte BOOLEAN = 2;
	public static final byte NULL = 3;
	public static final byte OBJECT = 4;
	public static final byte ARRAY = 5;

	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private byte type;
	private Object value;

	public JsonElement(String name, byte type) {
		super(name);
		this.type = type;
	}

	public JsonElement(String name) {
		this(name, NULL);
	}

	public JsonElement(byte type) {
		this(null, type);
	}

	public static JsonElement valueOf(String name, Object value) {
		JsonElement e = new JsonElement(name);
		e.setValue(value);
		return e;
	}

	/** An unnamed element (array item). */
	public static JsonElement valueOf(Object value) {
		return valueOf(null, value);
	}

	public byte getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object v) {
		if (v instanceof Element)
			v = ((Element) v).getValue();
		if (v == null) {
			value = null;
			return;
		}
		if (v instanceof String || v instanceof Character) {
			type = STRING;
			v = v.toString();
		} else if (v instanceof Number) {
			type = NUMBER;
			if (v instanceof Short || v instanceof Byte)
				v = ((Number) v).intValue();
			else if (v instanceof BigInteger && ((BigInteger) v).bitLength() < 64)
				v = ((Number) v).longValue();
			else if (!(v instanceof Integer || v instanceof Long || v instanceof Double))
				v = ((Number) v).doubleValue();
		} else if (v instanceof Boolean) {
			type = BOOLEAN;
		} else if (v instanceof Date) {
			type = STRING;
			v = DateX.format((Date) v, DATE_FORMAT);
		} else if (v instanceof Enum) {
			type = STRING;
			v = ((Enum<?>) v).name();
		} else {
			Json json = JsonConverter.convertToJson(v);
			if (json == null) {
				type = STRING;
				v = v.toString();
			} else {
				type = json instanceof JsonArray ? ARRAY : OBJECT;
				v = json;
			}
		}
		value = v;
	}

	public void setValue(String v) {
		setValue((Object) v);
	}

	public void setValue(double v) {
		setValue((Object) Double.valueOf(v));
	}

	public void setValue(Double v) {
		setValue((Object) v);
	}

	public void setValue(int v) {
		setValue((Object) Integer.valueOf(v));
	}

	public void setValue(long v) {
		setValue((Object) Long.valueOf(v));
	}

	public void setValue(boolean v) {
		setValue((Object) Boolean.valueOf(v));
	}

	/** Clears the value; the type code stays. */
	public void setNull() {
		value = null;
	}

	/** The value as text: Json values are encoded, integral numbers have no ".0". */
	public String getString() {
		if (value instanceof Json)
			return JsonEncoder.encode(value);
		return data().getString();
	}

	public int getInt() {
		return data().getInt();
	}

	public long getLong() {
		return data().getLong();
	}

	public double getDouble() {
		return data().getDouble();
	}

	public boolean getBoolean() {
		return data().getBoolean();
	}

	public Date getDate() {
		return data().getDate();
	}

	/** The value as Json: a Json value itself, JSON object/array text decoded, otherwise null. */
	public Json getJson() {
		return JsonConverter.convertToJson(value);
	}

	/** The value wrapped in a DataElement of the matching type, for the conversions. */
	private DataElement data() {
		byte t = value instanceof Double ? DataElement.DOUBLE
				: value instanceof Number ? DataElement.LONG
				: value instanceof Boolean ? DataElement.BOOLEAN : DataElement.STRING;
		DataElement d = new DataElement(getName(), t);
		d.setValue(value);
		return d;
	}
}
