/*
 * Device stand-in: the system's package installer. An app hands it an .apk file (ACTION_VIEW or
 * ACTION_INSTALL_PACKAGE with the type application/vnd.android.package-archive); the user's OK is taken as
 * given, and the package is put on the device as the apk's manifest declares it (package, versionCode,
 * activities with their intent filters, services, receivers): the framework's parser reads it, Robolectric's
 * package manager keeps it, so the app then finds it by name and version and can start its activities.
 */
package jp.ralnovio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.net.Uri;

import org.robolectric.shadows.ShadowPackageParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class PackageInstaller {

    private static final String APK = "application/vnd.android.package-archive";

    private PackageInstaller() {
    }

    /** Installs the apk the intent hands over; false when the intent is not for the installer or fails. */
    static boolean install(Application app, Intent intent, PrintStream out) {
        Uri data = intent.getData();
        if (!APK.equals(intent.getType()) || data == null
                || !("file".equals(data.getScheme()) || "content".equals(data.getScheme()))
                || !(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()))) {
            return false;
        }
        File apk = new File(data.getPath());
        PackageParser.Package parsed;
        try {
            if ("content".equals(data.getScheme())) {
                // the installer reads the apk through the provider that hands it over
                apk = File.createTempFile("installer", ".apk");
                apk.deleteOnExit();
                try (InputStream in = app.getContentResolver().openInputStream(data)) {
                    Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            parsed = ShadowPackageParser.callParsePackage(apk.toPath());
        } catch (RuntimeException | IOException e) {
            out.println("[device] package installer: " + apk + " cannot be installed: " + e.getMessage());
            return false;
        }
        shadowOf(app.getPackageManager()).addPackageInternal(parsed);
        out.println("[device] package installer: installed " + parsed.packageName + " (versionCode "
                + parsed.mVersionCode + ") from " + apk);
        return true;
    }
}
