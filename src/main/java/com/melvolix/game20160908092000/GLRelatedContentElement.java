/*
 * Holds one related item and converts it from a server JSON object and back to a JSON string. The
 * server's contentId, contentType and thumbnailUrl keys are written out as id, type and
 * thumbnailURL.
 */
package com.melvolix.game20160908092000;

import org.json.JSONObject;

public class GLRelatedContentElement {
	public String id = null;
	public String contentType = null;
	public String title = null;
	public String thumbnailURL = null;
	public String adId = null;
	///////////////////////////////////////////////////////////////////////////////////
	public static GLRelatedContentElement relatedContentElementFromJSONObject(JSONObject jsonObject)
	{
		GLRelatedContentElement relatedContentElement = null;
		// Returns null for a null object, or when any of the five keys is missing: getString
		// throws and the partly filled element is dropped.
		if (null!=jsonObject) {
			try {
				relatedContentElement = new GLRelatedContentElement();
				relatedContentElement.id =  jsonObject.getString("contentId");
				relatedContentElement.contentType = jsonObject.getString("contentType");
				relatedContentElement.title = jsonObject.getString("title");
				relatedContentElement.thumbnailURL = jsonObject.getString("thumbnailUrl");
				relatedContentElement.adId = jsonObject.getString("adId");
			}catch(Exception e)
			{
				relatedContentElement = null;
			}
		}
		return relatedContentElement;
	}
	///////////////////////////////////////////////////////////////////////////////////
	//生成JSON
	public String toJSON() {
		// Values are concatenated without escaping, and a null field is written as the quoted text
		// null.
		String json = "{\"id\":\"" + this.id + "\", \"type\":\"" + this.contentType + "\", \"title\":\"" + this.title + "\", \"thumbnailURL\":\"" + this.thumbnailURL + "\", \"adId\":\"" + this.adId + "\"}";
		return json;
	}
	///////////////////////////////////////////////////////////////////////////////////
}
