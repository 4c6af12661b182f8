package de.syrero.unwetter.gm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.syrero.unwetter.server.BackendServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import unnamed.HttpClient;

/**
 * The README's start command (not part of the test run): launches the launcher activity, prints the
 * texts on its screen and saves a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The backend stand-in on a loopback port, with the data file given as -Dunwetter.data.
        BackendServer server = new BackendServer(0);
        if (System.getProperty("unwetter.data") != null) {
            // The file is read as UTF-8 and parsed as one JSON object; a missing file or bad JSON
            // aborts before the server starts.
            server.load(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("unwetter.data"))), StandardCharsets.UTF_8)));
        }
        server.start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
        System.out.println("Backend stand-in at " + server.getBaseUrl());
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws Exception {
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the 1080x1920 size whatever the layout asks for; layout has to
        // follow before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("=== " + activity.getTitle() + " ===");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect; the target directory
            // must already exist or the stream fails to open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static void printTexts(View view) {
        // Both invisible and gone views are skipped along with everything below them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; texts print depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
