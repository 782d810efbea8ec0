/*
 * Resolves the app's launcher activity through the package manager and opens it with Robolectric,
 * then idles the main looper in 100 ms steps until that activity starts another. An activity
 * started that way is opened in turn and idled two more seconds. The activity current at the end
 * has its decor view drawn into a bitmap, which is saved as target/start.png.
 */
package tw.com.teltenix.info.tideqlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tw.com.teltenix.info.tideqlink.standin.Phone;

/**
 * The start (README): runs the app on Robolectric as a phone would. Not a test; the normal test
 * run leaves it out, and `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.setUp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.application.getPackageName());
        List<ResolveInfo> found = phone.application.getPackageManager().queryIntentActivities(launcher, 0);
        // Turns launcher itself into an explicit intent, which open needs; found.get(0) throws
        // when nothing resolves.
        Intent intent = launcher.setClassName(phone.application, found.get(0).activityInfo.name);
        Activity activity = open(intent);
        // Runs the main looper until the launcher activity opens the next screen.
        Intent next = null;
        // At most 100 steps, so ten seconds of looper time; getNextStartedActivity returns null
        // until something is started.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(phone.application).getNextStartedActivity();
        }
        if (next != null) {
            activity = open(next);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the view must be laid out by now.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // getComponent() is null for an implicit intent, and the unchecked cast does not check
        // that the class is an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Opened " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
