package com.zalrito.ndrakor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

// Starts the app under Robolectric, its host here (README: mvn test -Dtest=Launcher), prints what the
// main screen shows and saves it to target/screen.png. Not a test: it asserts nothing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Support.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listData);
        Support.until(() -> list.getAdapter() != null);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) { // the covers load in the background, then fade in as the screen is drawn
            screen.draw(new Canvas(shot));
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount() - 1; i++) {
            System.out.println(rows.getItem(i));
        }
        System.out.println("[" + ((UpdateFragment) activity.getSupportFragmentManager().getFragments().get(0)).lblMore.getText() + "]");
        System.out.println("screenshot: target/screen.png");
    }
}
