/*
 * One entry in the delivery-target list, either a user or a group. The constructor fills the name,
 * IDs and kind, while isCheck, userCount and groupLevel keep their defaults (false, 0) until
 * callers set them.
 */
package jp.ralnovio.abook.abv.ui.see;

public class SeeInforDto {
    // 配信先リストに表示されるユーザ名もしくはグループ名
    public String targetName;
    // ユーザ、グループ毎のID
    public int targetId;
    // 子要素のIDを取得するため利用
    public int linkGroupId;

    // 選択された場合に選択状態を表すフラグ
    public boolean isCheck;
    // グループかユーザかを識別
    public boolean isGroup;
    // グループに所属しているユーザ数
    public int userCount;
    // グループ階層
    public int groupLevel;
    
    public SeeInforDto(String targetName, int targetId, int linkGroupId, boolean isGroup){
        this.targetName = targetName;
        this.targetId = targetId;
        this.linkGroupId = linkGroupId;
        this.isGroup = isGroup;
    }
}
