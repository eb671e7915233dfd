/*
 * Checks the engine's file calls through PizzaBoyNative: asset reads that pick a language folder,
 * ranged and bitmap reads and their failures, and local files that are written, copied and
 * deleted, including from a second thread. Each test first starts the game screen with an allowed
 * licence, so the file layer is loaded.
 */
package com.privelio.pizzaboy;

import android.graphics.Bitmap;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest
{
	@Before
	public void startGame() throws Exception
	{
		GameScreen.start(0);
	}

	/**
	 * Decodes the returned bytes as UTF-8 so they can be compared with string literals.
	 */
	private static String text(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Asset streams that are open now. */
	private static int openAssets()
	{
		// Reads Robolectric's registry of open native asset objects; comparing its size before and
		// after shows whether the reads closed their streams.
		Map<?, ?> open = ReflectionHelpers.getField(Registries.NATIVE_ASSET_REGISTRY, "nativeObjToIdMap");
		return open.size();
	}

	@Test
	public void assetIndexTakesTheDeviceLanguageAndSpriteFolders() throws Exception
	{
		// Bare names go through the asset index, which also resolves a path inside a sprite
		// folder.
		assertEquals("Hello", text(PizzaBoyNative.FileSystem_getDataFile("greeting.txt")));
		assertEquals("0123456789abcdef", text(PizzaBoyNative.FileSystem_getDataFile("level.txt")));
		assertEquals("frame", text(PizzaBoyNative.FileSystem_getDataFile("hero.sprite/0.txt")));

		// Restarting under the ko locale rebuilds the index, so the bare name now picks the
		// localized file, while an explicit assets/ path still reads the default one.
		RuntimeEnvironment.setQualifiers("ko");
		GameScreen.start(0);
		assertEquals("안녕하세요", text(PizzaBoyNative.FileSystem_getDataFile("greeting.txt")));
		assertEquals("Hello", PizzaBoyNative.FileSystem_getFileAsString("assets/greeting.txt"));
	}

	@Test
	public void assetReadsAndTheirFailures()
	{
		int open = openAssets();
		// A missing asset reads as the empty string here, but as null from the byte and bitmap
		// calls below.
		assertEquals("", PizzaBoyNative.FileSystem_getFileAsString("assets/missing.txt"));
		assertEquals(1, PizzaBoyNative.FileSystem_dosFileExist("assets/greeting.txt"));
		// The existence check takes the full assets/ path and does not consult the index.
		assertEquals(0, PizzaBoyNative.FileSystem_dosFileExist("greeting.txt"));

		// Offset 4 and length 6 of the 16-byte file give bytes 4 to 9; a range that ends past byte
		// 16 returns null.
		assertEquals("456789", text(PizzaBoyNative.FileSystem_getDataFileWithRange("assets/level.txt", 4, 6)));
		assertNull(PizzaBoyNative.FileSystem_getDataFileWithRange("assets/level.txt", 0, 17));
		assertNull(PizzaBoyNative.FileSystem_getDataFileWithRange("assets/missing.txt", 0, 1));
		assertEquals("0123456789abcdef", PizzaBoyNative.FileSystem_getFileAsString("assets/level.txt"));
		assertEquals("0123456789abcdef", text(PizzaBoyNative.FileSystem_getDataFile("level.txt")));
		assertNull(PizzaBoyNative.FileSystem_getDataFile("missing.txt"));
		assertNull(PizzaBoyNative.FileSystem_getFileAsBitmap("missing.png"));
		// Without this, Robolectric would decode any bytes as an image, and the text file would
		// not come back null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertNull(PizzaBoyNative.FileSystem_getFileAsBitmap("level.txt"));

		Bitmap bitmap = PizzaBoyNative.FileSystem_getFileAsBitmap("../ui/bg.png");
		assertEquals(4, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
		// Every read above, failed or not, must have closed its asset stream.
		assertEquals(open, openAssets());
	}

	@Test
	public void localFilesAreWrittenReadCopiedAndDeleted() throws Exception
	{
		byte[] save = { 1, 2, 3 };
		PizzaBoyNative.FileSystem_writeLocalDataFile("save.dat", save);
		assertArrayEquals(save, PizzaBoyNative.FileSystem_getLocalDataFile("save.dat"));
		assertEquals(1, PizzaBoyNative.FileSystem_dosLocalFileExist("save.dat"));
		// Local files live in the app's files directory.
		assertTrue(PizzaBoyNative.FileSystem_getLocalFilePath("save.dat").endsWith("/files/save.dat"));

		PizzaBoyNative.FileSystem_copyAssetToLocalFile("greeting.txt", "copy.txt");
		assertEquals("Hello", text(PizzaBoyNative.FileSystem_getLocalDataFile("copy.txt")));

		// Copying a missing asset leaves the earlier copy untouched.
		PizzaBoyNative.FileSystem_copyAssetToLocalFile("missing.txt", "copy.txt");
		assertEquals("Hello", text(PizzaBoyNative.FileSystem_getLocalDataFile("copy.txt")));

		byte[] next = { 4, 5, 6 };
		// Deleting and rewriting from a thread other than main, then draining the main looper,
		// checks that these calls work off the UI thread and that any work they post has run.
		Thread engine = new Thread(() -> {
			PizzaBoyNative.FileSystem_deleteLocalFile("save.dat");
			PizzaBoyNative.FileSystem_writeLocalDataFile("save.dat", next);
		});
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(next, PizzaBoyNative.FileSystem_getLocalDataFile("save.dat"));

		// After deletion, the existence check gives 0 and reads give null.
		PizzaBoyNative.FileSystem_deleteLocalFile("save.dat");
		assertEquals(0, PizzaBoyNative.FileSystem_dosLocalFileExist("save.dat"));
		assertNull(PizzaBoyNative.FileSystem_getLocalDataFile("save.dat"));
	}
}
