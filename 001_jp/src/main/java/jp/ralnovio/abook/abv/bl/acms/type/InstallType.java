/*
 * Two install kinds; type() returns 0 for Install and 1 for Upgrade.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * content 下載完成後，是屬於 新安裝 or 需要更新(或是沒有更新檔)
 */
public enum InstallType {

    Install(0), Upgrade(1);

    private final int installType;

    InstallType(int t) {
        installType = t;
    }

    public int type() {
        return installType;
    }
}
