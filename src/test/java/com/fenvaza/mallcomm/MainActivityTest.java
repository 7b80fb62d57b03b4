/*
 * Tests MainActivity's first screen and its home buttons. The first test collects the visible
 * texts of the sign-in screen and draws the screen to a PNG. It checks both the texts and that the
 * picture is not blank. The second test signs in and taps the buttons, checking which open a
 * browser url and which push a screen that back returns from.
 */
package com.fenvaza.mallcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.profile.MyProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make draw produce real pixels. The qualifiers give a 360 by 640 dp screen at
 * xhdpi, so the decor view has a size to draw.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest extends AppTest {

    /** The README's start: MainActivity's first screen, its texts printed and drawn to target/screenshots/start.png. */
    @Test
    public void startShowsTheSignInScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:" + texts);
        // Empty fields contribute their hints, so an unfilled form reads Email, Password, then the
        // button's Sign in.
        assertTrue(texts.toString(), texts.toString().contains("| Email | Password | Sign in"));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        Set<Integer> colours = new HashSet<>();
        // Samples every fourth pixel in each direction. More than five distinct colours counts as
        // a drawn screen.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue("blank screen", colours.size() > 5);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            // Takes the hint only when the text is empty.
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.append(" | ").append(text);
            }
        }
        // Recurses depth first, so the texts appear in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void buttonsOpenTheirScreensOnTheBackStack() throws Exception {
        MainActivity activity = signIn("ann@mall.test", "Secret123");
        ListView buttons = home(activity);
        assertEquals("Mall News", buttons.getItemAtPosition(0));
        assertEquals("Mall Community", activity.getTitle().toString());

        click(buttons, 2);
        Intent tab = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // A button with a url opens it through an ACTION_VIEW intent instead of a screen.
        assertEquals("http://127.0.0.1:8765/map", tab.getDataString());

        click(buttons, 0);
        assertTrue(screen(activity) instanceof RssFeedFragment);
        assertEquals("Mall News", activity.getTitle().toString());
        activity.onBackPressed();
        // Returning rebuilds the home view, which loads its buttons again.
        waitFor(() -> home(activity) != null && home(activity).getCount() == 4);

        click(home(activity), 1);
        assertTrue(screen(activity) instanceof MyProfileFragment);
        assertEquals("My Profile", activity.getTitle().toString());
    }
}
