/*
 * Wraps one action definition from content JSON and exposes typed accessors for its fields, with
 * the "type =" notes on each getter tying it to a value that getActionType can return. Every
 * getter reads root afresh on each call. Some read root directly and may throw JSONException when
 * a key is absent, while others go through JsonUtil helpers. The nested View3D and View3DImages
 * wrappers walk the "3dview" object down to one frame's file name. getPreviewImages and
 * getResourceIds return empty collections instead of failing.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class ActionInfoJSON extends AbstractJSON {
	/**
	 * Values returned by getActionType and referred to by the "type =" notes below; 22, 23 and 99
	 * stand apart from the consecutive run 1 to 15.
	 */
	public static final int VIDEO_ACTION = 1;
	public static final int MUSIC_ACTION = 2;
	public static final int LINKURL_ACTION = 3;
	public static final int PREVIEW_ACTION = 4;
	public static final int JUMPPAGE_ACTION = 5;
	public static final int EMAIL_ACTION = 6;
	public static final int TRIGGER_ACTION = 7;
	public static final int BALLOON_ACTION = 8;
	public static final int VIEW3D_ACTION = 9;
	public static final int CONTENTLINK_ACTION = 10;
	public static final int HTML_ACTION = 11;
	public static final int ENQUETE_ACTION = 12;
	public static final int BEACON_ACTION = 13;
	public static final int EXAM_ACTION = 14;
	public static final int QUIZ_ACTION = 15;

	public static final int MEMO_ACTION = 99;
	public static final int BACK_PAGE_ACTION = 22;
	public static final int BACK_CONTENT_ACTION = 23;
	
	/**
	 * type =9 action
	 */
	public static class View3DImages {
		/**
		 * Holds one frame object taken from the "3dview" map; within this code it is only built by
		 * View3D.getImage.
		 */
		private JSONObject view3DImagesJson;
		
		private View3DImages(JSONObject obj) {
			view3DImagesJson = obj;
		}
		
		public String getFileName() {
			return view3DImagesJson.getString("fileName");
		}
	}

	/**
	 * type =9 action
	 */	
	public static class View3D {
		
		private JSONObject view3DJson;

		private View3D(JSONObject obj) {
			view3DJson = obj;
		}
		
		/**
		 * Builds the key from two zero-padded numbers joined by a hyphen, so horizon 3 and
		 * vertical 12 look up "03-12"; values with three or more digits are not shortened, and an
		 * absent key may make getJSONObject throw JSONException.
		 */
		public View3DImages getImage(int horizon, int vertical) {
			
			String key = String.format("%1$02d", horizon) + "-" 
					+ String.format("%1$02d", vertical);
			return new View3DImages(view3DJson.getJSONObject(key));
		} 
	}
	
	public ActionInfoJSON(JSONObject root) {
		super(root);
	}

	/**
	 * @return
	 * 	VIDEO_ACTION = 1;
		MUSIC_ACTION = 2;
		LINKURL_ACTION = 3;
		PREVIEW_ACTION = 4;
		JUMPPAGE_ACTION = 5;
		EMAIL_ACTION = 6;
		TRIGGER_ACTION = 7;
		BALLOON_ACTION = 8;
	 */
	public int getActionType() {
		return root.getInt("actionType");
	}
	
	/**
	 * type = 1 action
	 * @return
	 */
	public String getVideoFileName() {
		return root.getString("video");
	}
	
	/**
	 * type =1 action
	 * @return
	 */
	public int getEmbedType() {
		return JsonUtil.getInt(root, "embed");
	}
	
	/**
	 * type =2 action
	 * @return
	 */
	public String getMusicFileName() {
		return root.getString("music");
	}
	
	/**
	 * type =2 action
	 * @return
	 */
	public int getPlayType() {
		return JsonUtil.getInt(root, "playType");
	}
	
	/**
	 * type =3 action
	 * @return
	 */
	public String getLinkUrl() {
		return JsonUtil.getString(root, "linkUrl");
	}	
	
	/**
	 * type =3 action
	 * @return
	 */
	public String getBrowserType() {
		return JsonUtil.getString(root, "browserType");
	}	
	
	/**
	 * type =4 action
	 * @return
	 */
	public List<String> getPreviewImages() {
		List<String> previewImages = new ArrayList<String>();
		// Any JSONException, from a missing "preview" key or a failed element read, ends the loop
		// and returns what was collected so far: if the third element fails, the list holds the
		// first two names.
		try {
			JSONArray array = root.getJSONArray("preview");
			for (int i = 0; i < array.length(); i++) {
				previewImages.add(array.getString(i));
			}	
		} catch(JSONException e) {
			//NOP
		}
		 
		return previewImages;
	}
	
	/**
	 * type =5 action
	 * @return
	 */
	public int getJumpPage() {
		return JsonUtil.getInt(root, "jumpPage", 1);
	}	
	
	/**
	 * type =6 action
	 * @return
	 */
	public String getEmailAddress() {
		return JsonUtil.getString(root,"emailAddress");
	}	
	
	/**
	 * type =6 action
	 * @return
	 */
	public String getEmailSubject() {
		return JsonUtil.getString(root,"emailSubject");
	}		
	
	public long getTargetId() {
		return root.getLong("target");
	}
	
	public int getTargetIndex() {
		return root.getInt("index");
	}	
	
	public String getContentHTML() {
		return JsonUtil.getString(root, "content");
	}
	
	/**
	 * type =9 action
	 * @return
	 */
	public View3D getView3DInfo() {
		// Wraps the "3dview" object so getImage can index frames by horizontal and vertical
		// position; the key is read directly, so it must be present.
		return new View3D(root.getJSONObject("3dview"));
	}
	
	public long getContentId() {
		return root.getLong("contentId");
	}
	
	public long getPageNo() {
		return JsonUtil.getLong(root, "pageNo", 1L);
	}
	
	/**
	 * type =12 action
	 * @return
	 */
	public int getReplyLimit() {
		return JsonUtil.getInt(root, "replyLimit");
	}
	
	/**
	 * type =12 action
	 * @return
	 */
	public int getSaveAs() {
		return JsonUtil.getInt(root, "saveAs");
	}	
	
	/**
	 * type =12 action
	 * @return
	 */
	public int getFullScreen() {
		return JsonUtil.getInt(root, "fullScreen");
	}		
	
	/**
	 * type =12 action
	 * @return
	 */
	public long getEnqueteId() {
		return root.getLong("enqueteId");
	}			
	
	public long getObjectId() {
		return JsonUtil.getLong(root,"objectId",0L);
	}	
	
	public String getObjectName() {
		return JsonUtil.getString(root,"objectName","");
	}	
	
	public String getEnquete() {
		// enqueteの名前に.zipが付く場合があるので.zipを取り除く
		String fileName = root.getString("enquete");
		if (fileName.equals(""))
			throw new JSONException("invalid enquete");
		else
			return fileName.replace(".zip", "");
	}
	
	public String getQuestionNo() {
		return JsonUtil.getString(root,"questionNo", "0");
	}
	
	/**
	 * type =10 action
	 * @return
	 */
	public String getContentName() {
		return JsonUtil.getString(root, "contentName");
	}	
	
	/**
	 * type =10 action
	 * @return
	 */
	public int getContractContentId() {
		return root.getInt("contractContentId");
	}	
	
	/**
	 * type =10 action
	 * @return
	 */
	public String getContentURL() {
		return JsonUtil.getString(root, "contentURL");
	}	
	
	public long getMajor() {
		return JsonUtil.getLong(root, "major");
	}	
	
	public long getMinor() {
		return JsonUtil.getLong(root, "minor");
	}	

	/**
	 * type =14 action
	 * @return
	 */
	public int getShowResult() {
		return root.getInt("showResult");
	}	
	
	/**
	 * type =14 action
	 * @return
	 */
	public int getSendResult() {
		return root.getInt("sendResult");
	}	
	
	/**
	 * type =11 action "html" -> actionpicture/내부Html폴더.zip" -> 내부Html폴더 부분만 넘어옴
	 * @return
	 */
	public String getHtml() {
		// htmlの名前に.zipが付く場合があるので.zipを取り除く
		String fileName = root.getString("html");
		// Unlike getEnquete, this check goes through StringUtil.isNullOrEmpty before ".zip" is
		// stripped, so it rejects a null name as well as an empty one.
		if (StringUtil.isNullOrEmpty(fileName))
			throw new JSONException("invalid html");
		else
			return fileName.replace(".zip", "");
	}
	
	public Long[] getResourceIds() {
		// A missing "resourceIds" array yields a zero-length array rather than null, so callers
		// can loop without a check; ids are copied in array order.
		JSONArray array = JsonUtil.getJSONArray(root, "resourceIds");
		if (array == null) {
			return new Long[0];
		}
		Long[] ids = new Long[array.length()];
		for (int i = 0; i < array.length(); i++) {
			ids[i] = array.getLong(i);
		}
		return ids;
	}
}
