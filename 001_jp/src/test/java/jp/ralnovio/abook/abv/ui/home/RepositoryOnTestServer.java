package jp.ralnovio.abook.abv.ui.home;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.content.res.Resources;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.stubs.server.ServerMain;

/**
 * For a test's @Config(shadows): the app reads the repository's address from its resources
 * (R.string.repository_fqdn, the server replacement's default port); in tests the server runs on
 * free ports, so that one value names the test's server. Every other resource is the app's.
 */
@Implements(Resources.class)
public class RepositoryOnTestServer extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected CharSequence getText(int id) {
        if (id == R.string.repository_fqdn) {
            return ServerMain.repositoryHost();
        }
        return reflector(ResourcesReflector.class, resources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
