/*
 * The start of the app on the stand-in phone: storage mounted, the media store filled from the
 * folder given as -Dfolder (default: the WAV files in stubs/media), then the launcher intent
 * started. It prints the folder rows the main screen shows and saves a PNG of the screen
 * (-Dscreenshot, default target/main-screen.png). Run it with the README's start command.
 */
package phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("folder", "stubs/media"));
        Phone.boot(folder);
        Intent launcher = Phone.app().getPackageManager()
                .getLaunchIntentForPackage(Phone.app().getPackageName());
        Activity main = Phone.start(launcher);
        ListView folders = main.findViewById(R.id.main_folder_listview);
        TextView empty = main.findViewById(R.id.main_nodata_txt);
        Phone.waitFor(() -> folders.getCount() > 0 || empty.getVisibility() == View.VISIBLE, 10000);

        System.out.println("Main screen of " + main.getString(R.string.app_name) + ", folders of " + folder.getAbsolutePath() + ":");
        for (int i = 0; i < folders.getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            System.out.println("  " + ((TextView) row.findViewById(R.id.listitemlayout_type1_title_txt)).getText()
                    + "  (" + ((TextView) row.findViewById(R.id.listitemlayout_type1_subtitle_txt)).getText() + ")");
        }
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + empty.getText());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
