/*
 * Deletes, creates, reads, writes, copies and moves files and directory trees, zips files with
 * zip4j, and splits path strings. Recursive operations walk the tree with listFiles and keep going
 * after a failed entry, folding each result into one boolean, so false means at least one entry
 * failed rather than that nothing was done. The path helpers work only on the string and never
 * touch the file system.
 */
package jp.ralnovio.adf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * ファイル操作のユーティリティです。パスは文字列でもFileでも指定できます。
 * 戻り値が boolean のメソッドは失敗しても例外を投げず false を返します。
 */
public class FileUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int BufferSize = 8192;

    /**
     * ファイルまたはディレクトリ（中身ごと）を削除します。存在しない場合は true です。
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // Children go first because File.delete removes only empty directories; their result
            // is not needed here, since the final delete fails if any child remains.
            deleteChilds(file);
        }
        return file.delete();
    }

    /**
     * ディレクトリの中身だけを削除し、ディレクトリ自体は残します。
     */
    public static boolean deleteChilds(String path) {
        return path != null && deleteChilds(new File(path));
    }

    /**
     * listFiles returns null when dir is not a directory or cannot be read, which counts as
     * failure; an empty directory gives true.
     */
    public static boolean deleteChilds(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        boolean result = true;
        for (File child : children) {
            // &= rather than && so one failed entry does not stop the remaining ones from being
            // deleted.
            result &= delete(child);
        }
        return result;
    }

    /**
     * ディレクトリ直下のファイルだけを削除します（サブディレクトリは残します）。
     */
    public static boolean deleteFileOnly(String path) {
        if (path == null) {
            return false;
        }
        File[] children = new File(path).listFiles();
        if (children == null) {
            return false;
        }
        boolean result = true;
        for (File child : children) {
            if (child.isFile()) {
                result &= child.delete();
            }
        }
        return result;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * ディレクトリを（親も含めて）作成します。既に存在する場合は true です。
     */
    public static boolean createNewDirectory(String path) {
        File dir = new File(path);
        // mkdirs returns false when the directory already exists, so isDirectory is tested first;
        // a plain file at the path makes both false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 指定パスの親ディレクトリを作成します。
     */
    public static boolean createParentDirectory(String path) {
        // Made absolute so a bare file name still has a parent, the working directory; only a root
        // path has none, which counts as success.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /**
     * 文字列をUTF-8でファイルに書き込みます（上書き）。親ディレクトリがなければ作成します。
     */
    public static void createFile(String path, String text) throws IOException {
        // The result is ignored; a missing parent then shows up as the FileNotFoundException from
        // opening the stream.
        createParentDirectory(path);
        OutputStream out = new FileOutputStream(path);
        try {
            out.write((text == null ? "" : text).getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    /**
     * テキストファイルをUTF-8で読み込みます。ファイルが無い場合は null を返します。
     */
    public static String readTextFile(String path) throws IOException {
        if (!new File(path).isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BufferSize];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are decoded only after the whole file is read, so a multi-byte character split
            // across two buffer reads still decodes correctly.
            return new String(out.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    public static boolean copy(String src, String dest, boolean overwrite) throws IOException {
        return copy(new File(src), new File(dest), overwrite);
    }

    /**
     * ファイルまたはディレクトリ（中身ごと）をコピーします。
     * @param overwrite false の場合、既存のファイルはそのまま残します
     * @return コピー元がない、またはコピー先のフォルダが作れない場合は false
     * @throws IOException 読み書きに失敗した場合
     */
    public static boolean copy(File src, File dest, boolean overwrite) throws IOException {
        if (!src.exists()) {
            return false;
        }
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                return false;
            }
            File[] children = src.listFiles();
            boolean result = true;
            if (children != null) {
                for (File child : children) {
                    result &= copy(child, new File(dest, child.getName()), overwrite);
                }
            }
            return result;
        }
        // A file kept because overwrite is false still counts as success, so a directory copy with
        // overwrite false returns true when nothing new was needed.
        if (dest.exists() && !overwrite) {
            return true;
        }
        createParentDirectory(dest.getPath());
        InputStream in = new FileInputStream(src);
        try {
            writeStream(in, dest);
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * アセットなどのストリームをファイルに保存します。
     */
    public static void copyGuidePDFFile(InputStream in, String path) throws IOException {
        // The stream is closed here even on failure, so the caller hands ownership of it to this
        // method.
        try {
            createParentDirectory(path);
            writeStream(in, new File(path));
        } finally {
            in.close();
        }
    }

    private static void writeStream(InputStream in, File dest) throws IOException {
        // FileOutputStream truncates an existing file, so a shorter source leaves no old bytes at
        // the end.
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[BufferSize];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    public static boolean move(String src, String dest, boolean overwrite) {
        return move(new File(src), new File(dest), overwrite);
    }

    /**
     * ファイルまたはディレクトリを移動します。名前の変更ができない場合はコピーして削除します。
     * @param overwrite true の場合、移動先の既存ファイル（ディレクトリ）を先に削除します
     */
    public static boolean move(File src, File dest, boolean overwrite) {
        if (!src.exists()) {
            return false;
        }
        // With overwrite the destination is deleted first, because renameTo does not replace an
        // existing directory and on some systems not an existing file.
        if (dest.exists()) {
            if (!overwrite) {
                return false;
            }
            delete(dest);
        }
        createParentDirectory(dest.getPath());
        // renameTo fails across file systems, for example between internal storage and an SD card;
        // the copy-then-delete fallback covers that case.
        if (src.renameTo(dest)) {
            return true;
        }
        try {
            // The source is deleted only after a full successful copy; if that delete fails the
            // method returns false while the copied destination stays.
            return copy(src, dest, true) && delete(src);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ファイルをzipにまとめます。ディレクトリはその名前のフォルダとして入ります。
     * @param zipPath 作成するzipファイル（格納先のフォルダが無ければ作ります）
     * @param password パスワード（null または空なら暗号化しません）
     * @param files 格納するファイルのパス
     */
    public static void saveZip(String zipPath, String password, String... files) throws ZipException {
        new File(zipPath).getAbsoluteFile().getParentFile().mkdirs();
        ZipParameters parameters = new ZipParameters();
        ZipFile zipFile;
        // One ZipParameters is shared by every entry, so either no entry is encrypted or all use
        // ZIP standard encryption with the given password.
        if (StringUtil.isNullOrEmpty(password)) {
            zipFile = new ZipFile(zipPath);
        } else {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipFile = new ZipFile(zipPath, password.toCharArray());
        }
        try {
            for (String path : files) {
                File file = new File(path);
                if (file.isDirectory()) {
                    // addFolder stores the directory under its own name with its contents, while
                    // addFile stores a file at the zip root by its bare name.
                    zipFile.addFolder(file, parameters);
                } else {
                    zipFile.addFile(file, parameters);
                }
            }
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                // 書き込みは完了しているので無視する
            }
        }
    }

    /**
     * パスまたはURLの最後の要素（ファイル名）を返します。クエリは含みません。
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String value = path;
        // The query is cut first so slashes inside it cannot be taken for the path:
        // "dir/b.pdf?x=1/y" gives "b.pdf".
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        // Both separators are checked so backslash paths also split; with neither, the index is -1
        // and the whole string is returned, and a trailing slash gives an empty name.
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        return value.substring(slash + 1);
    }

    /**
     * 拡張子（ドットなし）を返します。拡張子がなければ空文字です。
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        // Only the final suffix is taken: "a.tar.gz" gives "gz", ".profile" gives "profile", and a
        // name ending in a dot gives an empty string.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 拡張子を除いたファイル名を返します（"dir/a.b.zip" → "a.b"）。
     */
    public static String getFilenameWithoutExt(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * 親ディレクトリのパスを返します（末尾の区切りなし）。
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        String value = path;
        // Trailing slashes are removed first so "a/b/" gives "a" like "a/b"; the length check
        // keeps a lone "/" intact.
        while (value.length() > 1 && value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.lastIndexOf('/');
        // A path with no '/' gives an empty string, and a child of the root gives "/": "/a" gives
        // "/", "a" gives "".
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : value.substring(0, slash);
    }

    /**
     * 末尾に区切り文字がなければ付けます。
     */
    public static String addPathSeparator(String path) {
        if (path == null || path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

    /**
     * 直下のディレクトリを返します。存在しない場合は空の配列です。
     */
    public static File[] getChildDirectories(String path) {
        List<File> result = new ArrayList<File>();
        // listFiles is null for a missing path or a plain file, which yields the empty array.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    result.add(child);
                }
            }
        }
        return result.toArray(new File[result.size()]);
    }
}
