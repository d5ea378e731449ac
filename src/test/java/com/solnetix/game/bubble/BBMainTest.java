package com.solnetix.game.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBMainTest {

    @Test
    public void launcherIntentOpensTheBoard() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnetix.game.bubble");
        assertEquals(BBMain.class.getName(), launch.getComponent().getClassName());
        BBMain main = Robolectric.buildActivity(BBMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BBView board = main.findViewById(R.id.bubblebreaker);
        assertTrue(board.getWidth() > 0 && board.getHeight() > 0);
        assertNotNull(BBMain.mTypeface);
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textScore)).getTypeface());
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textTotal)).getTypeface());
        assertEquals("Mulai", ((TextView) main.findViewById(R.id.buttonMulai)).getText().toString());
        assertEquals("Simpan", ((TextView) main.findViewById(R.id.buttonSimpan)).getText().toString());
        assertEquals("Lanjut", ((TextView) main.findViewById(R.id.buttonLanjut)).getText().toString());
        assertNotNull(main.findViewById(R.id.buttonHelp));
    }
}
