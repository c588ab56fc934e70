package com.belrotor.phototogif.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.belrotor.phototogif.Host;
import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExportFile openExportScreen() throws Exception {
        Host.start();
        for (int i = 0; i < 2; i++) {
            String path = Host.photo(folder.getRoot(), i + ".jpg", 80, 40, Color.RED);
            MyApplication.arrayImagePath.add(path);
            MyApplication.bitmapList.add(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 620, 310, true));
        }
        MyApplication.IMG_SLIDE_TIME = 800;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, "/video.mp4");
        Uri video = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return Robolectric.buildActivity(ExportFile.class, new Intent().setData(video)).setup().get();
    }

    @Test
    public void gifHasAFrameAPhotoAtTheChosenDelayLoopsAndOpensTheShareScreen() throws Exception {
        ExportFile screen = openExportScreen();
        screen.findViewById(R.id.btnExportAsGIF).performClick();
        Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareFile.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("filetype", 0));
        assertEquals("/video.mp4", share.getStringExtra("VideoPath"));
        assertEquals("Please wait...100%", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        File gif = new File(share.getStringExtra("GifPath"));
        assertTrue(gif.getName().matches("Gif_\\d+\\.gif"));
        // A repeat count of 0 in the NETSCAPE2.0 block: loop forever.
        assertTrue(new String(Files.readAllBytes(gif.toPath()), StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            Node control = reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
            while (!control.getNodeName().equals("GraphicControlExtension")) {
                control = control.getNextSibling();
            }
            assertEquals("80", control.getAttributes().getNamedItem("delayTime").getNodeValue());
        }
    }

    @Test
    public void aGifThatCannotBeWrittenSaysSoAndSharesNothing() throws Exception {
        // Storage where the GIF folder should be holds a file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoToGIF").mkdirs());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PhotoToGIF/Gif").createNewFile());
        ExportFile screen = openExportScreen();

        screen.findViewById(R.id.btnExportAsGIF).performClick();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Saving the GIF failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsTheGifOrTheVideoToTheShareSheet() {
        String[][] cases = {{"2", "GifPath", "/g.gif", "image/gif"}, {"1", "VideoPath", "/v.mp4", "video/mp4"}};
        for (String[] c : cases) {
            Intent start = new Intent().putExtra("filetype", Integer.parseInt(c[0])).putExtra(c[1], c[2]);
            ShareFile screen = Robolectric.buildActivity(ShareFile.class, start).setup().get();
            screen.findViewById(R.id.btnShare).performClick();
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(c[3], send.getType());
            assertEquals(Uri.fromFile(new File(c[2])), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
