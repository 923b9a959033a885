/*
 * Holds fixed label, menu, help and credits strings, and draws text in red with the small system
 * font, centering or anchoring it using the screen size given to the constructor. Every drawing
 * helper ends in drawString, and all layout uses the shared static metrics below instead of
 * measuring the font, so changing those values moves every piece of text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenText
{
	public String[] menuLabels                   = new String[] { "\u8fd4\u56de", "\u83dc\u5355", "\u6682\u505c" };
	/**
	 * Rows have different lengths (2, 2 and 4), so callers must index each row within its own
	 * bounds.
	 */
	public String[][] levelTexts = new String[][] { new String[] { "\u5173\u5361", "\u5b8c\u6210" }, new String[] { "\u4f60", "\u5931\u8d25" }, new String[] { "\u4e0b\u4e00\u5173", "\u5b8c\u6210", "", "\u80dc\u5229" }};
	public String[] mapNames =                   new String[] { "\u8ff7 \u9b42 \u8c37", "\u4e07 \u4ed7 \u5c71", "\u8bc5 \u5492 \u5bab", "\u9ed1 \u6cbc \u6cfd", "\u65b0 \u5893 \u5730", "\u4e0d \u5f52 \u8def", "\u672a\u8fdb\u5165\u533a" };
	public String[] optionLabels =               new String[] { "\u5f00\u59cb", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u9707\u52a8", "\u662f", "\u5426", "\u786e\u5b9a", "\u8fd4\u56de", "\u6539\u53d8" };
	public String[] statLabels =                 new String[] { "\u751f\u547d" };
	public String[][] helpTexts = new String[][] { new String[] { "\u4f7f\u75282/4/6/8\u952e", "\u79fb\u52a8\u4f60\u7684\u89d2\u8272", ""}, new String[] { "5\u952e\u653b\u51fb\u654c\u4eba", "" }, new String[] { "1/3\u952e\u540e\u9000\u79fb\u52a8", "" }};
	public String[] helpLines =                  new String[] { "\u64cd\u4f5c\u8bf4\u660e", "", "\u4f7f\u75282/4/6/8\u952e", "\u79fb\u52a8\u4f60\u7684\u89d2\u8272", "5\u952e\u653b\u51fb\u654c\u4eba", "1/3\u952e\u540e\u9000\u79fb\u52a8" };
	public String[] creditsLines =               new String[] { "\u7a0b\u5e8f\u8bbe\u8ba1", "Alex Sample",  "",  "\u827a\u672f\u8bbe\u8ba1",  "Robin Example",  "",  "\u4ea7\u54c1\u76d1\u7763",  "Casey Placeholder",  "",  "\u7279\u522b\u611f\u8c22",  "Jordan Demo",  "", "Mighty Sword\u5c5e\u4e8e", "Examplesoft\u516c\u53f8", "", "", "\u6c49\u5316", "", "sample_user", "", "", "\u6b22\u8fce\u5927\u5bb6", "\u4f7f\u7528\u6211\u4eec\u7684\u6e38\u620f", "", "", "", "" };
	public String[] promptTexts =  new String[] { "\u8bf7\u9009\u4e00\u4e2a\u89d2\u8272" };

	/**
	 * Static and mutable, so these metrics are shared by every instance and every drawing call.
	 */
	public static int fontHeight = 9;
	public static int charWidth = 6;
	public static int lineHeight = 9;

	/** 
	 * Screen dimensions
	 */
	private int		width;
	private int		height;

	public ScreenText(int w, int h)
	{
		width = w;
		height = h;
	}

	/**
	 * Estimates width from the character count alone; for example, 5 characters give 30 pixels
	 * whatever the glyphs are.
	 */
	private static int textWidth(String s)
	{
		return charWidth * s.length();
	}

	/**
	 * Draws the text in red with the small system font at the given position.
	 */
	public static void drawString(Graphics g, int x, int y, String t)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The clip is a fixed 128 by 128 square at the origin, so any text drawn beyond it is cut
		// off.
		g.setClip(0, 0, 128, 128);
		g.setColor(0xFF0000);
		// In MIDP an anchor of 0 is treated as TOP|LEFT, so (x, y) is the text's top-left corner.
		g.drawString(t, x, y, 0);
	}

	public final void drawCentered(Graphics g, int x, int y, String t)
	{
		// With a width of 128 and 4 characters, this gives x + (128 - 24) / 2 = x + 52.
		drawString(g, x + (width - charWidth * t.length()) / 2, y, t);
	}

	/**
	 * Draws the lines centered on the screen, shifted by the given offsets.
	 */
	public final void drawCenteredLines(Graphics g, String[] text, int dx, int dy)
	{
		int count = text.length;
		// The block height counts lineHeight per line, but the loop steps lineHeight + 4. With a
		// height of 128 and 6 lines, the first line starts at (128 - 54) >> 1 = 37.
		int y = ((height - (count * lineHeight)) >> 1) + dy;

		for (int i = 0; i < count; ++i)
		{
			drawCentered(g, dx, y, text[i]);
			y += lineHeight + 4;
		}
	}

	/**
	 * Draws the lines centered on the screen without offset.
	 */
	public final void drawLines(Graphics g, String[] text)
	{
		drawCenteredLines(g, text, 0, 0);
	}

	/**
	 * Draws the text relative to the right and/or bottom screen edge when those anchor bits are set.
	 */
	public final void drawAligned(Graphics g, int rx, int ry, String t, int align)
	{
		int offsetX = 0;
		int offsetY = 0;

		// Tests the anchor bits separately, so RIGHT and BOTTOM can be combined. Without either
		// bit, rx and ry are used as absolute positions.
		if ((align & Graphics.RIGHT) != 0)
			offsetX = width - textWidth(t);

		if ((align & Graphics.BOTTOM) != 0)
			offsetY = height - fontHeight;

		drawString(g, offsetX + rx, offsetY + ry, t);
	}
}
