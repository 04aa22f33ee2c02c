/*
 * Plain holder pairing a content ID with a help text and a resource ID.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class HelpDisplayInfoDto {
    public long contentId;
    public String helpDescription;
    public int resourceId;
}
