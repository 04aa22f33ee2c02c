/*
 * Parses a content descriptor string once, in the constructor, and caches what a viewer reads
 * later: the PDF or file name, the content type and the page list. For content type "none" it also
 * caches the page size, background and total page count. The layout object is taken from
 * "vertical", then "horizontal", then "content"; pdfFile, fileName and pages come from that
 * object, while contentType and the "none" sizes come from root. A missing name required by the
 * content type throws JSONException, so a constructed instance always has a name for the pdf, url
 * and file-based types.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class ContentJSON extends AbstractJSON {

	//=====================================
    // 変数
    //=====================================
	public static final String KEY_PANO_IMAGE_TYPE = "panoImage";
	public static final String KEY_PANO_MOVIE_TYPE = "panoMovie";
	public static final String KEY_PDF_TYPE = "pdf";
	public static final String KEY_LINK_TYPE = "url";
	public static final String KEY_MOVIE_TYPE = "movie";
	public static final String KEY_OTHER_TYPE = "other";
	public static final String KEY_IMAGE_TYPE = "image";
	public static final String KEY_MUSIC_TYPE = "music";
	public static final String KEY_NONE_TYPE = "none";

	public static final String KEY_HTML_TYPE = "html";
	public static final String KEY_ENQUETE_TYPE = "enquete";
	public static final String KEY_EXAM_TYPE = "exam";
	
	public static final String KEY_OBJECTS = "objects";
	public static final String KEY_PAGE = "page";

	public static final String KEY_PDF_FILE = "pdfFile";
	public static final String KEY_CONTENT_TYPE = "contentType";

	public static final String KEY_URL = "url";
	public static final String KEY_FILE_NAME = "fileName";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
	public static final String KEY_BACKGROUND_ALPHA = "backgroundAlpha";
	public static final String KEY_TOTAL_PAGE_NUM = "totalPageNum";
	public static final String KEY_ORIENTATION = "orientation";

	public static final String KEY_HORIZONTAL = "horizontal";
	public static final String KEY_VERTICAL = "vertical";
	public static final String KEY_PAGES = "pages";

	private static final String TAG = "ContentJSON";

	private Rotation mRotation;

	private String mPdfFileName;

	/**
	 * Page entries, each holding a "page" number and an "objects" array. When this is null,
	 * getPageCount reports 1 and getPageObject returns null.
	 */
	private JSONArray mPages;

	private String contentType;
	private String fileName;
	private int width;
	private int height;
	private String backgroundColor;
	private int backgroundAlpha;
	private int totalPageNum;


	//=====================================
    // constructor
    //=====================================
	public ContentJSON(String data) {
		super(data);
		// Only when neither "vertical" nor "horizontal" yields an object does "content" become the
		// source, and it is read directly, so a descriptor with none of the three keys may throw
		// JSONException.
		JSONObject object = JsonUtil.getJSONObject(root, KEY_VERTICAL);
		if (object == null) {
			object = JsonUtil.getJSONObject(root, KEY_HORIZONTAL);
			if (object == null) {
				// content形式
				object = root.getJSONObject(KEY_CONTENT);
				String orientation = JsonUtil.getString(root, KEY_ORIENTATION);
				if(orientation != null && orientation.equals(KEY_VERTICAL)){
					mRotation = Rotation.VERTICAL;
				}
				else {
					mRotation = Rotation.HORIZONTAL;
				}
			}
			mRotation = Rotation.HORIZONTAL;
			Logger.d(TAG, Rotation.HORIZONTAL.name());
		}
		else {
			mRotation  = Rotation.VERTICAL;
			Logger.d(TAG, Rotation.VERTICAL.name());
		}

		// pdf info
		mPdfFileName = JsonUtil.getString(object, KEY_PDF_FILE);
		mPages = JsonUtil.getJSONArray(object, KEY_PAGES);

		// An absent contentType counts as pdf, so such a descriptor goes through the PDF name
		// check below.
		this.contentType = JsonUtil.getString(root, KEY_CONTENT_TYPE);
		if(contentType == null)
			contentType = KEY_PDF_TYPE;

		this.fileName = JsonUtil.getString(object, KEY_FILE_NAME);
		// Checks per type: pdf needs pdfFile or else fileName, url takes its name from the "url"
		// key, none needs no name, and every other type needs fileName. A missing requirement
		// throws JSONException.
		if(contentType.equals(KEY_PDF_TYPE)) {	// PDF
			// pdfFileNameを優先に適用し、無ければfileNameを適用する
			if(StringUtil.isNullOrEmpty(mPdfFileName))
				mPdfFileName = fileName;

			if(StringUtil.isNullOrEmpty(mPdfFileName)) {
				throw new JSONException("pdfFileName and fileName is null.");
			}
		} else if(contentType.equals(KEY_LINK_TYPE)) {			// LINK　URL
			// For url content the link overwrites fileName, so getFileName returns the URL rather
			// than a file name.
			this.fileName = JsonUtil.getString(object, KEY_URL);
			if(StringUtil.isNullOrEmpty(fileName)) {
				throw new JSONException("fileName is null.");
			}
		} else if(!contentType.equals(KEY_NONE_TYPE)) {
			if(StringUtil.isNullOrEmpty(fileName)) {
				throw new JSONException("fileName is null.");
			}
		}

		if(contentType.equals(KEY_NONE_TYPE)) {
			// Width, height and totalPageNum are read directly and only for type none; for other
			// types these fields stay 0 and backgroundColor stays null.
			this.width = root.getInt(KEY_WIDTH);
			this.height = root.getInt(KEY_HEIGHT);
			this.backgroundColor = JsonUtil.getString(root, KEY_BACKGROUND_COLOR);
			Float alpha = JsonUtil.getFloat(root, KEY_BACKGROUND_ALPHA);
			// The alpha is multiplied by 255 and truncated: 0.5 gives 127, and a missing value
			// counts as 1, giving 255.
			this.backgroundAlpha = (int) ((alpha==null? 1 : alpha) * 255);
			this.totalPageNum = root.getInt(KEY_TOTAL_PAGE_NUM);
		}
	}

	//=====================================
    // public methods
    //=====================================
	public String getPdfFileName() {
		return mPdfFileName;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public int getWidth(){
		return width;
	}

	public int getHeight(){
		return height;
	}

	public String getBackgroundColor(){
		return backgroundColor;
	}

	public int getBackgroundAlpha(){
		return backgroundAlpha;
	}

	public boolean isPdf() {
		// For pdf content the constructor guarantees a name here, so this is true; for other types
		// it depends only on whether pdfFile was present in the layout object.
		return !StringUtil.isNullOrEmpty(mPdfFileName);
	}

	public int getPageCount() {
		if(mPages == null)
			return 1;

		return mPages.length();
	}

	/**
	 * Scans the pages in order for the first entry whose "page" equals pageNo and returns its
	 * "objects" array. It returns null when there are no pages, when no entry matches, or when a
	 * JSONException is raised while reading an entry.
	 */
	public JSONArray getPageObject(int pageNo) {
		if(mPages == null)
			return null;
		try {
			for(int i = 0;  i < mPages.length(); i++) {
				JSONObject json = mPages.getJSONObject(i);
				int page = JsonUtil.getInt(json, KEY_PAGE);
				if(page != pageNo)
					continue;

				JSONArray objs = JsonUtil.getJSONArray(json, KEY_OBJECTS);
				return objs;
			}
		} catch (JSONException e) {
			// NOP
		}

		return null;
	}

	/**
	 * Set only for content type none; other types return 0.
	 */
	public int getTotalPageNum()
	{
		return this.totalPageNum;
	}

	//=============================
    // inner classes
    //=============================
	private enum Rotation {
		VERTICAL,
		HORIZONTAL,
	}

}
