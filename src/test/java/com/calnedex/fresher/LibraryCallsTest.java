/*
 * Tests two library pieces under Robolectric. The first is a Firebase ComponentRuntime whose
 * UserAgentSource builds a user-agent string from every LibraryVersion in the container plus those
 * in the shared LibraryVersionRegistry. The second is the name-based equality of Encoding. The
 * user-agent test checks the container's two versions, then adds one to the registry and reads the
 * same UserAgentSource again.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.encoding.Encoding;
import app.libversion.AppIdFactory;
import app.libversion.LibraryVersion;
import app.libversion.LibraryVersionRegistry;
import app.libversion.UserAgentPublisherFactory;
import app.libversion.UserAgentSource;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void theUserAgentListsTheContainersVersionsThenTheRegistrys() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run makes the runtime run its work on the calling thread. The first factory's
        // lambda casts its argument to Context and takes the package name, and the second returns
        // a fixed version string.
        ComponentRuntime container = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                Component.intoSetBuilder(LibraryVersion.class).add(Dependency.required(Context.class))
                        .factory(new AppIdFactory("fresher", c -> ((Context) c).getPackageName())).build(),
                Component.intoSetBuilder(LibraryVersion.class).add(Dependency.required(Context.class))
                        .factory(new AppIdFactory("engine", c -> "2.1")).build(),
                Component.builder(UserAgentSource.class).add(Dependency.setOf(LibraryVersion.class))
                        .factory(UserAgentPublisherFactory.INSTANCE).build());
        container.initializeAllComponentsForTests();
        UserAgentSource userAgent = container.get(UserAgentSource.class);
        // Only the presence of both container entries is checked, and that nothing else is there.
        // Their order is not checked.
        List<String> versions = Arrays.asList(userAgent.getUserAgent().split(" "));
        assertEquals(2, versions.size());
        assertTrue(versions.containsAll(List.of("fresher/com.calnedex.fresher", "engine/2.1")));

        // This entry is created outside the container and added to the registry afterwards. The
        // same UserAgentSource then reports it at the end, so the string reflects registry
        // additions made after the source was obtained.
        LibraryVersion registered = (LibraryVersion) new AppIdFactory("kotlin", c -> "1.5").create(container);
        LibraryVersionRegistry.instance.libraries.add(registered);
        assertTrue(userAgent.getUserAgent().endsWith(" kotlin/1.5"));
        assertEquals(3, userAgent.getUserAgent().split(" ").length);
    }

    @Test
    public void encodingsAreEqualByName() {
        assertEquals(new Encoding("utf-8"), new Encoding("utf-8"));
        assertEquals(new Encoding("utf-8").hashCode(), new Encoding("utf-8").hashCode());
        assertNotEquals(new Encoding("utf-8"), new Encoding("latin-1"));
        assertEquals("Encoding{name=\"utf-8\"}", new Encoding("utf-8").toString());
    }
}
