/*
 * Turns microphone amplitude into a smoothed level and draws widget bitmaps from it. sample
 * updates a shared envelope, advance bumps a revision only when the level changes by a visible
 * 1/32 step, and frame paints bars and glow from the current envelope.
 */
package ir.teldelor.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

final class WidgetVoiceMeter {
    private static final float[] history = new float[20];
    private static float envelope;
    private static long revision;
    static synchronized void reset() { envelope = 0; Arrays.fill(history, 0); revision++; }
    static synchronized long revision() { return revision; }
    static synchronized void advance(int amplitude, boolean reduce) {
        if (reduce) return;
        float before = envelope, next = sample(amplitude);
        if (Math.round(before * 32) != Math.round(next * 32)) revision++;
        Arrays.fill(history, next);
    }

    static synchronized float sample(int amplitude) {
        // Amplitudes map logarithmically from 100 (level 0) to 32767 (level 1); 1000 gives about
        // 1/2.515, or 0.40.
        double db = Math.log10(Math.max(100, amplitude) / 100.0), floorDb = Math.log10(327.67);
        float target = (float) Math.max(0, Math.min(1, db / floorDb));
        // The level rises fast (55% of the gap) and falls slowly (20%); from 0 toward 0.40, one
        // step gives 0.22.
        envelope += (target - envelope) * (target > envelope ? .55f : .20f);
        if (envelope < .008f) envelope = 0f;
        return envelope;
    }

    static synchronized Bitmap frame(int amplitude, int color, boolean reduce) {
        Bitmap bitmap = Bitmap.createBitmap(360, 88, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float main = reduce ? 0 : envelope, center = 44;
        if (main > .01f) {
            // Glow alpha grows from 20 to 52 with the level and fades to transparent at radius
            // 150.
            paint.setShader(new RadialGradient(180, center, 150, ((int)(20 + 32 * main) << 24) | (color & 0xFFFFFF), color & 0xFFFFFF, Shader.TileMode.CLAMP));
            canvas.drawOval(20, 4, 340, 84, paint); paint.setShader(null);
        }
        paint.setColor(color);
        for (int i = 0; i < 20; i++) {
            // A sine-squared taper keeps about 35% of the height for edge bars and nearly all of
            // it for middle bars.
            float shape = .35f + .65f * (float)Math.pow(Math.sin((i + .5) * Math.PI / 20), 2);
            // Height runs from 6 px when silent to about 68 px at full level, inside the 88 px
            // bitmap.
            float height = 6 + 62 * main * shape;
            canvas.drawRoundRect(4 + i * 18, center - height / 2, 12 + i * 18, center + height / 2, 4, 4, paint);
        }
        return bitmap;
    }

    static Bitmap badge(Context context, WidgetTheme theme) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(theme.surface); canvas.drawRoundRect(2, 2, 254, 254, 64, 64, paint);
        // mutate keeps the tint from affecting other users of the same drawable.
        Drawable icon = context.getDrawable(R.drawable.widget_mic).mutate();
        icon.setTint(theme.art); icon.setBounds(78, 78, 178, 178); icon.draw(canvas);
        return bitmap;
    }
}
