// Stand-in for the chart library: the chart view. It draws a line chart, a bar chart or a pie
// chart from the copies it was made with; there is no zoom or pan.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class GraphicalView extends android.view.View {

    private static final int LINE = 0;
    private static final int BAR = 1;
    private static final int PIE = 2;

    private final int type;
    private final double[][] xs;
    private final double[][] ys;
    private final String[] labels;
    private final double[] values;
    private final DefaultRenderer renderer;
    private final DateFormat dateFormat;
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    private double minX;
    private double minY;
    private double xScale;
    private double yScale;

    /**
     * This constructor is package-private, so only ChartFactory builds views; achartengine's
     * GraphicalView has a public constructor that takes an AbstractChart.
     */
    GraphicalView(Context context, boolean bars, double[][] xs, double[][] ys, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.type = bars ? BAR : LINE;
        this.xs = xs;
        this.ys = ys;
        this.labels = null;
        this.values = null;
        this.renderer = renderer;
        this.dateFormat = format != null ? new SimpleDateFormat(format, Locale.getDefault()) : null;
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
    }

    GraphicalView(Context context, String[] labels, double[] values, DefaultRenderer renderer) {
        super(context);
        this.type = PIE;
        this.xs = null;
        this.ys = null;
        this.labels = labels;
        this.values = values;
        this.renderer = renderer;
        this.dateFormat = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTypeface(renderer.getTextTypeface());
        paint.setTextSize(renderer.getLabelsTextSize());
        int[] margins = renderer.getMargins();
        int left = margins[1];
        int top = margins[0];
        int right = getWidth() - margins[3];
        int bottom = getHeight() - margins[2];
        if (right <= left || bottom <= top) {
            return;
        }
        // No title or legend is ever drawn; achartengine draws the legend whenever the renderer's
        // showLegend is on.
        if (type == PIE) {
            drawPie(canvas, left, top, right, bottom);
        } else {
            drawXy(canvas, (XYMultipleSeriesRenderer) renderer, left, top, right, bottom);
        }
    }

    private void drawXy(Canvas canvas, XYMultipleSeriesRenderer r, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (r.hasMarginsColor()) {
            paint.setColor(r.getMarginsColor());
            canvas.drawRect(0, 0, width, top, paint);
            canvas.drawRect(0, bottom, width, height, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, width, bottom, paint);
        }

        // Ranges: what the look sets, otherwise the data's own; y values of Double.MAX_VALUE are
        // gaps and left out.
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;
        double dataMinY = Double.MAX_VALUE;
        double dataMaxY = -Double.MAX_VALUE;
        double step = Double.MAX_VALUE;
        for (int s = 0; s < xs.length; s++) {
            for (int i = 0; i < xs[s].length; i++) {
                dataMinX = Math.min(dataMinX, xs[s][i]);
                dataMaxX = Math.max(dataMaxX, xs[s][i]);
                if (i > 0 && xs[s][i] > xs[s][i - 1]) {
                    step = Math.min(step, xs[s][i] - xs[s][i - 1]);
                }
                if (ys[s][i] != Double.MAX_VALUE) {
                    dataMinY = Math.min(dataMinY, ys[s][i]);
                    dataMaxY = Math.max(dataMaxY, ys[s][i]);
                }
            }
        }
        minX = !Double.isNaN(r.getXAxisMin()) ? r.getXAxisMin() : (dataMinX <= dataMaxX ? dataMinX : 0);
        // The look's X-axis maximum is never read, so maxX always follows the data; achartengine
        // honours a maximum set with setXAxisMax.
        double maxX = dataMaxX > minX ? dataMaxX : minX + 1;
        minY = !Double.isNaN(r.getYAxisMin()) ? r.getYAxisMin() : (dataMinY <= dataMaxY ? dataMinY : 0);
        double maxY = !Double.isNaN(r.getYAxisMax()) ? r.getYAxisMax() : dataMaxY;
        if (!(maxY > minY)) {
            maxY = minY + 1;
        }
        xScale = (right - left) / (maxX - minX);
        yScale = (bottom - top) / (maxY - minY);

        // Grid and labels: the automatic ones spread evenly over the range, then the text labels
        // that fall within it.
        Paint.Align xAlign = r.getXLabelsAlign();
        int xCount = r.getXLabels();
        for (int i = 0; i < xCount; i++) {
            double x = xCount == 1 ? minX : minX + i * (maxX - minX) / (xCount - 1);
            String text = dateFormat != null ? dateFormat.format(new Date((long) x)) : numberFormat.format(x);
            drawXLabel(canvas, r, text, toPx(x, left), top, bottom, xAlign);
        }
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            if (label.getKey() >= minX && label.getKey() <= maxX) {
                drawXLabel(canvas, r, label.getValue(), toPx(label.getKey(), left), top, bottom, xAlign);
            }
        }
        int yCount = r.getYLabels();
        for (int i = 0; i < yCount; i++) {
            double y = yCount == 1 ? minY : minY + i * (maxY - minY) / (yCount - 1);
            drawYLabel(canvas, r, numberFormat.format(y), left, right, toPy(y, bottom));
        }
        for (Map.Entry<Double, String> label : r.getYTextLabels().entrySet()) {
            if (label.getKey() >= minY && label.getKey() <= maxY) {
                drawYLabel(canvas, r, label.getValue(), left, right, toPy(label.getKey(), bottom));
            }
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int count = Math.min(xs.length, r.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            SimpleSeriesRenderer look = r.getSeriesRendererAt(s);
            if (type == BAR) {
                float baseline = toPy(Math.max(minY, Math.min(maxY, 0)), bottom);
                double pixelStep = step != Double.MAX_VALUE ? step * xScale : (right - left) / 10.0;
                float barWidth = (float) (pixelStep / (1 + r.getBarSpacing()));
                float seriesWidth = Math.max(1, barWidth / count);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(look.getColor());
                for (int i = 0; i < xs[s].length; i++) {
                    if (ys[s][i] != Double.MAX_VALUE) {
                        float barLeft = toPx(xs[s][i], left) - barWidth / 2 + s * seriesWidth;
                        float py = toPy(ys[s][i], bottom);
                        canvas.drawRect(barLeft, Math.min(py, baseline), barLeft + seriesWidth, Math.max(py, baseline), paint);
                    }
                }
            } else {
                drawLine(canvas, s, look, left, bottom);
            }
            if (look instanceof XYSeriesRenderer && ((XYSeriesRenderer) look).isDisplayChartValues()) {
                drawValues(canvas, s, (XYSeriesRenderer) look, left, bottom);
            }
        }
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(r.getAxesColor());
        // The axes are drawn whatever the look says; achartengine draws them only when the
        // renderer's showAxes is on.
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
    }

    private void drawLine(Canvas canvas, int s, SimpleSeriesRenderer look, int left, int bottom) {
        XYSeriesRenderer xyLook = look instanceof XYSeriesRenderer ? (XYSeriesRenderer) look : null;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xyLook != null ? xyLook.getLineWidth() : 1);
        paint.setColor(look.getColor());
        boolean points = xyLook != null && xyLook.getPointStyle() == PointStyle.POINT;
        float lastPx = 0;
        float lastPy = 0;
        boolean hasLast = false;
        for (int i = 0; i < xs[s].length; i++) {
            if (ys[s][i] == Double.MAX_VALUE) {
                hasLast = false;
                continue;
            }
            float px = toPx(xs[s][i], left);
            float py = toPy(ys[s][i], bottom);
            if (hasLast) {
                canvas.drawLine(lastPx, lastPy, px, py, paint);
            }
            if (points) {
                canvas.drawPoint(px, py, paint);
            }
            lastPx = px;
            lastPy = py;
            hasLast = true;
        }
    }

    private void drawValues(Canvas canvas, int s, XYSeriesRenderer look, int left, int bottom) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(look.getColor());
        paint.setTextSize(look.getChartValuesTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float lastShown = 0;
        boolean shown = false;
        for (int i = 0; i < xs[s].length; i++) {
            if (ys[s][i] == Double.MAX_VALUE) {
                continue;
            }
            float px = toPx(xs[s][i], left);
            if (!shown || Math.abs(px - lastShown) >= look.getDisplayChartValuesDistance()) {
                canvas.drawText(numberFormat.format(ys[s][i]), px, toPy(ys[s][i], bottom) - 3.5f, paint);
                lastShown = px;
                shown = true;
            }
        }
        paint.setTextSize(renderer.getLabelsTextSize());
    }

    private void drawXLabel(Canvas canvas, XYMultipleSeriesRenderer r, String text, float px, int top, int bottom, Paint.Align align) {
        paint.setStrokeWidth(1);
        if (r.isShowGrid()) {
            paint.setColor(r.getAxesColor());
            paint.setAlpha(80);
            canvas.drawLine(px, top, px, bottom, paint);
        }
        if (r.isShowLabels()) {
            paint.setColor(r.getAxesColor());
            canvas.drawLine(px, bottom, px, bottom + 4, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getLabelsColor());
            paint.setTextAlign(align);
            drawTextInside(canvas, text, px, bottom + r.getLabelsTextSize() * 4 / 3, r.getXLabelsAngle());
        }
    }

    private void drawYLabel(Canvas canvas, XYMultipleSeriesRenderer r, String text, int left, int right, float py) {
        paint.setStrokeWidth(1);
        if (r.isShowGrid()) {
            paint.setColor(r.getAxesColor());
            paint.setAlpha(80);
            canvas.drawLine(left, py, right, py, paint);
        }
        if (r.isShowLabels()) {
            paint.setColor(r.getAxesColor());
            canvas.drawLine(left - 4, py, left, py, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getLabelsColor());
            paint.setTextAlign(r.getYLabelsAlign());
            drawTextInside(canvas, text, left - r.getYLabelsPadding(), py + r.getLabelsTextSize() / 3, 0);
        }
    }

    /**
     * Draws the text at (x, y) turned by angle degrees around that point, moved just enough that
     * all of it lies inside the view.
     */
    private void drawTextInside(Canvas canvas, String text, float x, float y, float angle) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.Align align = paint.getTextAlign();
        float start = x - (align == Paint.Align.RIGHT ? 1 : align == Paint.Align.CENTER ? 0.5f : 0) * paint.measureText(text);
        RectF box = new RectF(start + bounds.left, y + bounds.top, start + bounds.right, y + bounds.bottom);
        Matrix turn = new Matrix();
        turn.setRotate(angle, x, y);
        turn.mapRect(box);
        canvas.save();
        canvas.translate(Math.max(-box.left, Math.min(0, getWidth() - box.right)),
                Math.max(-box.top, Math.min(0, getHeight() - box.bottom)));
        canvas.rotate(angle, x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    private void drawPie(Canvas canvas, int left, int top, int right, int bottom) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        double total = 0;
        for (double value : values) {
            total += value;
        }
        if (total <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        // The renderer's scale is not applied; achartengine's pie multiplies this 0.35 radius
        // factor by getScale().
        float radius = Math.min(right - left, bottom - top) * 0.35f;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float textSize = renderer.getLabelsTextSize();
        float angle = 0;
        int count = Math.min(values.length, renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            float sweep = (float) (values[i] / total * 360);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(rect, angle, sweep, true, paint);
            if (renderer.isShowLabels()) {
                // The label sits outside the slice's middle, joined to it by a short line.
                double middle = Math.toRadians(angle + sweep / 2);
                float cos = (float) Math.cos(middle);
                float sin = (float) Math.sin(middle);
                float outer = radius + textSize;
                paint.setColor(renderer.getLabelsColor());
                paint.setStrokeWidth(1);
                canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + outer * cos, cy + outer * sin, paint);
                paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(labels[i], cx + outer * cos + (cos >= 0 ? 4 : -4), cy + outer * sin + textSize / 3, paint);
            }
            angle += sweep;
        }
    }

    private float toPx(double x, int left) {
        return (float) (left + (x - minX) * xScale);
    }

    private float toPy(double y, int bottom) {
        return (float) (bottom - (y - minY) * yScale);
    }

}
