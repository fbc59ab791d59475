/*
 * draws a progress bar whose filled part grows as step raises value by one from 0
 */
import javax.microedition.lcdui.Graphics;

// ...............................LOADING BAR...........................
public final class Gauge {

	final short width;
	final short height;
	final short steps;
	final int borderColor;
	final int backColor;
	final int fillColor;
	short value;

	Gauge (short width, short height, short steps, int borderColor, int backColor, int fillColor) {
		this.width = width;
		this.height = height;
		this.steps = steps;
		this.borderColor = borderColor;
		this.backColor = backColor;
		this.fillColor = fillColor;
	}

	final void step () {
		value++;
	}

	final void draw (Graphics g, short x, short y) {
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		g.setColor(fillColor);
		// the filled width uses integer division, so width 100, steps 13 and value 6 give 600 / 13
		// = 46; steps of 0 would throw ArithmeticException
		g.fillRect(x, y, width * value / steps, height);
		g.setColor(borderColor);
		// the border is drawn one pixel outside the filled area on every side
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}
}
