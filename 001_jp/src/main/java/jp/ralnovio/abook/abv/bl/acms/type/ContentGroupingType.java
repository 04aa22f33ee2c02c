/*
 * Six grouping modes as an enum with no attached values; only name and ordinal distinguish them.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum  ContentGroupingType {
    All, Favorite, Folder, Category, Group, Publisher
}
