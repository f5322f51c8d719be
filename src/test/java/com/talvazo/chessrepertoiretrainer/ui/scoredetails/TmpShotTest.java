package com.talvazo.chessrepertoiretrainer.ui.scoredetails;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.SelectTrainingActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTest {
    static void shot(Activity a, String name) throws Exception {
        for (int i = 0; i < 30; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        ScoreDetailsActivityTest t = new ScoreDetailsActivityTest();
        java.lang.reflect.Method seed = ScoreDetailsActivityTest.class.getDeclaredMethod("opening", String.class);
        seed.setAccessible(true);
        long id = (Long) seed.invoke(t, "Italian");
        java.lang.reflect.Method pos = ScoreDetailsActivityTest.class.getDeclaredMethod("position", long.class, String.class, int.class, int.class, int.class, int.class, String.class);
        pos.setAccessible(true);
        pos.invoke(t, id, ScoreDetailsActivityTest.START, 1, 1, 52, 36, "e4");
        pos.invoke(t, id, ScoreDetailsActivityTest.E4_E5, 1, 3, 62, 45, "Nf3");
        pos.invoke(t, id, ScoreDetailsActivityTest.E4_E6, 3, 1, 51, 35, "d4");
        java.lang.reflect.Method open = ScoreDetailsActivityTest.class.getDeclaredMethod("open", String.class, long.class, int.class);
        open.setAccessible(true);
        Activity sd = (Activity) open.invoke(t, "Italian", id, 3);
        shot(sd, "score");
        SelectTrainingActivity st = Robolectric.buildActivity(SelectTrainingActivity.class).setup().get();
        shot(st, "select0");
        ExpandableListView tree = st.findViewById(R.id.openingsListView);
        tree.expandGroup(0);
        shot(st, "select1");
    }
}
