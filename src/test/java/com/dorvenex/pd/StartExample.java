/*
 * Creates the ServiceHost before the activity, so the AudioCacheService binder is already
 * registered during activity setup. The test then pumps services until the track list shows rows,
 * prints each row's title, and draws the window's decor view into a bitmap saved as a PNG.
 */
package com.dorvenex.pd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the player screen as a phone would, with ServiceHost doing the host's part.
 * Prints the titles the screen lists and writes target/screen.png. Not part of the normal test run:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // setup drives the activity through create, start, resume and visible, so the views are
        // laid out.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Rows appear only after services run, so pumping waits for the first child.
        host.pumpUntil(() -> list.getChildCount() > 0);

        // Covers only the rows the RecyclerView has attached as children, which may be fewer than
        // the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; NATIVE graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the file even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
