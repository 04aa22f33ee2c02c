package jp.ralnovio.abook.abv.bl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * Test helper for the bl layer: starts the server replacement (once, on free ports, on a copy of its
 * sample data) and fills ABVEnvironment the way the app's Initializer does, with a fresh database
 * and fresh root/cache directories for each test.
 */
public final class BlTestEnvironment {

    /** The sample site and user of stubs/server/sample. */
    public static final String URL_PATH = "demo";
    public static final String LOGIN_ID = "demo01";
    public static final String PASSWORD = "demo1234";

    private static final NetworkAdapter CONNECTED = new NetworkAdapter() {
        @Override
        public boolean isNetworkConnected() {
            return true;
        }

        @Override
        public int getActiveNetworkType() {
            return 1;
        }

        @Override
        public String getLocalIpAddress() {
            return "127.0.0.1";
        }
    };

    private static ServerMain server;
    private static Path serverData;

    private BlTestEnvironment() {
    }

    /** Starts the server if needed and sets up the environment and database. */
    public static ABVEnvironment init() throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        ABVEnvironment env = ABVEnvironment.getInstance();
        env.deviceId = "0123456789abcdef0123456789abcdef";
        env.deviceIdType = 0;
        env.appVersion = "1.0.0";
        env.acmsAddress = ServerMain.acmsUrl();
        env.downloadServerAddress = ServerMain.acmsUrl();
        env.websocketServerHttpUrl = ServerMain.acmsUrl();
        env.websocketServerWsUrl = ServerMain.wsUrl();
        env.rootDirectory = new File(context.getFilesDir(), "root").getPath();
        env.externalStorageDirectory = env.rootDirectory;
        env.cacheDirectory = context.getCacheDir().getPath();
        env.networkAdapter = CONNECTED;
        // the display aspect (signage pictures are fetched for it when the site enables signage)
        env.aspectType = "16_9";
        env.setInitialized(true);
        DBConnector.getInstance().init(context, DBConnector.DbTypeCipher);
        ABVDataCache.getInstance().removeCache();
        return env;
    }

    /** Logs the sample user in and saves the member as the login screen does. */
    public static MemberInfoDto login() throws Exception {
        UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
        MemberInfoDto member = logic.serverLogin(URL_PATH, LOGIN_ID, PASSWORD, null);
        member.loginStatus = LoginStatus.LoggedIn.statusCode();
        logic.saveMemberInfo(member, URL_PATH);
        return member;
    }

    /** The server's state folder (what it recorded: logs, backups, ...). */
    public static Path serverState() {
        return serverData.resolve("state");
    }

    /** Starts the server replacement once for the whole test run (ServerMain.acmsUrl() then names it). */
    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        System.setProperty("stub.server.httpPort", String.valueOf(freePort()));
        System.setProperty("stub.server.httpsPort", String.valueOf(freePort()));
        System.setProperty("stub.server.wsPort", String.valueOf(freePort()));
        final Path data = Files.createTempDirectory("bl-server");
        copyTree(Paths.get("../stubs/server/sample"), data);
        server = ServerMain.start(data);
        serverData = data;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
                try {
                    deleteTree(data);
                } catch (IOException e) {
                    // temp files are left behind
                }
            }
        });
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static void copyTree(final Path from, final Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteTree(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
