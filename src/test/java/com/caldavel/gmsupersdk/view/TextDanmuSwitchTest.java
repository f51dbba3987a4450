/*
 * Builds a TextDanmuSwitch from an AttributeSet and checks what it draws by recording its
 * drawRoundRect and drawText calls, before and after a click toggles it.
 */
package com.caldavel.gmsupersdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.caldavel.gmsupersdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextDanmuSwitchTest {

    /** Records the background colour and the text, with its colour, that a draw makes. */
    static class RecordingCanvas extends Canvas {
        /**
         * Each entry is either the background colour or a drawn text with its colour, in call
         * order.
         */
        final List<String> drawn = new ArrayList<>();

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Colours are written as eight ARGB hex digits, so an attribute of #0000FF is recorded
            // as FF0000FF.
            drawn.add(String.format("bg #%08X", paint.getColor()));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.add(String.format("%s #%08X", text, paint.getColor()));
        }
    }

    private static List<String> draw(TextDanmuSwitch view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.drawn;
    }

    @Test
    public void attrsSetTextAndColoursAndClickTogglesAndTellsListener() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checked, "false")
                .addAttribute(R.attr.onColor, "#00FF00")
                .addAttribute(R.attr.offColor, "#0000FF")
                .addAttribute(R.attr.textColor, "#FFFF00")
                .addAttribute(R.attr.onText, "开")
                .addAttribute(R.attr.offText, "关")
                .build();
        TextDanmuSwitch view = new TextDanmuSwitch(RuntimeEnvironment.getApplication(), attrs);
        view.layout(0, 0, 120, 40);
        // Unchecked, the switch draws offColor as the background and offText in textColor.
        assertEquals(List.of("bg #FF0000FF", "关 #FFFFFF00"), draw(view));

        List<Boolean> heard = new ArrayList<>();
        view.setOnCheckedChangeListeners(heard::add);
        // performClick returns true, flips the state to checked, and tells the listener true once.
        // The switch then draws onColor and onText.
        assertTrue(view.performClick());
        assertEquals(List.of(true), heard);
        assertEquals(List.of("bg #FF00FF00", "开 #FFFFFF00"), draw(view));
    }
}
