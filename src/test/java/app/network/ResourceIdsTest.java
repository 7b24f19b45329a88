/*
 * Runs under Robolectric with the plain platform Application. It checks that the first number in
 * ResourceIds.ids resolves to an attr resource named settingTitle, and that the second one is
 * named settingContent.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {
    /** The two attribute ids the code reads by number name the title and content attributes. */
    @Test
    public void fixedAttributeIdsResolve() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("attr", res.getResourceTypeName(ResourceIds.ids[0]));
        assertEquals("settingTitle", res.getResourceEntryName(ResourceIds.ids[0]));
        // The type name is checked only for the first id; for the second, only the entry name is
        // compared.
        assertEquals("settingContent", res.getResourceEntryName(ResourceIds.ids[1]));
    }
}
