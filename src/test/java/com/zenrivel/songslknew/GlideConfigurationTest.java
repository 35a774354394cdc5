/*
 * Checks that the manifest lists GlideConfiguration as the first Glide module and that the Glide
 * instance built from it decodes images as PREFER_ARGB_8888.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());

		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is a private field of Glide, so reflection is needed to read it; a rename
		// inside Glide breaks this test.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
