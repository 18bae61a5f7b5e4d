/*
 * Serializes nested Java maps, collections and arrays into JSON text using org.json's
 * JSONStringer. mapToJsonStringer opens an outer object with a single key. toJSON and toJSONValue
 * then recurse, sending each value to the writer that fits its type, so nested structures become
 * nested objects and arrays. All calls write into one shared stringer, so each object() or array()
 * call must be closed in matching order.
 */
package com.jalvetor.framework.parser.json;

import com.jalvetor.framework.log4j.NWLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public class NWJsonParser {

	/**
	 * Map 타입의 데이터를 Json string으로 변형한다.
	 */
	public String mapToJsonStringer(String keyName, Map<?, ?> map) throws Exception {
		// Example: keyName "list" and the map {a=1} produce {"list":{"a":1}}.
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key(keyName);
			toJSON(map, stringer);
			stringer.endObject();
			  
			System.out.println(stringer.toString());
		} catch (JSONException e) {
			NWLog.e("error", e);
			e.printStackTrace();
			// The exception is logged and then rethrown, so callers still see the failure.
			throw e;
		}
		return stringer.toString();
	}
	  
	public void toJSON(Map<?, ?> map, JSONStringer stringer) throws JSONException {
		stringer.object();
		Set<?> entries = map.entrySet();  
		for (Iterator<?> i = entries.iterator(); i.hasNext();) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Entry) i.next();
			// Keys pass through String.valueOf, so the key 5 becomes "5" and a null key becomes
			// "null".
			stringer.key(String.valueOf(entry.getKey()));
			toJSONValue(entry.getValue(), stringer);
		}
		stringer.endObject();
	}
	  
	public void toJSONValue(Object object, JSONStringer stringer) throws JSONException {
		if (object == null) {
			// JSONStringer writes a null value as the JSON literal null.
			stringer.value(object);
		} else if (object instanceof Collection<?>) {
			toJSON((Collection<?>) object, stringer);
		} else if (object instanceof Map<?,?>) {
			toJSON((Map<?,?>)object, stringer);
		} else if (object.getClass().isArray()) {
			// Primitive arrays cannot be cast to Object[], so each element type needs its own
			// loop.
			Class<?> componentType = object.getClass().getComponentType();
			if(componentType.isPrimitive()){
				stringer.array();
				if(object instanceof byte[]){
					for (byte b : (byte[])object) {
						// byte, short and int values widen to the long overload, and float values
						// widen to double.
						stringer.value(b);
					}
				}else if(object instanceof short[]){
					for (short b : (short[])object) {
						stringer.value(b);
					}
				}else if(object instanceof int[]){
					for (int b : (int[])object) {
						stringer.value(b);
					}
				}else if(object instanceof long[]){
					for (long b : (long[])object) {
						stringer.value(b);
					}
				}else if(object instanceof float[]){
					for (float b : (float[])object) {
						stringer.value(b);
					}
				}else if(object instanceof double[]){
					for (double b : (double[])object) {
						stringer.value(b);
					}
				}else if(object instanceof char[]){
					for (char b : (char[])object) {
						// A char widens to the long overload, so 'A' is written as the number 65,
						// not as a string.
						stringer.value(b);
					}
				}else if(object instanceof boolean[]){
					for (boolean b : (boolean[])object) {
						stringer.value(b);
					}
				}
				stringer.endArray();
			}else{
				// Arrays of objects recurse element by element, so nested arrays and maps inside
				// them are handled too.
				toJSON((Object[])object, stringer);
			}
		} else {
			// Other values, such as strings, numbers and booleans, go to
			// JSONStringer.value(Object), which quotes strings.
			stringer.value(object);
		}
	}
	  
	@SuppressWarnings("unchecked")
	public void toJSON(Object[] array, JSONStringer stringer) throws JSONException {
		stringer.array();
		for (Object object : array) {
			toJSONValue(object, stringer);
		}
		stringer.endArray();
	}
	
	public void toJSON(Collection<?> collection, JSONStringer stringer) throws JSONException {
		stringer.array();
		for (Object object : collection) {
			toJSONValue(object, stringer);
		}
		stringer.endArray();
	}
}
