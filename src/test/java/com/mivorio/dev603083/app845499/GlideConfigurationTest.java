/*
 * Checks that Glide's manifest scan finds exactly one GlideModule entry and that it is the app's
 * GlideConfiguration.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsItInTheManifest() {
        // ManifestParser reads the GlideModule meta-data entries of the application's manifest.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();

        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
