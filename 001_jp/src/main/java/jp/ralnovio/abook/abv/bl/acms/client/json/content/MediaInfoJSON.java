/*
 * Wraps one media object from content JSON and provides type constants and accessors for file
 * names, icon settings, trigger, rich text, 3D grid and resource fields. Every getter reads root
 * on each call. Some read root directly and may throw JSONException on an absent key, while others
 * go through JsonUtil. The nested Icon wrapper exposes the "icon" object's scale and position, and
 * getIconInfo returns null instead of throwing when that object cannot be read.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class MediaInfoJSON extends AbstractJSON {
	/**
	 * Media type values; the numbering differs from ActionInfoJSON's action types, with 3D as 8
	 * and HTML as 9 here, and no constant takes 10.
	 */
	public static final int BUTTON_TYPE 	= 1;
	public static final int VIDEO_TYPE  	= 2;
	public static final int MUSIC_TYPE  	= 3;
	public static final int CHANGE_IMAGE_TYPE = 4;
	public static final int CHANGE_VIDEO_TYPE = 5;
	public static final int TRIGGER_TYPE 	= 6;
	public static final int RICH_TEXT_TYPE	= 7;
	public static final int VIEW3D_TYPE = 8;
	public static final int HTML_TYPE = 9;
	public static final int ENQUETE_TYPE = 11;
	public static final int EXAM_TYPE = 12;
	public static final int QUIZ_TYPE = 13;
	
	public static class Icon {
		private JSONObject iconJson;

		private Icon(JSONObject obj) {
			this.iconJson = obj;
		}
		public int getScale() {
			return JsonUtil.getInt(iconJson, "scale");
		}
		public String getPosition() {
			return iconJson.getString("position");
		}
	}
	
	
	public MediaInfoJSON(JSONObject root) {
		super(root);
	}
	/**
	 * type =1,2,3,4,5,9 action
	 * @return
	 */
	public String getFileName() {
		return root.getString("fileName");
	}

	/**
	 * type =1,2,3,4,5,9 action
	 * @return
	 */
	public Icon getIconInfo() {
		// A missing or unreadable "icon" object gives null, so callers must null-check before
		// reading scale or position.
		try {
			return new Icon(root.getJSONObject("icon"));	
		} catch(JSONException e) {
			return null;
		}
	}
	
	public long getTargetId() {
		return root.getLong("id");
	}
	
	/**
	 * type =6 action
	 * @return
	 */
	public int getTriggerType() {
		return JsonUtil.getInt(root, "triggerType");
	}
	
	/**
	 * type = 7 action
	 * @return
	 */
	public String getContentHTML() {
		return JsonUtil.getString(root, "content");
	}
	
	/**
	 * type =1 action
	 */
	public List<String> getMediaFileNames() {
		// Entries without a fileName are logged and skipped, so the list can be shorter than the
		// "media" array. Its positions then need not line up with getMediaResourceIds, which keeps
		// one slot for every entry.
		List<String> ret = new ArrayList<String>();		
		JSONArray array = JsonUtil.getJSONArray(root, "media");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String fileName = JsonUtil.getString(obj, "fileName");
			if (StringUtil.isNullOrEmpty(fileName)) {
				// 設計上は起こりえないはずだが
				Logger.e(this.getClass().getName(), "No fileName in media [" + i + "]");
			}
			else {
				ret.add(fileName);
			}
		}				
		return ret;
	}
	
	/**
	 * Fills one slot per "media" entry in array order, so index i always refers to the i-th media
	 * object.
	 */
	public long[] getMediaResourceIds() {
		JSONArray array = JsonUtil.getJSONArray(root, "media");
			long[] ret = new long[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ret[i] = JsonUtil.getLong(obj,"resourceId");
			}
			return ret;
	}
	
	
	/**
	 * type =8 action
	 * @return
	 */
	public int getHorizonCount() {
		// Together with getVerticalCount, this gives the grid size of the 3D frames read directly
		// from root.
		return root.getInt("horizonCount");
	}	
	
	/**
	 * type 8
	 * @return
	 */
	public int getVerticalCount() {
		return root.getInt("verticalCount");
	}		
	
	/**
	 * type 8
	 * [ { displayFileName: [ [horizontal 1] [vertical 1] ] }, [ [horizontal 1] [vertical 2] ] ... ]
	 * @return displayFileName:
	 */
	public String getDisplayFileName() {
		return root.getString("displayFileName");
	}	
	
	public String getObjectName() {
		return JsonUtil.getString(root,"objectName");
	}	
	
	public Long getResourceId() {
		return JsonUtil.getLong(root,"resourceId");
	}	
	
	public Long getMovieResourceId() {
		return JsonUtil.getLong(root,"movieResourceId");
	}
	
	public int getAspectType() {
		return JsonUtil.getInt(root, "aspectType");
	}
}
