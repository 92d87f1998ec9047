/*
 * Draws single Unicode characters as white ink into an ALPHA_8 bitmap used as an OpenGL glyph
 * atlas, and reports each character's metrics. The caller picks each glyph's spot. addChar clears
 * a max-width by max-height cell at (x, y), draws the character with its ink box's top-left there,
 * and returns the advance, ink size and vertical offset. updateTexture uploads the bitmap to a GL
 * texture. The typeface comes from keywords in the font name.
 */
package com.lorbeza.gameengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class DynamicFont {

    private Paint m_paint;
    private Canvas m_canvas;
    private Paint.FontMetricsInt m_metrics;
    private Bitmap m_texture;
    private int m_maxCharWidth;
    private int m_maxCharHeight;

    private int m_width;
    private int m_height;
    private static int[] cpBuffer = new int[1];
    Rect tmpRect = new Rect();

    public class Glyph
    {
        public Glyph(int advance, int width, int height, int xOffset, int yOffset)
        {
            m_advance = advance;
            m_height  = height;
            m_width   = width;
            m_xOffset = xOffset;
            m_yOffset = yOffset;
        }

        public int m_advance;
        public int m_height;
        public int m_width;
        public int m_xOffset;
        public int m_yOffset;
    }

    // Translate a single Unicode value into a string
    private String cpToString(int cp)
    {
        cpBuffer[0] = cp;
        return new String( cpBuffer, 0, 1);
    }

    // Draw a glyph into a bitmap, represented by a unicode string.
    // Return false on error.
    private boolean drawGlyphBitmap(String str, int x, int y, Rect bounds)
    {
        try
        {
            // The bounds are relative to the baseline origin, so top is negative for ink above the
            // baseline.
            m_paint.getTextBounds(str, 0, str.length(), bounds);

            // REPLACE limits the clip to this cell alone, so the clear below wipes only the cell
            // and leaves glyphs already in the atlas intact.
            m_canvas.clipRect(new Rect(x, y, x + m_maxCharWidth, y + m_maxCharHeight), Region.Op.REPLACE);
            m_canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            m_paint.setColor(Color.WHITE);

            // Offsetting by the bounds puts the ink's top-left exactly at (x, y). For example,
            // bounds left 1 and top -12 draw the baseline at (x - 1, y + 12).
            m_canvas.drawText(str, x - bounds.left, y - bounds.top, m_paint);

        } catch (Exception e){
            Application.trace("drawGlyphBitmap error: %s", e.getClass().getName());

            return false;
        }

        return true;
    }
    private void enumerateSystemFonts() {
        // Use this for debug purpose
    }

    public DynamicFont(String name, int size, int textureWidth, int textureHeight)
    {
        m_width     = textureWidth;
        m_height    = textureHeight;

        m_paint = new Paint();
        setTypefaceFromName(name);
        m_paint.setTextSize(size);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setAntiAlias(true);

        m_metrics = m_paint.getFontMetricsInt();

        m_maxCharHeight = m_metrics.bottom - m_metrics.top;
        m_maxCharWidth = (int)Math.ceil(m_maxCharHeight * 1.25);   // heuristic

        m_texture = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ALPHA_8);

        // DENSITY_NONE on both the bitmap and the canvas keeps drawing in raw pixels, with no
        // density scaling.
        m_texture.setDensity(Bitmap.DENSITY_NONE);

        m_canvas = new Canvas(m_texture);
        m_canvas.setDensity(Bitmap.DENSITY_NONE);
    }

    private void setTypefaceFromName(String name) {
        String lowerName = name.toLowerCase();

        // These are plain substring checks, so "sans-serif" matches both "sans" and "serif". It
        // resolves to "sans" because monospace and then sans are tested first.
        boolean sans = lowerName.indexOf("sans") != -1;
        boolean serif = lowerName.indexOf("serif") != -1;
        boolean monospace = lowerName.indexOf("monospace") != -1;

        boolean bold = lowerName.indexOf("bold") != -1;
        boolean italic = lowerName.indexOf("italic") != -1;
        String family = "";
        int style = Typeface.NORMAL;

        if (monospace)
            family = "monospace";
        else if (sans)
            family = "sans";
        else if (serif)
            family = "serif";

        if (bold && italic)
            style = Typeface.BOLD_ITALIC;
        else if (bold)
            style = Typeface.BOLD;
        else if (italic)
            style = Typeface.ITALIC;

        Typeface tf;

        if (family.length() != 0)
        {
            tf = Typeface.create(family, style);
        }
        else
        {
            Application.trace("No valid family name found, loading default typeface for style %d", style);
            // With no family keyword, the platform default typeface is used, still with the
            // requested bold or italic style.
            tf = Typeface.create(Typeface.defaultFromStyle(style), style);
        }

        m_paint.setTypeface(tf);
        m_paint.setFakeBoldText(bold && !tf.isBold());

        if(m_paint.isFakeBoldText())
            Application.trace("No 'Bold' font available, fake bold rendering enabled.");

        if(italic && !tf.isItalic())
            Application.trace("No 'Italic' font available.");
    }

    private void updateTexture(int glTextureID) {
        try {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureID);
            // Uploads the whole bitmap, not only the changed cells, to mip level 0 of the bound
            // texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_texture, 0);
        } catch (Exception e) {
            Application.trace("updateTexture error: %s", e.getClass().getName());
        }
    }

    public Glyph addChar(int unicodeValue, int x, int y)
    {
        String str = cpToString(unicodeValue);
        Rect r = new Rect();
        if( drawGlyphBitmap(str, x, y, r) )
        {
            // yOffset is the gap from the line's top (the ascent) to the ink's top. For example,
            // ascent -15 and bounds top -11 give 4. The method returns null when drawing failed.
            return new DynamicFont.Glyph(getGlyphAdvance(str), r.width(), r.height(), 0, r.top - m_metrics.ascent );
        }
        return null;
    }

    public int getGlyphAdvance(String str)
    {
        float[] width = new float[str.length()];
        m_paint.getTextWidths(str, width);
        // Uses only the first char's width, rounded up, e.g. 7.2 becomes 8.
        return (int)Math.ceil(width[0]);
    }

    public void getGlyphBounds(String str, Rect outRect)
    {
        m_paint.getTextBounds(str, 0, 1, tmpRect);
        // The width is the ink width of the first char only, and the height is the full line
        // height rather than the ink height.
        outRect.set(0, 0, tmpRect.width(), getLineHeight());
    }

    public int getLineHeight()
    {
        return m_metrics.leading + Math.abs(m_metrics.descent - m_metrics.ascent);
    }

    public int getMaxCharHeight()
    {
        return m_maxCharHeight;
    }

    public int getMaxCharWidth()
    {
        return m_maxCharWidth;
    }
}
