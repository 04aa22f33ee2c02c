/*
 * Plain holder for one dashboard entry's type, display state, display order and genre ID; the
 * four-argument constructor only copies each value in.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class DashboardDto {
    public String type; //内容の種類
    public int status; //表示状態
    public int dispOrder; //表示順
    public int genreId; //ジャンルID

    public DashboardDto() {

    }

    public DashboardDto(String type, int status, int dispOrder, int genreId) {
        this.type = type;
        this.status = status;
        this.dispOrder = dispOrder;
        this.genreId = genreId;
    }
}
