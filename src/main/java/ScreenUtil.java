/*
 * Clips drawing to a fixed 240 by 320 area, requests garbage collection and prints debug log
 * lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScreenUtil {
	static void setScreenClip(Graphics graphics) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setClip(0, 0, 240, 320);
	}

	static void requestGc() {
		System.gc();
	}

	/**
	 * Debug log line: callers pass progress messages around loading and unloading steps.
	 */
	static void log(String message) {
		System.out.println(message);
	}
}
