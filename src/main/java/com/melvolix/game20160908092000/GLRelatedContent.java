/*
 * Holds the related news or games for one content id and exchanges them with the server through
 * the GLData hooks it overrides: the POST parameters come from id and relatedContentType,
 * didReciveJSONObjectFromServer rebuilds relatedContentElements from the reply array, and toJSON
 * writes that list back out. The list starts null.
 */
package com.melvolix.game20160908092000;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GLRelatedContent extends GLData {
	public enum kGLRelatedContentType {
		news,//相关新闻
		game//相关游戏
	}
	public kGLRelatedContentType relatedContentType = kGLRelatedContentType.news;
	public ArrayList<GLRelatedContentElement> relatedContentElements = null;
	///////////////////////////////////////////////////////////////////////////////////
	public GLRelatedContent(String id,kGLRelatedContentType relatedContentType) {
		super(id);
		this.relatedContentType = relatedContentType;
	}
	///////////////////////////////////////////////////////////////////////////////////
	//生成JSON
	@Override
	public String toJSON() {
		// Returns null, not an empty wrapper, when the list is null or empty. Otherwise the first
		// element opens the wrapper and later ones are joined with ", ", so two elements A and B
		// give {"relatedContentElements":[A, B]}.
		String json = null;
		ArrayList<GLRelatedContentElement> relatedContentElements = this.relatedContentElements;
		if(null!=relatedContentElements && relatedContentElements.size()>0)//添加相关新闻
		{
			for(GLRelatedContentElement relatedContentElement : relatedContentElements)
			{
				if (null==json) {
					json = "{\"relatedContentElements\":[";
					json = json + relatedContentElement.toJSON();
					continue;
				}else{
					json = json + ", ";
					json = json + relatedContentElement.toJSON();
				}
			}
			if (null!=json) {
				json = json + "]}";
			}
		}
		return json;
	}
	@Override
	///////////////////////////////////////////////////////////////////////////////////
	protected String didGetServerDataPort() {
		return "TwoCorrelation";
	}
	@Override
	protected  String didGetRequestParamsForPOST() {
		String contentId = "";
		if (null!=this.id) {
			contentId = this.id;
		}
		// A null id is sent as an empty string. Only game changes the type, to "shouyou"; paging
		// is fixed at the first page of 20 elements.
		String contentType = "news";
		switch (this.relatedContentType)
		{
		case game:contentType = "shouyou";break;
		default:break;
		}
		return "{\"contentId\":\"" + contentId + "\", \"contentType\":\"" + contentType + "\", \"pageIndex\":1, \"elementsCountPerPage\":20}";
	}
	@Override
	protected  void didReciveJSONObjectFromServer(JSONObject jsonObject,JSONArray jsonArray) {
		super.didReciveJSONObjectFromServer(jsonObject,jsonArray);//处理root字段数据
		//重新配置自己root字段
		this.relatedContentElements = new ArrayList<GLRelatedContentElement>();
		if(null!=jsonArray && jsonArray.length()>=1)
		{
			try {
				if(null!=jsonArray)//从jsonArray重新配置自己
				{
					int jsonObjectsCount = jsonArray.length();
					for(int jsonObjectIndex=0;jsonObjectIndex<jsonObjectsCount;++jsonObjectIndex)
					{
						JSONObject newsJSONObject = jsonArray.getJSONObject(jsonObjectIndex);
						GLRelatedContentElement relatedContentElement = GLRelatedContentElement.relatedContentElementFromJSONObject(newsJSONObject);
						// Entries that cannot be built come back null and are skipped. An entry
						// that is not an object throws, which ends the loop but keeps the elements
						// already added.
						if (null!=relatedContentElement) {
							this.relatedContentElements.add(relatedContentElement);
						}
					}
				}
			}catch(Exception e)
			{
				String msg = "GLReatedNews从JSON中建立出错:\n" + e.toString();
				GSBaseLog.log(msg);
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
}
