package com.dalvivia.appkiosk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.StartActivity;
import com.dalvivia.appkiosk.controller.adapters.CategoryRecyclerViewAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would from the launcher (run with {@code mvn test -Pstart}): follows each activity the app
 * starts until the main screen shows a category's feed, printing each screen's texts and saving it as a PNG under
 * target/screens; then launches it a second time.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp extends AppTestCase {

    private int screen;

    @Test
    public void start() throws IOException {
        launch("first launch");
        launch("second launch");
    }

    private void launch(String title) throws IOException {
        System.out.println("== " + title);
        Activity current = start(StartActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName()));
        while (true) {
            Activity shown = current;
            if (shown instanceof MainActivity) {
                try {
                    waitLong("the feed on the main screen", () -> hasFeed(shown.getWindow().getDecorView()));
                    waitLong("the feed's images", () -> !hasPlaceholder(shown.getWindow().getDecorView()));
                } finally {
                    show(shown);
                }
                shown.finish();
                return;
            }
            ImageView animation = shown.findViewById(R.id.iv_animation);
            if (animation != null && animation.getVisibility() == View.VISIBLE) {
                waitLong("the splash animation", () -> animation.getDrawable() != null
                        || shadowOf(shown).peekNextStartedActivity() != null);
            }
            show(shown);
            Activity[] next = new Activity[1];
            waitLong("the screen after " + shown.getClass().getSimpleName(),
                    () -> (next[0] = follow(shown)) != null);
            current = next[0];
        }
    }

    /** waitFor, given up to a minute: the first run and the feed take longer on a busy machine. */
    private static void waitLong(String what, BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    /** Prints the activity's name and texts and saves its window as target/screens/NN-Name.png. */
    private void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("-- " + name + ": " + texts);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn once to start the images' cross-fades, then again once they have run.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screen, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** True while a shown image still holds a plain colour, the placeholder until its image arrives. */
    private static boolean hasPlaceholder(View view) {
        if (!view.isShown()) return false;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof ColorDrawable) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasPlaceholder(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** True when a shown feed list (a CategoryFragment's RecyclerView) holds a feed item. */
    private static boolean hasFeed(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof RecyclerView && view.getId() == R.id.recycler_view && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (CategoryRecyclerViewAdapter.ViewType.isViewTypeFeed(holder.getItemViewType())) return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasFeed(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
