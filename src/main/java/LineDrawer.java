import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LineDrawer {
	
	// Returns the scroll state: 0 = scrollable, 1 = no scrolling needed, 2 = at top, 8 = at bottom
	static byte drawLines(Graphics g, Vector lineEnds, String text, byte lineheight, int x, int y, int topline, int visiblelines) {
		int l1 = topline;
		int l2 = topline + visiblelines;
		int scr = 0;
		
		// Everything fits, so all lines are drawn from the first and no scrolling is reported.
		if (lineEnds.capacity() <= visiblelines) { 
			l2 = lineEnds.capacity(); l1 = 0;
			scr = 1;
		} else {
			if (l2 >= lineEnds.capacity()) { 
				l2 = lineEnds.capacity();
				scr = 8;
			} else {
				if (topline <= 0) { 
					l1 = 0; topline = 0; l2 = visiblelines;
					scr = 2;
				}
			}
		}
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		// draw text from line l1 to l2
		// start at x, y, add lineheight for each line
		for (int i = l1; i < l2; ++i)
			g.drawString(text.substring(i == 0 ? 0 : ((Integer)lineEnds.elementAt(i - 1)).intValue(),
										((Integer)lineEnds.elementAt(i)).intValue()), x,  y + ((i - topline) * lineheight), Graphics.TOP | Graphics.LEFT);
		return (byte)scr;
	}	
	
}
//[EOF]
