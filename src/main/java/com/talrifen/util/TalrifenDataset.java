/*
 * Holds a tabular dataset, made of typed columns and a list of rows keyed by column name, and
 * converts it to and from JSON. The JSON form has a "columnInfos" array of name/type pairs and a
 * "rows" array of objects. Parsing turns each cell into a Java value chosen by the column's
 * DataType: decoded String, Date, byte[], Integer or Long, Double, or raw String. Serializing
 * reverses this with the same date patterns and Base64 settings. TalrifenData supplies the type
 * code conversion and the string encoding used in both directions.
 */
package com.talrifen.util;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenDataset {
  private String id;
  private Map<String, TalrifenData.Parameter> constColumns;
  /**
   * This is a HashMap, so the output column order follows hash iteration, not the order given in
   * columnInfos. If the same name is given twice, only the later column is kept.
   */
  private Map<String, Column> columns;
  private List<Row> rows;

  public TalrifenDataset(String id) {
    this.id = id;
    this.columns = new HashMap<>();
    this.rows = new ArrayList<>();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Map<String, TalrifenData.Parameter> getConstColumns() {
    return constColumns;
  }

  public Map<String, TalrifenDataset.Column> getColumns() {
    return columns;
  }

  public List<TalrifenDataset.Row> getRows() {
    return rows;
  }

  /**
   * Throws JSONException if the text is not a JSON object.
   */
  public void fromJSONString(String dataset) throws JSONException {
    fromJSONObject(new JSONObject(dataset));
  }

  /**
   * Adds to the current state instead of replacing it: columns are merged by name and parsed rows
   * are appended, so parsing the same input twice doubles the rows. Rows are read only through the
   * column map as it stands, so a row cell is kept only if its column was declared.
   */
  public void fromJSONObject(JSONObject dataset) throws JSONException {
    if (dataset.has("columnInfos")) {
      TalrifenData.DataType type;
      String id;
      JSONArray columns = dataset.getJSONArray("columnInfos");

      for (int i=0; i < columns.length(); i++) {
        JSONObject column = columns.getJSONObject(i);

        // Entries that lack a name or a type are skipped without any error.
        if (column.has("name") && column.has("type")) {
          id = column.getString("name");
          type = TalrifenData.DataType.toDataType(column.getInt("type"));
          getColumns().put(id, new Column(id, type));
        }
      }
    }

    if (dataset.has("rows")) {
      Row row;
      Object o;
      TalrifenDataset.Column column;
      String key;
      // SimpleDateFormat here uses the device's default locale and time zone, so the Date instant
      // parsed from the same text depends on the device zone.
      final SimpleDateFormat DF = new SimpleDateFormat("yyyyMMdd");
      final SimpleDateFormat TF = new SimpleDateFormat("HHmmssSSS");
      final SimpleDateFormat DTF = new SimpleDateFormat("yyyyMMddHHmmssSSS");

      JSONArray rows = dataset.getJSONArray("rows");
      JSONObject cells;

      for (int i=0; i < rows.length(); i++) {
        cells = rows.getJSONObject(i);
        row = new Row();

        // Cells whose key is not a column are ignored, and every column is visited once for each
        // row.
        for (Map.Entry<String, TalrifenDataset.Column> entry: getColumns().entrySet()) {
          key = entry.getKey();
          column = entry.getValue();

          // A missing or JSON-null cell is stored as an explicit null entry.
          if (!(cells.has(key) && !cells.isNull(key))) {
            row.getValues().put(key, null);
            continue;
          }

          switch (column.getType()) {
            case STRING:
              o = TalrifenData.decodeString(cells.getString(key));
              break;
            case TIME:
              try {
                o = TF.parse(cells.getString(key));
              } catch (ParseException e) {
                // An unparsable time, date or datetime skips the put, so the key is absent from
                // this row rather than null. toJSONObject writes both cases as JSON null.
                continue;
              }
              break;
            case DATE:
              try {
                o = DF.parse(cells.getString(key));
              } catch (ParseException e) {
                continue;
              }
              break;
            case DATETIME:
              try {
                o = DTF.parse(cells.getString(key));
              } catch (ParseException e) {
                continue;
              }
              break;
            case BLOB:
              o = android.util.Base64.decode(cells.getString(key), android.util.Base64.NO_WRAP);
              break;
            case INT:
            case LONG:
              // Type code 2 stands for both; a value past the int range stays a Long.
              long l = cells.getLong(key);
              // For example, 42 becomes Integer 42, while 3000000000 casts to -1294967296, fails
              // the comparison, and is kept as a Long.
              o = (l == (int) l) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
              break;
            case FLOAT:
            case DOUBLE:
              o = cells.getDouble(key);
              break;
            case DECIMAL:
            case BIGDECIMAL:
              // Kept as the exact text, with no numeric conversion.
              o = cells.getString(key);
              break;
            default:
              o = cells.getString(key);
              break;
          }

          row.getValues().put(key, o);
        }

        getRows().add(row);
      }
    }
  }

  /**
   * Java object를 JSON 형태의 String으로 변환한다.
   *
   * @return Nexacro에서 수신할 수 있는 JSON 데이터 문자열
   * @throws JSONException
   */
  public String toJSONString() throws JSONException {
    return toJSONObject().toString();
  }

  /**
   * Java object를 JSONObject로 변환한다.
   *
   * @return Nexacro에서 수신할 수 있는 JSONObject
   * @throws JSONException
   */
  public JSONObject toJSONObject() throws JSONException {
    // These patterns match the parser's, so a value read by fromJSONObject is written back in the
    // same text form, in the default time zone.
    final SimpleDateFormat DF = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat TF = new SimpleDateFormat("HHmmssSSS");
    final SimpleDateFormat DTF = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    JSONObject dataset = new JSONObject();
    JSONArray arr = new JSONArray();
    JSONObject col;
    String key;
    Column val;

    /*- columnInfos -*/
    for (Map.Entry<String, TalrifenDataset.Column> entry: getColumns().entrySet()) {
      key = entry.getKey();
      val = entry.getValue();
      col = new JSONObject();
      col.put("name", key);
      col.put("type", TalrifenData.DataType.toInt(val.getType()));
      arr.put(col);
    }

    dataset.put("columnInfos", arr);
    /*- columnInfos -*/

    /*- rows -*/
    TalrifenDataset.Row row;
    JSONObject jrow;
    Object value;

    arr = new JSONArray();

    for (int i=0; i < getRows().size(); i++) {
      row = getRows().get(i);
      jrow = new JSONObject();

      // Each row is written through the column map, so row keys with no column are dropped and
      // every column appears in every output row.
      for (Map.Entry<String, TalrifenDataset.Column> entry: getColumns().entrySet()) {
        key = entry.getKey();
        val = entry.getValue();

        if (!row.getValues().containsKey(key)) {
          jrow.put(key, JSONObject.NULL);
        } else {
          value = row.getValues().get(key);

          if (value != null) {
            switch (val.getType()) {
              case STRING:
                // A STRING column's value must be a String, or this cast throws
                // ClassCastException.
                value = TalrifenData.encodeString((String)value);
                break;
              case INT:
              case LONG:
              case FLOAT:
              case DOUBLE:
              case DECIMAL:
              case BIGDECIMAL:
                // Numbers, and the DECIMAL strings, are passed to JSONObject unchanged.
                break;
              // TIME, DATE and DATETIME values must be a Date, or a Number of milliseconds, for
              // DateFormat.format to accept them.
              case TIME:
                value = TF.format(value);
                break;
              case DATE:
                value = DF.format(value);
                break;
              case DATETIME:
                value = DTF.format(value);
                break;
              case BLOB:
                // A BLOB value must be a byte[]; it is Base64 encoded with NO_WRAP, the same flag
                // the parser decodes with.
                value = (value != null) ? Base64.encodeToString((byte[])value, Base64.NO_WRAP): new String();
                break;
              default:
                // Any other type is written as its String.valueOf form, passed through
                // encodeString.
                value = TalrifenData.encodeString(String.valueOf(value));
                break;
            }
          } else {
            value = JSONObject.NULL;
          }

          jrow.put(key, value);
        }
      }

      arr.put(jrow);
    }

    dataset.put("rows", arr);
    /*- rows -*/

    return dataset;
  }

  /**
   * Holds one record, mapping a column name to its parsed object; a null value and a missing key
   * both come out as JSON null.
   */
  public static class Row {
    private Map<String, Object> values;

    public Row() {
      this.values = new HashMap<>();
    }

    public Row(int initialCapacity) {
      this.values = new HashMap<>(initialCapacity);
    }

    /**
     * Keeps the given map itself rather than a copy, so the caller's later changes show up in the
     * row.
     */
    public Row(Map<String, Object> values) {
      this.values = values;
    }

    public Map<String, Object> getValues() {
      return values;
    }
  }

  public static class Column {
    private String id;
    private TalrifenData.DataType type;
    private int size;
    private TalrifenData.SummaryType summaryType;
    private TalrifenData.EncryptType encryptType;
    private String summaryText;

    public Column(String id, TalrifenData.DataType type, int size) {
      this.id = id;
      this.type = type;
      this.size = size;
      this.summaryType = TalrifenData.SummaryType.NONE;
      this.encryptType = TalrifenData.EncryptType.NONE;
    }

    /**
     * Sets size to 255 and both summary and encrypt types to NONE, and leaves summaryText null.
     * fromJSONObject builds columns only through this constructor, so parsed columns always have
     * size 255.
     */
    public Column(String id, TalrifenData.DataType type) {
      this.id = id;
      this.type = type;
      this.size = 255;
      this.summaryType = TalrifenData.SummaryType.NONE;
      this.encryptType = TalrifenData.EncryptType.NONE;
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public TalrifenData.DataType getType() {
      return type;
    }

    public void setType(TalrifenData.DataType type) {
      this.type = type;
    }

    public int getSize() {
      return size;
    }

    public void setSize(int size) {
      this.size = size;
    }

    public TalrifenData.SummaryType getSummaryType() {
      return summaryType;
    }

    public void setSummaryType(TalrifenData.SummaryType summaryType) {
      this.summaryType = summaryType;
    }

    public String getSummaryText() {
      return summaryText;
    }

    public void setSummaryText(String summaryText) {
      this.summaryText = summaryText;
    }

    public TalrifenData.EncryptType getEncryptType() {
      return encryptType;
    }

    public void setEncryptType(TalrifenData.EncryptType encryptType) {
      this.encryptType = encryptType;
    }
  }
}
