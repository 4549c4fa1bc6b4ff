package device;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Arrays;

/**
 * Part of the phone stand-in (stubs/device): Robolectric lists every file below an assets folder
 * by its path; a phone lists only the folder's own entries, files and folders by name.
 */
@Implements(AssetManager.class)
public class AssetFolders extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		return Arrays.stream(ShadowArscAssetManager14.nativeList(ptr, path)).map(name -> name.split("/")[0]).distinct().toArray(String[]::new);
	}
}
