package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform API에서 사용하는 Parameter 및 Dataset 인터페이스를 손쉽게 다루기 위한 클래스입니다.
 */
public class TalrifenData {
	public enum SummaryType {NONE, COUNT, SUM, MAX, MIN, AVG, TEXT};
	public enum EncryptType {NONE, BASE64};
	public enum DataType{
		UNDEFINED(0), 
		STRING(1), 
		INT(2), 
		LONG(2), 
		FLOAT(3), 
		DOUBLE(3), 
		DECIMAL(4), 
		BIGDECIMAL(4), 
		DATE(5), 
		TIME(6), 
		DATETIME(7), 
		BLOB(8), 
		VARIANT(9), 
		JSONOBJECT(10), 
		JSONARRAY(11);
		
		private int type;

		DataType(int type)
		{
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public static DataType toDataType(int i) {
			switch (i) {
			case 1: return STRING;
			case 2: return INT;
			case 3: return DOUBLE;
			case 4: return BIGDECIMAL;
			case 5: return DATE;
			case 6: return TIME;
			case 7: return DATETIME;
			case 8: return BLOB;
			case 9: return VARIANT;
			case 10: return JSONOBJECT;
			case 11: return JSONARRAY;
			default: return UNDEFINED;
			}
		}

		public static int toInt(DataType datatype) {
			switch (datatype) {
			case STRING: return 1;
			case INT: return 2;
			case LONG: return 2;
			case FLOAT: return 3;
			case DOUBLE: return 3;
			case DECIMAL: return 4;
			case BIGDECIMAL: return 4;
			case DATE: return 5;
			case TIME: return 6;
			case DATETIME: return 7;
			case BLOB: return 8;
			case VARIANT: return 9;
			case JSONOBJECT: return 10;
			case JSONARRAY: return 11;
			default: return 0;
			}
		}
	};
	
	private Map<String, Parameter> parameters = new HashMap<String, Parameter>();
	private Map<String, TalrifenDataset> datasets = new HashMap<String, TalrifenDataset>();

	/**
     * 파라미터목록을 반환한다.
     * @return 파라미터 맵 : Map<String, Parameter> 
     */
	public Map<String, Parameter> getParameters()
	{
		return this.parameters;
	}
	
	/**
     * 데이터셋목록을 반환한다.
     * @return 데이터셋 맵 : Map<String, TalrifenDataset> 
     */
	public Map<String, TalrifenDataset> getDatasets()
	{
		return this.datasets;
	}

	/**
     * 파라미터를 추가한다.
     * @param key 파라미터 아이디
     * @param value 파라미터
     * @return 같은 아이디로 있던 이전 파라미터
     */
	public Object addParameter(String key, Parameter value)
	{
		return this.parameters.put(key, value);
	}

	/**
     * 파라미터를 제거한다.
     * @param key 파라미터 아이디 
     */
	public Object removeParameter(String key)
	{
		return this.parameters.remove(key);
	}

	/**
     * 데이터셋을 추가한다.
     * @param key 데이터셋 아이디
     * @param value 데이터셋
     * @return 같은 아이디로 있던 이전 데이터셋
     */
	public TalrifenDataset addDataset(String key, TalrifenDataset value)
	{
		return this.datasets.put(key, value);
	}

	/**
     * 데이터셋을 제거한다.
     * @param key 데이터셋 아이디
     * @return 제거된 TalrifenDataset 
     */
	public TalrifenDataset removeDataset(String key)
	{
		return this.datasets.remove(key);
	}

	/**
	 * 특정문자를 XML에 사용할 수 있도록 인코딩한다.
     * 인코딩 대상 : &, <, >, ", ', space, \r, \n, \t, \, ETX
     * @param text
     * @return String
	 */
	public static String encodeString(String text)
	{
		if (text == null) return null;
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		text = text.replaceAll("\"", "&quot;");
		text = text.replaceAll("'", "&apos;");
		text = text.replaceAll(" ", "&#32;");
		text = text.replaceAll("\r", "&#13;");
		text = text.replaceAll("\n", "&#10;");
		text = text.replaceAll("\t", "&#9;");
		text = text.replaceAll("\\\\", "&#92;");
		text = text.replaceAll("\u0003", "&#3;");
		return text;
	}

	/**
	 * 인코딩된 특정문자를를 원래 문자로 디코딩한다.
	 * @param text
	 * @return String
	 */
	public static String decodeString(String text)
	{
		if (text == null) return null;
		text = text.replaceAll("&lt;", "<");
		text = text.replaceAll("&gt;", ">");
		text = text.replaceAll("&quot;", "\"");
		text = text.replaceAll("&apos;", "'");
		text = text.replaceAll("&#32;", " ");
		text = text.replaceAll("&#13;", "\r");
		text = text.replaceAll("&#10;", "\n");
		text = text.replaceAll("&#9;", "\t");
		text = text.replaceAll("&#92;", "\\\\");
		text = text.replaceAll("&#3;", "\u0003"); // \u0003 : ETX
		text = text.replaceAll("&amp;", "&");	// last, so that an encoded "&lt;" stays "&lt;"
		return text;
	}
	
	/**
	 * Parameter data를 처리하기 위한 구문을 제공한다.
	 */
	public static class Parameter
	{
		private String id;
		private DataType type;
		private Object value;

	    /**
	     * 생성자
	     * @param id 아이디
	     * @param type 타입 : DataType
	     * @param value 값
	     */
		public Parameter(String id, DataType type, Object value)
		{
			this.id = id;
			this.type = type;
			this.value = value;
		}

	    /**
	     * (Only String)생성자
	     * @param id 아이디
	     * @param value 값
	     */
		public Parameter(String id, String value)
		{
			this.id = id;
			this.type = DataType.STRING;
			this.value = value;
		}

	    /**
	     * JSONObject로 만들어진 Parameter를 초기화할 때 사용한다.
	     * @param param JSONObject 
	     */
		public Parameter(JSONObject param) throws JSONException
		{
			fromJSONObject(param);
		}

	    /**
	     * JSONString으로 만들어진 Parameter를 초기화할 때 사용한다.
	     * @param param JSONString 
	     */
		public Parameter(String param) throws JSONException {
			fromJSONString(param);
		}

		/**
		 * 파라미터 아이디를 반환한다.
		 * @return String 
		 */
		public String getId()
		{
			return this.id;
		}

		/**
		 * 파라미터의 아이디를 설정한다.
		 * @param id 
		 */
		public void setId(String id)
		{
			this.id = id;
		}

		/**
		 * 파라미터 타입을 반환한다. 
		 * @return DataType 
		 */
		public DataType getType()
		{
			return this.type;
		}

	    /**
	     * 파라미터의 타입을 설정한다.
	     * @param type 타입 : DataType
	     */
		public void setType(DataType type)
		{
			this.type = type;
		}

	    /**
	     * 파라미터의 값을 반환한다.
	     * @return Object 
	     */
		public Object getValue()
		{
			return this.value;
		}

	    /**
	     * 파라미터의 값을 설정한다.
	     * @param value 
	     */
		public void setValue(Object value)
		{
			this.value = value;
		}

	    /**
	     * JSONString으로 만들어진 Parameter를 변환한다.
	     * @param jsonStr
	     */
		public void fromJSONString(String jsonStr) throws JSONException
		{
			JSONObject json = new JSONObject(jsonStr);
			fromJSONObject(json);
		}

	    /**
	     * JSONObject로 만들어진 Parameter를 변환한다.
	     * @param json
	     */
		public void fromJSONObject(JSONObject json) throws JSONException
		{
			if (!json.has("name") || !json.has("value")) return;
			this.id = json.getString("name");
			if (json.has("type"))
				this.type = DataType.toDataType(json.getInt("type"));
			else
				this.type = DataType.STRING;

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat tf = new SimpleDateFormat("HHmmssSSS");
			SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			if (json.isNull("value")) {
				this.value = null;
			}
			else {
				switch (this.type) {
				case STRING:
					this.value = decodeString(json.getString("value"));
					break;
				case INT:
				case LONG:
					long l = json.getLong("value");
					this.value = (l == (int) l) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
					break;
				case FLOAT:
				case DOUBLE:
					this.value = json.getDouble("value");
					break;
				case DECIMAL:
				case BIGDECIMAL:
					this.value = json.getString("value");
					break;
				case DATE:
					try {
						this.value = df.parse(json.getString("value"));
					} catch (ParseException e) {
						throw new JSONException(e.getMessage());
					}
					break;
				case TIME:
					try {
						this.value = tf.parse(json.getString("value"));
					} catch (ParseException e) {
						throw new JSONException(e.getMessage());
					}
					break;
				case DATETIME:
					try {
						this.value = dtf.parse(json.getString("value"));
					} catch (ParseException e) {
						throw new JSONException(e.getMessage());
					}
					break;
				case BLOB:
					this.value = Base64.decode(json.getString("value"), Base64.NO_WRAP);
					break;
				case JSONOBJECT:
					this.value = json.getJSONObject("value");
					break;
				case JSONARRAY:
					this.value = json.getJSONArray("value");
					break;
				default:
					this.value = decodeString(json.getString("value"));
				}
			}
		}

	    /**
	     * Parameter를 String으로 변환한다.
	     * @return String
	     */
		@Override
		public String toString()
		{
			if (this.value == null) return null;
			if (this.value instanceof String)
				return (String)this.value;
			return this.value.toString();
		}

	    /**
	     * Parameter를 JSONString으로 변환한다.
	     * @return String
	     */
		public String toJSONString() throws JSONException
		{
			return toJSONObject().toString();
		}

	    /**
	     * Parameter를 JSONObject로 변환한다.
	     * @return JSONObject
	     */
		public JSONObject toJSONObject() throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("name", this.id);
			json.put("type", DataType.toInt(this.type));
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat tf = new SimpleDateFormat("HHmmssSSS");
			SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			if (this.value == null)
				json.put("value", JSONObject.NULL);
			else
				switch (this.type) {
				case STRING:
					json.put("value", encodeString((String)this.value));
					break;
				case INT:
				case LONG:
				case FLOAT:
				case DOUBLE:
					json.put("value", this.value);
					break;
				case DECIMAL:
				case BIGDECIMAL:
					json.put("value", this.value);
					break;
				case DATE:
					json.put("value", df.format(this.value));
					break;
				case TIME:
					json.put("value", tf.format(this.value));
					break;
				case DATETIME:
					json.put("value", dtf.format(this.value));
					break;
				case BLOB:
					json.put("value", this.value != null ? Base64.encodeToString((byte[])this.value, Base64.NO_WRAP) : new String());
					break;
				case JSONOBJECT:
				case JSONARRAY:
					json.put("value", this.value);
					break;
				default:
					json.put("value", encodeString(String.valueOf(this.value)));
				}
			return json;
		}
	}
}
