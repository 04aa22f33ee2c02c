/*
 * Locates, lists and reads the files of downloaded content. It builds paths from the
 * ABVEnvironment directory layout, parses the content info file, and lists page text and thumbnail
 * files sorted by the page number at the end of their names. Listing uses one filter that combines
 * a whole-name pattern with a big flag: page files must not contain big, and big thumbnails must.
 */
package jp.ralnovio.abook.abv.bl.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.adf.util.FileUtil;

/**
 * ダウンロードしたコンテンツのファイルを扱うユーティリティです。
 * コンテンツ詳細（type 3）のファイルは次の名前です。
 * <ul>
 * <li>ページのテキスト: pageText_ページ番号.txt</li>
 * <li>ページのサムネイル: page_ページ番号.(jpg|png)</li>
 * <li>大きいサムネイル: 名前に big を含む画像</li>
 * </ul>
 */
public class ContentFileUtil {

    /**
     * Captures the trailing run of digits. It is applied to names with the extension already
     * removed; otherwise the extension would hide the number.
     */
    private static final Pattern PageNumPattern = Pattern.compile("(\\d+)$");
    private static final Pattern PageTextPattern = Pattern.compile("pageText_\\d+\\.txt");
    /**
     * Matched case-insensitively against the whole name, so page_3.PNG qualifies but a_page_3.png
     * does not.
     */
    private static final Pattern PageThumbnailPattern = Pattern.compile("page_\\d+\\.(jpg|jpeg|png)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ImagePattern = Pattern.compile(".+\\.(jpg|jpeg|png)", Pattern.CASE_INSENSITIVE);

    /**
     * コンテンツフォルダの json.txt（コンテンツ情報）を読みます。
     */
    public static DownloadedContentInfoJSON getDownloadedContentInfoJSON(long contentId) throws IOException, AcmsException {
        String path = ABVEnvironment.getInstance().getContentDirectoryPath(contentId, false)
                + File.separator + ABVEnvironment.ContentVersionInfoJsonName;
        return getDownloadedContentInfoJSON(path);
    }

    /**
     * 指定の json.txt（コンテンツ情報）を読みます。
     */
    public static DownloadedContentInfoJSON getDownloadedContentInfoJSON(String path) throws IOException, AcmsException {
        return new DownloadedContentInfoJSON(FileUtil.readTextFile(path));
    }

    /**
     * PDFページのサムネイル画像のパスです。
     * @param size "s"（小）または "l"（大）
     */
    public static String getPdfThumbnailPath(long contentId, int pageNum, String size) {
        // Example: page 3 with size "s" gives the thumbnail directory followed by
        // /thumbnail_s_3.png; the separator is always "/".
        return String.format("%s/thumbnail_%s_%d.png", ABVEnvironment.getInstance().getPdfThumbnailDirectory(contentId), size, pageNum);
    }

    /**
     * コンテンツのPDFサムネイルを全て削除します。
     */
    public static void deleteContentThumbnailFile(long contentId) {
        FileUtil.delete(ABVEnvironment.getInstance().getPdfThumbnailDirectory(contentId));
    }

    /**
     * 動画の開始画像のパスです（動画と同じフォルダの「名前_start.jpg」）。
     */
    public static String getMovieImageStartPath(String moviePath) {
        return moviePathWithoutExt(moviePath) + "_start.jpg";
    }

    /**
     * 動画の終了画像のパスです（動画と同じフォルダの「名前_end.jpg」）。
     */
    public static String getMovieImageEndPath(String moviePath) {
        return moviePathWithoutExt(moviePath) + "_end.jpg";
    }

    private static String moviePathWithoutExt(String moviePath) {
        String parent = FileUtil.getParentPath(moviePath);
        String name = FileUtil.getFilenameWithoutExt(moviePath);
        // When the parent path is empty, the bare name is used, so no leading separator is added.
        return parent.length() == 0 ? name : FileUtil.addPathSeparator(parent) + name;
    }

    public static File[] getPageTexts(File dir) {
        return listFiles(dir, PageTextPattern, false);
    }

    public static File[] getPageThumbnails(File dir) {
        return listFiles(dir, PageThumbnailPattern, false);
    }

    public static File[] getBigThumbnails(File dir) {
        return listFiles(dir, ImagePattern, true);
    }

    /**
     * 名前に合うファイルを名前の順で返します。フォルダがない場合は null です。
     */
    private static File[] listFiles(File dir, final Pattern pattern, final boolean big) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                // Keeps regular files whose whole name matches and whose lowercase name contains
                // "big" exactly when big is requested. Page texts and page thumbnails pass false,
                // so names containing big are left out of those lists.
                return file.isFile() && pattern.matcher(name).matches()
                        && big == name.toLowerCase().contains("big");
            }
        });
        if (files != null) {
            // Sorts by page number as a number, so pageText_2 comes before pageText_10. Ties,
            // including names with no number (read as 0), fall back to the ordinary string order
            // of the names.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    int diff = getPageNumFromFileName(FileUtil.getFilenameWithoutExt(f1.getName()))
                            - getPageNumFromFileName(FileUtil.getFilenameWithoutExt(f2.getName()));
                    return diff != 0 ? diff : f1.getName().compareTo(f2.getName());
                }
            });
        }
        return files;
    }

    /**
     * ファイル名（拡張子なし）の末尾の数字をページ番号として返します（"pageText_12" → 12）。数字がなければ 0 です。
     */
    public static int getPageNumFromFileName(String fileName) {
        if (fileName == null) {
            return 0;
        }
        Matcher matcher = PageNumPattern.matcher(fileName);
        // Example: "page_007" gives 7 and "cover" gives 0. A run of digits too long for an int
        // makes parseInt throw NumberFormatException.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * ページのテキストファイルを読みます。
     */
    public static String getStringFromPageTextFile(File file) throws IOException {
        return FileUtil.readTextFile(file.getPath());
    }
}
