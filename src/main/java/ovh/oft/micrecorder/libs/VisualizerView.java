/*
 * Draws a bar waveform of amplitude samples around a grey horizontal baseline. setSamples stores
 * the caller's array and an offset and schedules a redraw. onDraw scales each sample against 32767
 * into a vertical bar centred on the baseline, grey below 90% of full scale and red at or above
 * it. While the offset fits within the bar count, bars run left to right from x 0; beyond that,
 * the newest sample is anchored at the right edge and older ones run leftwards. onSizeChanged
 * supplies the width, height and bar count that drawing relies on.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

    private int[] samples;

    /**
     * Sets both the horizontal step between bars and the stroke width of each bar.
     */
    private int barWidth = 10;

    private int barCount;

    private int viewWidth, viewHeight;

    /**
     * Number of trailing samples drawn while the bars still fit the width.
     */
    private int sampleOffset;

    private Paint baselinePaint = new Paint();

    private Paint quietPaint;

    private Paint loudPaint;

    private float[] linePoints;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        baselinePaint.setColor(Color.parseColor("#D2D2D2"));
        baselinePaint.setStrokeWidth(1f);

        quietPaint = new Paint();
        quietPaint.setColor(Color.parseColor("#606060"));
        quietPaint.setStrokeWidth(barWidth);

        loudPaint = new Paint();
        loudPaint.setColor(Color.parseColor("#F3393A"));
        loudPaint.setStrokeWidth(barWidth);


    }

    /**
     * invalidate only schedules a redraw, so calling it before the fields change still draws the
     * cleared state: just the baseline and linePoints.
     */
    public void reset() {

        invalidate();
        linePoints = new float[viewWidth * 4];
        samples = null;

    }

    public void setSamples(int[] samples, int offset) {

        invalidate();

        this.samples = samples;
        sampleOffset = offset;

    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawLine(0, viewHeight/2, viewWidth, viewHeight/2, baselinePaint);

        if (samples != null && samples.length > 0) {

            float x = 0;

            // With 10 samples and offset 3, indexes 6, 7 and 8 are drawn at x 0, 10 and 20; the
            // last sample is not drawn in this branch.
            if (sampleOffset <= barCount) {

                for (int i = samples.length - 1 - sampleOffset; i < (samples.length - 1); i++) {

                    float lineHeight;

                    // A sample of 32767 spans the full height minus one pixel, and 16384 spans
                    // about half of it.
                    lineHeight = (((samples[i] / 32767f) * (viewHeight - 1)));

                    // Samples at 90% of full scale or above use the loud colour
                    if (samples[i] < 29490.3) {
                        canvas.drawLine(x, (viewHeight - lineHeight) / 2, x, (viewHeight + lineHeight) / 2, quietPaint);
                    } else {
                        canvas.drawLine(x, (viewHeight - lineHeight) / 2, x, (viewHeight + lineHeight) / 2, loudPaint);
                    }

                    x += barWidth;

                }

            } else {

                // A width of 1005 gives x = 1005 - 5 - 10 = 990, the position of the last whole
                // bar.
                x = viewWidth - (viewWidth % barWidth)  - barWidth;

                float lineHeight;

                // With 150 samples and 100 bars, start is 50 and indexes 149 down to 51 are drawn;
                // the clamp at 0 keeps fewer samples than bars from indexing below zero.
                int start = (samples.length - barCount) >= 0 ? (samples.length - barCount) : 0;

                for (int i = (samples.length - 1); i > start; i--) {

                    lineHeight = (((samples[i] / 32767f) * (viewHeight - 1)));

                    if (samples[i] < 29490.3) {
                        canvas.drawLine(x, (viewHeight - lineHeight) / 2, x, (viewHeight + lineHeight) / 2, quietPaint);
                    } else {
                        canvas.drawLine(x, (viewHeight - lineHeight) / 2, x, (viewHeight + lineHeight) / 2, loudPaint);
                    }

                    x -= barWidth;

                }

            }

        } else if (linePoints != null) {
            canvas.drawLines(linePoints, quietPaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        viewWidth = w;
        viewHeight = h;

        // Integer division floors, e.g. width 1005 gives 100 bars.
        barCount = viewWidth / barWidth;

        linePoints = new float[barCount * 4];

    }

}
