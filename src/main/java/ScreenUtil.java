/*
 * Clips drawing to a fixed 240 by 320 area and requests garbage collection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScreenUtil {
	static void setScreenClip(Graphics graphics) {
		Font.getFont(0, 1, 8);
		graphics.setClip(0, 0, 240, 320);
	}

	static void requestGc() {
		System.gc();
	}
}
