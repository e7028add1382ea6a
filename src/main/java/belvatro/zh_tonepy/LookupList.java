/*
 * Shows the candidates for one pinyin key in an input-method window next to the composed text, ten
 * numbered rows per page starting at lookupCandidateIndex, with a box around the selected row.
 * ChineseTonePY creates it, pages it with updateCandidates and marks rows with selectCandidate.
 * Typed keys go back to ChineseTonePY.dispatchEvent, and a press on a row calls
 * ChineseTonePY.selectCandidate with that row, then closes the list.
 */
package belvatro.zh_tonepy;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.spi.InputMethodContext;
import java.util.Locale;

/* Candidates Window class
 */

class LookupList extends Canvas {
    ChineseTonePY inputMethod;
    InputMethodContext context;
    Window lookupWindow;
    String[] candidates;
    Locale[] locales;
    /**
     * lookupCandidateIndex is the index of the first candidate on the shown page, set by
     * ChineseTonePY through updateCandidates.
     */
    int candidateCount, selected, lookupCandidateIndex;

    final int INSIDE_INSET = 4;
    final int LINE_SPACING = 18;

    LookupList(ChineseTonePY inputMethod, InputMethodContext c, String[] cands, int candCount) {
        this.inputMethod = inputMethod;
        context = c;
        candidates = cands;
        candidateCount = candCount;
        lookupCandidateIndex = 0;

        lookupWindow = context.createInputMethodWindow("Lookup Window", true);
        setFont(new Font("Dialog", Font.PLAIN, 16));
        // room for one page of ten candidates
        setSize(100, INSIDE_INSET * 2 + 10 * LINE_SPACING); 
        setForeground(Color.black);
        setBackground(Color.white);
        // Enabling these events makes AWT call processKeyEvent and processMouseEvent below without
        // any listeners.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        lookupWindow.add(this);
        lookupWindow.pack();
        updateWindowLocation();
        lookupWindow.setVisible(true); 
    }

    private void updateWindowLocation() {
        Point loc = new Point();
        Rectangle r = context.getTextLocation(TextHitInfo.leading(0));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension ws = lookupWindow.getSize();
        // Places the window 2 pixels under the caret, moves it above when it would run off the
        // bottom, and pulls it left when it would pass the right edge; a 110-wide window at x 1850
        // on a 1920-wide screen goes to x 1810.
        if (r.x + ws.width > screenSize.width)
            loc.x = screenSize.width - ws.width;
        else
            loc.x = r.x;
        if (r.y + r.height + 2 + ws.height > screenSize.height)
            loc.y = r.y - 2 - ws.height;
        else
            loc.y = r.y + r.height + 2;
        lookupWindow.setLocation(loc);
    }

    public void updateCandidates(int index) {
        lookupCandidateIndex = index;
        repaint();
    }

    void selectCandidate(int index) {
        selected = index;
        repaint();
    }

    public void paint(Graphics g) {
    	FontMetrics fm = g.getFontMetrics();
        int descent = fm.getDescent();
        int ascent = fm.getAscent();
    	int totalline;
    	// Shows at most ten rows; with 23 candidates and the page starting at 20, only three are
    	// drawn.
    	if(candidateCount-lookupCandidateIndex < 10)
    		totalline = candidateCount-lookupCandidateIndex;
    	else 
    		totalline = 10;
    	
        for (int i = lookupCandidateIndex; i < lookupCandidateIndex + totalline; i++) {
        	
            g.drawString(i-lookupCandidateIndex+1+"   "+candidates[i], INSIDE_INSET, INSIDE_INSET + (LINE_SPACING)*(i-lookupCandidateIndex+1) - descent);
        }
        Dimension size = getSize();
        g.drawRect(INSIDE_INSET / 2, (INSIDE_INSET) + (LINE_SPACING) * (selected + 1)
        		   -(descent + ascent + 1), size.width - INSIDE_INSET, descent + ascent + 2);
        g.drawRect(0, 0, size.width - 1, size.height - 1);
        
    }

    public void setVisible(boolean visible) {
        // Hiding disposes the window for good, so a hidden list is not shown again; ChineseTonePY
        // drops its reference and builds a new one.
        if (!visible) {
            lookupWindow.setVisible(false);
            lookupWindow.dispose();
            lookupWindow = null;
        }
        super.setVisible(visible);
    }

    protected void processKeyEvent(KeyEvent e) {
        inputMethod.dispatchEvent(e);
    }

    protected void processMouseEvent(MouseEvent e) {
        int eventID = e.getID();
        if (eventID == MouseEvent.MOUSE_PRESSED) {

            // get correct position by y coordinate.
            int y = e.getY();
            // Accepts presses only over drawn rows; y 40 gives row (40 - 4) / 18 = 2, the third
            // candidate on the page.
            if (INSIDE_INSET <= y && y < INSIDE_INSET + LINE_SPACING * Math.min(10, candidateCount - lookupCandidateIndex)) {
                inputMethod.selectCandidate((y - INSIDE_INSET) / LINE_SPACING);
                inputMethod.closeLookupWindow();
            }
        }
    }
}
