/*
 * Groups contents under one category name for display.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.List;

/**
 * カテゴリ名ごとにまとめたコンテンツ一覧（プロジェクト関連コンテンツ）
 */
public class CategoryContentDto {
    public String categoryName;
    public List<ContentDto> contentDtoArray;
}
