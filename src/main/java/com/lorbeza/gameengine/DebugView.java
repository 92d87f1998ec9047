/*
 * Draws a debug overlay of text stats and line graphs over the game. Producers queue entries with
 * the add methods, then flushStat moves them into the current lists and posts a redraw. onDraw,
 * synchronized on the view, renders the current lists: a page header, one line per stat, and every
 * graph stacked inside a dark box on the right half of the top area. The paint and text metrics
 * are created lazily on the first draw, and every draw helper depends on them.
 */
package com.lorbeza.gameengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DebugView extends View {

    /**
     * Number of samples each graph shows across the box width. drawStatGraph reads exactly this
     * many entries, so every history passed to addGraph must hold at least 120 values.
     */
    private static final int HISTORY_SIZE = 120;
    private static final int COLOR_GRAPH = 0xc0000000;
    private static final int COLOR_FOREGROUND = 0xffffffff;

    private static final int COLOR_SHADOW = 0xff000000;

    public enum STAT_TYPE {
        STAT_TYPE_INT,
        STAT_TYPE_FLOAT,
        STAT_TYPE_BOOL,
        STAT_TYPE_STRING
    }

    private Paint m_paint;
    private Xfermode m_xferNormal;
    private Xfermode m_xferAdditive;
    /**
     * Vertex scratch array shared by every graph draw. It is held weakly, so the garbage collector
     * may reclaim it between frames; drawStatGraph then allocates a new one.
     */
    private WeakReference<float[]> m_graphLineBuffer;
    private int m_lineHeight;
    private int m_lineOffset;
    private int m_shadowOffset;

    /**
     * Pending entries filled by the add methods. flushStat copies them into m_currentStats and
     * m_currentGraphs, which are the only lists onDraw reads.
     */
    private ArrayList<Stat> m_stats = new ArrayList<Stat>();
    private ArrayList<Graph> m_graphs = new ArrayList<Graph>();

    private ArrayList<Stat> m_currentStats = new ArrayList<Stat>();
    private ArrayList<Graph> m_currentGraphs = new ArrayList<Graph>();

    private static class Stat {
        public STAT_TYPE m_statType;
        public String m_statName;

        public int m_iValue;
        public boolean m_bValue;
        public float m_fValue;
        public String m_sValue;

        int m_color;
    }
    private static class Graph {
        public float[] m_history;
        public float m_max;
        public int m_color;
    }

    public DebugView(Context context) {
        super(context);
    }

    /**
     * Forces the alpha byte to fully opaque, so callers may pass plain RGB. For example, 0x00ff00
     * becomes 0xff00ff00, and any alpha the caller gave is overwritten.
     */
    private int adaptColor(int color) {
        return 0xff000000 | color;
    }

    /**
     * drawLines takes separate start/end pairs, so each interior point is written twice: as the
     * end of one segment and as the start of the next. Negative samples are clamped to 0, and a
     * sample equal to max reaches bounds.top.
     */
    private void drawStatGraph(Canvas canvas, Rect bounds, float[] history, float max, int color) {
        // Example: a 240 px wide box gives 2 px per sample. A 72 px tall box with max 60 gives 1.2
        // px per unit, so a value of 30 plots 36 px above the bottom.
        final float xScale = (bounds.right - bounds.left) / (float)HISTORY_SIZE;
        final float yScale = (bounds.bottom - bounds.top) / max;

        float[] lines = (m_graphLineBuffer == null) ? null : m_graphLineBuffer.get();
        if (lines == null) {
            lines = new float[(HISTORY_SIZE - 1) * 2 * 2];
            m_graphLineBuffer = new WeakReference<float[]>(lines);
        }

        int count = 0;
        for (int i = 0; i < HISTORY_SIZE; i++) {
            float value = (history[i] < 0) ? 0 : history[i];

            float x = Math.round(bounds.left + i * xScale);
            float y = Math.round(bounds.bottom - value * yScale);

            if (i == 0) {
                // First point: 1 vertex
                lines[count] = x;
                lines[count+1] = y;
                count += 4;
            }
            else if (i == HISTORY_SIZE - 1) {
                // Last point: 1 vertex
                lines[count-2] = x;
                lines[count-1] = y;
            }
            else if (count >= 8 && lines[count-7] == y && lines[count-3] == y) {
                // Group flat segments: 0 vertex
                lines[count-4] = x;
                lines[count-6] = x;
            }
            else {
                // 2 vertices per point
                lines[count] = x;
                lines[count-2] = x;
                lines[count+1] = y;
                lines[count-1] = y;
                count += 4;
            }
        }
        m_paint.setColor(color);
        canvas.drawLines(lines, 0, count, m_paint);
    }

    private void drawStatString(Canvas canvas, String statName, float statValue, int x, int y, int color) {
        drawString(canvas, String.format(statName, statValue), x, y, color);
    }

    /**
     * Draws a black copy shifted right and down by m_shadowOffset first, then the colored text on
     * top. The y argument is the line's top, turned into a baseline by adding m_lineOffset (the
     * negated ascent).
     */
    private void drawString(Canvas canvas, String string, int x, int y, int color) {
        m_paint.setColor(COLOR_SHADOW);
        canvas.drawText(string, x + m_shadowOffset, y + m_lineOffset + m_shadowOffset, m_paint);
        m_paint.setColor(color);
        canvas.drawText(string, x, y + m_lineOffset, m_paint);
    }

    /**
     * Stores the array reference, so the graph shows whatever the array holds when the frame is
     * drawn.
     */
    public synchronized void addGraph(float[] history, float max, int color) {
        Graph graph = new Graph();
        graph.m_history = history;
        graph.m_max = max;
        graph.m_color = adaptColor(color);
        m_graphs.add(graph);
    }

    public synchronized void addStatBoolean(String statName, boolean statValue, int color) {
        Stat stat = new Stat();
        stat.m_statName = statName;
        stat.m_statType = STAT_TYPE.STAT_TYPE_BOOL;
        stat.m_bValue = statValue;
        stat.m_color = adaptColor(color);
        m_stats.add(stat);
    }
    public synchronized void addStatFloat(String statName, float statValue, int color) {
        Stat stat = new Stat();
        stat.m_statName = statName;
        stat.m_statType = STAT_TYPE.STAT_TYPE_FLOAT;
        stat.m_fValue = statValue;
        stat.m_color = adaptColor(color);
        m_stats.add(stat);
    }
    public synchronized void addStatInt(String statName, int statValue, int color) {
        Stat stat = new Stat();
        stat.m_statName = statName;
        stat.m_statType = STAT_TYPE.STAT_TYPE_INT;
        stat.m_iValue = statValue;
        stat.m_color = adaptColor(color);
        m_stats.add(stat);
    }
    public synchronized void addStatString(String statName, String statValue, int color) {
        Stat stat = new Stat();
        stat.m_statName = statName;
        stat.m_statType = STAT_TYPE.STAT_TYPE_STRING;
        stat.m_sValue = statValue;
        stat.m_color = adaptColor(color);
        m_stats.add(stat);
    }

    /**
     * Swaps the pending entries into the lists onDraw reads; both sides are synchronized on this
     * view, so a frame never sees a half-filled set. Called from the engine's thread, so the redraw
     * is posted.
     */
    public synchronized void flushStat() {
        m_currentStats = new ArrayList<Stat>(m_stats);
        m_currentGraphs = new ArrayList<Graph>(m_graphs);
        m_stats.clear();
        m_graphs.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Runs on the first draw only. The text size, line metrics and shadow offset depend on
        // display density.
        if (m_paint == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            m_paint = new Paint();
            m_paint.setAntiAlias(true);
            m_paint.setStrokeWidth(2);
            m_paint.setStyle(Paint.Style.FILL);

            m_paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
            m_paint.setTypeface(Typeface.MONOSPACE);
            m_xferNormal = m_paint.getXfermode();
            // LIGHTEN keeps the lighter of source and destination per channel, so crossing graph
            // lines do not darken each other over the dark box.
            m_xferAdditive = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);

            Paint.FontMetricsInt metricsInt = m_paint.getFontMetricsInt();
            m_lineHeight = metricsInt.leading + Math.abs(metricsInt.descent - metricsInt.ascent);
            m_lineOffset = - metricsInt.ascent;
            m_shadowOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
            // Keeps at least a 1 px shadow where 2 dp rounds down to 0.
            if (m_shadowOffset < 1) m_shadowOffset = 1;
        }

        synchronized (this) {
            drawString(canvas, "Page: " + m_showGroup, 0, 0, COLOR_FOREGROUND);
            printStats(3, canvas);

            Rect bounds = new Rect(getWidth() / 2, 0, getWidth(), m_lineHeight * 4);
            // Shifts the box 1 px left and down, so its right edge and the border lines drawn
            // below land at getWidth() - 1, inside the view.
            bounds.offset(-1, 1);

            m_paint.setColor(COLOR_GRAPH);
            canvas.drawRect(bounds, m_paint);

            m_paint.setXfermode(m_xferAdditive);
            printGraphs(canvas, bounds);
            m_paint.setXfermode(m_xferNormal);

            m_paint.setColor(COLOR_FOREGROUND);
            canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, m_paint);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, m_paint);
        }
    }

    public void printGraphs(Canvas canvas, Rect bounds) {
        for (Graph graph : m_currentGraphs) {
            drawStatGraph(canvas, bounds, graph.m_history, graph.m_max, graph.m_color);
        }
    }

    /**
     * Puts each stat on its own line starting at line y, advancing one line per stat whatever its
     * type. Floats get two decimals, e.g. 59.876 shows as "59.88". onDraw calls this while holding
     * the lock that flushStat takes before replacing the lists.
     */
    public void printStats(int y, Canvas canvas) {
        for(Stat stat : m_currentStats) {
            switch (stat.m_statType) {
                case STAT_TYPE_BOOL:
                    if(stat.m_bValue)
                        drawString(canvas, stat.m_statName + ": true", 0, m_lineHeight * y++, stat.m_color);
                    else
                        drawString(canvas, stat.m_statName + ": false", 0, m_lineHeight * y++, stat.m_color);

                    break;
                case STAT_TYPE_FLOAT:
                    drawString(canvas, String.format(stat.m_statName + ": %.2f", stat.m_fValue), 0, m_lineHeight * y++, stat.m_color);
                    break;
                case STAT_TYPE_INT:
                    drawString(canvas, stat.m_statName + ": " + stat.m_iValue, 0, m_lineHeight * y++, stat.m_color);
                    break;
                case STAT_TYPE_STRING:
                    drawString(canvas, stat.m_statName + ": " + stat.m_sValue, 0, m_lineHeight * y++, stat.m_color);
                    break;
            }
        }
    }

    int m_showGroup = 0;

    public void setShowGroup(int group) {
        m_showGroup = group;
    }
}
