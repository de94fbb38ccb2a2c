/*
 * Runs the app under Robolectric against a local skins API stub and reports one skin's record and
 * a picture of the screen. The stub is started and its address put in the ApiClient system
 * property before any activity exists. The manifest's content providers are created next, and
 * MainActivity is then launched with the chosen id as skinOpen. The main looper is pumped until
 * the view model holds the record and the avatar and the header has a drawable, and the decor view
 * is then drawn into a PNG under target.
 */
package com.norlavik.pvpskins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.norlavik.pvpskins.data.dto.SkinsInfoData;
import com.norlavik.pvpskins.data.network.ApiClient;
import com.norlavik.pvpskins.data.viewmodel.MainViewModel;
import com.norlavik.pvpskins.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import skinsapi.SkinsApiServer;

/**
 * The app's start, not a test: Robolectric is the host. It starts the skins API stub, does the
 * host's part (the content providers the manifest declares), launches MainActivity with the
 * skinOpen extra and prints what the screen shows. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With 0 no port is fixed here; the one the stub serves on is read back through
        // server.port().
        SkinsApiServer server = new SkinsApiServer(0);
        System.setProperty(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:" + server.port() + "/");
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: each provider the manifest declares is built from its class name and
        // created with its own ProviderInfo, so its authority and meta-data are the manifest's; a
        // class that is not a ContentProvider makes asSubclass throw.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }

        // The id comes from the system property skin, for example -Dskin=7, and is 42 when that
        // property is absent or not a number.
        int skinId = Integer.getInteger("skin", 42);
        Intent intent = new Intent(app, MainActivity.class).putExtra("skinOpen", skinId);
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already asked for the skin when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A ViewModelProvider on the same activity returns the instance onCreate made, so this
        // reads the state the screen observes.
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        ImageView header = activity.findViewById(R.id.header_background);
        // At most 400 rounds of 25 ms real sleep, which lets background threads answer, plus 50 ms
        // of main-looper clock, about 10 s of wall time; the loop stops as soon as the record, the
        // avatar bitmap and the header drawable are all present, and ends without failing after
        // the last round.
        for (int i = 0; i < 400 && (model.getData().getValue() == null || model.getAvatarBitmap().getValue() == null
                || header.getDrawable() == null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Picasso fades a new image in; let the fade end before the picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SkinsInfoData skin = model.getData().getValue();
        System.out.println("Skin " + skin.id + " by " + skin.author + " (" + skin.date + "): " + skin.comment
                + ", likes " + skin.likes + ", downloads " + skin.downloads + ", views " + skin.views);
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps transparent areas
        // in the PNG.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, so the file lands in target under the
        // directory the run starts from; the absolute form is what gets printed.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        server.stop();
    }
}
