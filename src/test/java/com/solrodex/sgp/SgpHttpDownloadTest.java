package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.solrodex.sgp.api.SgpHttpDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * SgpHttp.download with real pixels (native graphics; no game server in this sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SgpHttpDownloadTest {

	/**
	 * Counts the pixels that are not pure black from row fromY to the bottom. The source is all
	 * black, so any count above 0 means something was drawn there.
	 */
	private static int darkPixels(Bitmap bitmap, int fromY) {
		int count = 0;
		for (int y = fromY; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != Color.BLACK) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void downloadSavesTheImageWithTheInvitationCodeAndCopyrightDrawn() throws Exception {
		File source = new File(app().getCacheDir(), "source.png");
		// Starting from a single known colour means every pixel that differs afterwards was added
		// by download.
		Bitmap black = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(source)) {
			black.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final AtomicReference<String> saved = new AtomicReference<String>();
		final String target = new File(app().getCacheDir(), "saved/image.png").getPath();

		TestSupport.overrideConfig(TestSupport.settings("EMBED_INVITATION_CODE_OF_SAVE_IMAGE", "true",
				"EMBED_COPYRIGHT_OF_SAVE_IMAGE", "true", "COPYRIGHT", "(C) Solrodex"));
		new SgpHttp(app()).download(new SgpHttpDownloadTask.OnDownloadFinishedListener() {
			@Override
			public void onDownloadFinished(String path) {
				saved.set(path);
			}
		}, source.toURI().toString(), target);
		// waitFor idles the main looper between checks, so a listener delivered there can run;
		// after 8 s it fails the test.
		waitFor(() -> saved.get() != null);

		assertEquals(target, saved.get());
		Bitmap result = BitmapFactory.decodeFile(target);
		assertEquals(400, result.getWidth());
		// Rows 100 to 199 must hold some drawing.
		assertNotEquals(0, darkPixels(result, 100));
		// The whole-image count minus the count from row 100 on is the count for rows 0 to 99, so
		// this asserts the top half is still all black.
		assertEquals(0, darkPixels(result, 0) - darkPixels(result, 100));
	}

}
