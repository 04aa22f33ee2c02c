/*
 * Zip package kinds whose type() codes do not follow declaration order: ContentInfo 1,
 * ContentDownload 2, ContentDetail 3. The code is written into the URL built by
 * AcmsApis.getDownloadUrl.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum ContentZipType {

    ContentInfo(1), ContentDetail(3), ContentDownload(2);

    private final int index;

    ContentZipType(int i) {
        this.index = i;
    }

    public int type() {
        return this.index;
    }
}
