package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host would: the manifest's launcher activity, or with -Dscreen=Name the
 * screen of that class name opened from the home screen's list. Prints the visible text and
 * writes a screenshot to target/screens/. Run: mvn -q test -Dtest=StartApp [-Dscreen=Name]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Host.startServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity shown = start(Class.forName(launcher.activityInfo.name), main);

        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = ((Activity000) shown).getListView();
            for (int i = 0; i < Activity000.SCREENS.length; i++) {
                if (Activity000.SCREENS[i].getSimpleName().equals(screen)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) throw new IllegalArgumentException("No screen named " + screen);
            shown = start(Class.forName(next.getComponent().getClassName()), next);
        }

        View decor = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName() + " ==");
        System.out.println("Title: " + shown.getTitle());
        printText(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> cls, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            Host.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return activity;
    }

    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
