/*
 * Smoke run that starts the app on the connected phone and prints the header title, each address
 * field as hint and text, and every spinner entry with the selected one starred. It then draws the
 * decor view into a bitmap and writes it to target/screen.png. With no assertions, it fails only
 * on an exception.
 */
package htmt.changedns;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on a phone connected to Wi-Fi, prints the screen and saves it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.start();
        System.out.println("Title:   " + ((TextView) activity.findViewById(R.id.header_text)).getText());
        for (int id : new int[] {R.id.txtIPAddr, R.id.txtGateway, R.id.txtDNS1, R.id.txtDNS2}) {
            TextView field = activity.findViewById(id);
            System.out.println(field.getHint() + ": " + field.getText());
        }
        Spinner spinner = activity.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println((i == spinner.getSelectedItemPosition() ? " * " : "   ") + spinner.getItemAtPosition(i));
        }
        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
