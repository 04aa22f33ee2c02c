/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the viewer's own
 * texts, by key or by number, in the viewer language (Japanese, Korean, else English).
 */
package oz.resource;

import java.util.HashMap;
import java.util.Map;

import oz.main.OZStorage;

public class OZAndroidResource {

	private static final Map<String, String[]> TEXTS = new HashMap<String, String[]>();

	private static void put(String key, String en, String ja, String ko) {
		TEXTS.put(key, new String[]{en, ja, ko});
	}

	static {
		put("60014", "OK", "OK", "확인");
		put("60015", "Cancel", "キャンセル", "취소");
		put("sign.pad.prev", "Prev", "前へ", "이전");
		put("sign.pad.next", "Next", "次へ", "다음");
		put("sign.pad.complete", "Done", "完了", "완료");
		put("sign.pad.reset", "Clear", "クリア", "초기화");
		put("sign.pad.draw", "Draw", "描く", "그리기");
		put("sign.pad.erase", "Erase", "消す", "지우기");
		put("datetimepicker.empty.msg", "No date. Tap to set one.", "日付なし。タップで設定します。", "날짜 없음. 눌러서 설정합니다.");
		put("image.edit.use.original", "Original", "元の画像", "원본");
		put("image.edit.crop.image", "Crop", "切り抜き", "자르기");
		put("voice.record", "Record", "録音", "녹음");
		put("voice.stop", "Stop", "停止", "정지");
		put("voice.play", "Play", "再生", "재생");
		put("voice.empty", "No input", "入力なし", "입력 안 함");
		put("imagepicker.gallery", "Choose an image", "画像を選択", "이미지 선택");
		put("imagepicker.clear", "Clear", "クリア", "지우기");
	}

	public static String getResource(int id) {
		return getResource(Integer.toString(id));
	}

	/** The text for key, or the key itself when the viewer has none. */
	public static String getResource(String key) {
		String[] texts = TEXTS.get(key);
		if (texts == null) {
			return key;
		}
		String lang = OZStorage.getLanguage();
		if ("ja".equals(lang)) {
			return texts[1];
		}
		if ("ko".equals(lang)) {
			return texts[2];
		}
		return texts[0];
	}
}
