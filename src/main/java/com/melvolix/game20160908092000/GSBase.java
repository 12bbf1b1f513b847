/*
 * Serialises objects to JSON text by reflection. convertObjectToJSON collects name, type and value
 * triples, from getMapObjectFields for a Map or from getObjectFields otherwise, and writes each
 * value with convertObjectJSONValue. That method writes strings, booleans and boxed numbers
 * directly, arrays and collections element by element, and hands any other object back to
 * convertObjectToJSON, so nested objects recurse through both methods. Every method is static and
 * no state is shared.
 */
package com.melvolix.game20160908092000;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class GSBase {
	/**
	 * Collects the declared fields of obj's class and of each superclass, stopping before
	 * GSBaseData, so fields of GSBaseData and its ancestors never appear. Subclass fields come
	 * first and static fields are included. The result is null for a null obj or when no field is
	 * found.
	 */
	public static ArrayList<GSBaseObjectField> getObjectFields(Object obj)
	{
		ArrayList<GSBaseObjectField> objectFields = null;
		if (null!=obj) {
			//成员变量
			{
				ArrayList<Field> fields = new ArrayList<Field>();
				{
					Class<?> objClass = obj.getClass();
					for(;;)
					{
						if(null==objClass || objClass==GSBaseData.class){break;}
						Field[] objClassFields = objClass.getDeclaredFields();
						for(Field objClassField : objClassFields)
						{
							fields.add(objClassField);
						}
						objClass = objClass.getSuperclass();
					}
				}
				
				if(null!=fields && fields.size()>0)
				{
					if(null==objectFields)
					{
						objectFields = new ArrayList<GSBaseObjectField>();
					}
					for(Field field : fields)
					{
						String name = field.getName();
						Class<?> type = field.getType();
						Object value = null;
						try {
							// Private fields are opened first; a field that still can't be read
							// keeps a null value instead of aborting the walk.
							field.setAccessible(true);
							value = field.get(obj);
						} catch (Exception e) {}
						
						GSBaseObjectField gsField = new GSBaseObjectField(name,type,value);
						objectFields.add(gsField);
					}
				}
			}
		}
		return objectFields;
	}
	/**
	 * Keeps only entries with String keys, in key-set order. Returns null for a null or empty map,
	 * and an empty list when no key is a String.
	 */
	public static ArrayList<GSBaseObjectField> getMapObjectFields(Map obj)
	{
		ArrayList<GSBaseObjectField> objectFields = null;
		if (null!=obj) {
			//成员变量
			{
				if(obj.size()>0)
				{
					if(null==objectFields)
					{
						objectFields = new ArrayList<GSBaseObjectField>();
					}
					Set<?> objKeys = obj.keySet();
					for(Object key : objKeys)
					{
						if (key instanceof String)
						{
							Object value = obj.get(key);
							String name = (String) key;
							// A null map value has no class; it is written as null.
							Class<?> type = (null==value) ? null : value.getClass();
							GSBaseObjectField gsField = new GSBaseObjectField(name,type,value);
							objectFields.add(gsField);
						}
					}
				}
			}
		}
		return objectFields;
	}
	/**
	 * Returns Java null for a null value, which the caller's string concatenation writes as the
	 * literal null.
	 */
	static public String convertObjectJSONValue(Object value)
	{
		String jsonValue;
		if (null==value) {
			jsonValue = null;
		}else{
			if (value instanceof String) {
				String string = (String)value;
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again: the text a"b becomes "a\"b".
				string = string.replace("\\", "\\\\");
				string = string.replace("\"", "\\\"");
				// Carriage returns, newlines and other control characters are written as four-digit
				// unicode escapes.
				StringBuilder escapedString = new StringBuilder();
				for (char c : string.toCharArray()) {
					escapedString.append((c < 0x20) ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				jsonValue = "\"" + escapedString + "\"";
			}else if (value instanceof Boolean) {
				jsonValue = String.valueOf(value);
			}else if (value instanceof Integer) {
				jsonValue = String.valueOf(value);
			}else if (value instanceof Long) {
				jsonValue = String.valueOf(value);
			}else if (value instanceof Float) {
				jsonValue = String.valueOf(value);
			}else if (value instanceof Double) {
				jsonValue = String.valueOf(value);
			}else if (value instanceof Object[]) {
				Object[] objArray = (Object[])value;
				if (null==objArray || objArray.length<1) {
					jsonValue = "[]";
				}else{
					jsonValue = "[";
					for(Object obj : objArray)
					{
						String objJSON = convertObjectJSONValue(obj);
						// Elements that convert to null are dropped. The trailing ", " is cut only
						// when something was added: [1, null, 2] gives [1, 2], while an array of
						// only nulls stays "[" and ends as [].
						if (null!=objJSON && objJSON.length()>0) {
							jsonValue = jsonValue + objJSON + ", ";
						}
					}
					if(jsonValue.length()>=3)
					{
						jsonValue = jsonValue.substring(0, jsonValue.length()-2);
					}
					jsonValue = jsonValue + "]";
				}
			}else if (value instanceof ArrayList) {
				ArrayList arrayList = (ArrayList)value;
				if (null==arrayList || arrayList.size()<1) {
					jsonValue = "[]";
				}else{
					jsonValue = "[";
					for(Object obj : arrayList)
					{
						String objJSON = convertObjectJSONValue(obj);
						if (null!=objJSON && objJSON.length()>0) {
							jsonValue = jsonValue + objJSON + ", ";
						}
					}
					if(jsonValue.length()>=3)
					{
						jsonValue = jsonValue.substring(0, jsonValue.length()-2);
					}
					
					jsonValue = jsonValue + "]";
				}
			}else if (value instanceof Collection) {
				Collection arrayList = (Collection)value;
				if (null==arrayList || arrayList.size()<1) {
					jsonValue = "[]";
				}else{
					jsonValue = "[";
					for(Object obj : arrayList)
					{
						String objJSON = convertObjectJSONValue(obj);
						if (null!=objJSON && objJSON.length()>0) {
							jsonValue = jsonValue + objJSON + ", ";
						}
					}
					if(jsonValue.length()>=3)
					{
						jsonValue = jsonValue.substring(0, jsonValue.length()-2);
					}
					
					jsonValue = jsonValue + "]";
				}
			}else{
				// Any other type, such as a nested object, is serialised as an object of its
				// fields.
				jsonValue = convertObjectToJSON(value);
			}
		}
		return jsonValue;
	}
	public static String convertObjectToJSON(Object obj) {
		//{key-value， key-value...}
		String jsonString = null;
		if (null!=obj)
		{
			ArrayList<GSBaseObjectField> objFields = null;
			if (obj instanceof Map) {
				objFields = getMapObjectFields((Map)obj);
			}else{
				objFields = getObjectFields(obj);
			}
			// Yields null, not {}, when the object has no fields to list.
			if (null != objFields)
			{
				int objFieldsCount = objFields.size();
				if (objFieldsCount >= 1)
				{
					jsonString = "{";
					for (int objFieldIndex = 0; objFieldIndex < objFieldsCount; ++objFieldIndex)
					{
						GSBaseObjectField objField = objFields.get(objFieldIndex);
						if(null!=objField)
						{
							if (objField.name.indexOf("$")!=0)//跳过以"$"开头的合成字段
							{
								String valueJSON = convertObjectJSONValue(objField.value);
								jsonString = jsonString + "\"" + objField.name + "\":" + valueJSON + ", ";
							}
						}
					}
					// Cuts the last ", "; if every field was skipped the text is just "{" and ends
					// as {}. Fields a=1 and b="x" give {"a":1, "b":"x"}.
					if(jsonString.length()>=3)
					{
						jsonString = jsonString.substring(0, jsonString.length()-2);
					}
					jsonString = jsonString + "}";
				}
			}
		}
		return jsonString;
	}
}
