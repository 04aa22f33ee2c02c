/*
 * Filters a content list for display, keeping only the entries whose isUnAuthorizedContent flag is
 * false.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;

/**
 * 無許可コンテンツ（会議などで一時的に取得した、ユーザに配信されていないコンテンツ）に関する処理。
 */
public class UnAuthorizedContentLogic {

    /**
     * 一覧に表示しない無許可コンテンツを除いたリストを返します。
     * @param contentList コンテンツ一覧（nullの場合null）
     */
    public List<ContentDto> hashContentList(List<ContentDto> contentList) {
        // Null input returns null rather than an empty list; otherwise a new list keeps the input
        // order and leaves the caller's list unchanged.
        if (contentList == null) {
            return null;
        }
        List<ContentDto> result = new ArrayList<ContentDto>();
        for (ContentDto content : contentList) {
            if (!content.isUnAuthorizedContent) {
                result.add(content);
            }
        }
        return result;
    }
}
