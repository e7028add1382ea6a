package belvatro.zh_tonepy;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethod;
import java.awt.im.spi.InputMethodContext;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Handles very simple Chinese input, accept Hanyu Pinyin with Tones
 */
public class ChineseTonePY implements InputMethod {
	/**
	 * setLocale accepts a locale only if it equals one of these, so a locale with any other
	 * country or variant is refused.
	 */
	private static Locale[] SUPPORTED_LOCALES = new Locale[] {
			Locale.CHINESE, Locale.SIMPLIFIED_CHINESE,
			Locale.TRADITIONAL_CHINESE
	};

	// This is the status window that displays the current locale.
	private static Window statusWindow;
	
	// pinyin key to list of candidate characters
	private static HashMap pinyinHash;

	// lookup: state of help lookup
	private String[] lookupCandidates;
	private Locale[] lookupLocales;
	private int lookupCandidateCount;
	// lookupCandidateIndex: first candidate of the page shown in lookupList.
	private int lookupCandidateIndex, totalCandidateIndex;
	private LookupList lookupList;

	private int lookupSelection;

	private InputMethodContext inputMethodContext;

	// Active state.
	private boolean active;

	// This is set to true when the input method is disposing.
	private boolean disposed;

	// Current locale.
	private Locale locale;

	// composition state
	private boolean converted;
	private StringBuffer rawText;  //syntax: pinyin+number
	private String convertedText;

	/**
	 * Loads the candidate table before any key can be handled. Throws if the data file cannot be
	 * read.
	 */
	public ChineseTonePY() throws IOException, UnsupportedEncodingException {
		initializeTables();
		rawText = new StringBuffer();
	}

	// Heavyweight editor support methods.

	public void reconvert() {
		throw new UnsupportedOperationException();
	}

	public void notifyClientWindowChange(Rectangle bounds) {
	}

	public void setCompositionEnabled(boolean enable) {
		throw new UnsupportedOperationException();
	}

	public boolean isCompositionEnabled() {
		return true;
	}

	// Window support methods.

	public void setInputMethodContext(InputMethodContext context) {
		inputMethodContext = context;
		// Only the first instance to receive a context builds the status window. activate and
		// hideWindows expect it to exist by then.
		if (statusWindow == null) {
			statusWindow = context.createInputMethodWindow("Chinese Pinyin w/ Tones",
					false);
			Component label = new Label();
			label.setBackground(Color.white);
			statusWindow.add(label);
			// The locale may still be null here; updateStatusWindow then shows "null".
			updateStatusWindow(locale);
			label.setSize(200, 50);
			statusWindow.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			// Puts the status window in the bottom-right corner of the screen.
			statusWindow.setLocation(screenSize.width - statusWindow.getWidth(),
					screenSize.height - statusWindow.getHeight());
		}
	}

	// Locale methods.
	public boolean setLocale(Locale locale) {
		for (int i = 0; i < SUPPORTED_LOCALES.length; i++) {
			if (locale.equals(SUPPORTED_LOCALES[i])) {
				this.locale = locale;
				if (statusWindow != null)
					updateStatusWindow(locale);
				return true;
			}
		}
		return false;
	}

	public Locale getLocale() {
		return locale;
	}

	void updateStatusWindow(Locale locale) {
		Label label = (Label) statusWindow.getComponent(0);
		String displayName = locale == null ? "null" : locale
				.getDisplayName();
		label.setText("Current locale: " + displayName);
	}

	// Character subset methods.

	// We will accept all subsets.
	public void setCharacterSubsets(Character.Subset[] subsets) {
	}

	// AWT event methods.

	public void dispatchEvent(AWTEvent event) {
		// Only typed characters are handled; key presses and releases pass through untouched.
		if (event.getID() == KeyEvent.KEY_TYPED) {
			KeyEvent ke = (KeyEvent) event;
			if (handleCharacter(ke.getKeyChar()))
				ke.consume();
		}
	}

	// Miscellaneous methods.

	// We show the window when activated.
	public void activate() {
		active = true;
		// Assumes setInputMethodContext has already run, because statusWindow is built there.
		if (!statusWindow.isVisible())
			statusWindow.setVisible(true);
		updateStatusWindow(locale);
	}

	public void deactivate(boolean isTemporary) {
		closeLookupWindow();

		active = false;
	}

	// The window is being hidden.
	public void hideWindows() {
		closeLookupWindow();
		statusWindow.hide();
	}

	public void removeNotify() {
	}

	// Clients notify input method of the end of the composition.
	// Commit any pending composition and close the lookup window.
	public void endComposition() {
		// With an empty composition there is nothing to send, so only the list is closed.
		if (rawText.length() != 0) {
        	commit();            
		}
		closeLookupWindow();
	}

	// Dispose of any resources we have allocated.
	public void dispose() {
		closeLookupWindow();
		disposed = true;
	}

	// ControlFactory support method.

	public Object getControlObject() {
		return null;
	}

	// Private methods.

	// setup hash tables
	private void initializeTables() throws IOException {

		// Locks on the class because the map being rebuilt is static and shared by all instances.
		synchronized (getClass()) {
			// Opens the data file.
			pinyinHash = new HashMap();   
			InputStream input = getClass().getResourceAsStream(
					"ChineseTonePY.u8");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input, "UTF8"));  // add utf8 support
			String inputLine;            

			// Reads each line in turn.
			while ((inputLine = reader.readLine()) != null) {

				// Extracts the next key/value substrings.
				int snippetBreak = inputLine.indexOf("\t");
				String inputKey = inputLine.substring(0, snippetBreak);
				ArrayList inputChoices = new ArrayList();
				int i = snippetBreak + 1;
				do {
					int valueEnd = inputLine.indexOf(" ", i);
					if (valueEnd == -1) {
						valueEnd = inputLine.length();
					}
					String inputValue = inputLine.substring(i, valueEnd);
					if (inputValue.length() > 0) {
						inputChoices.add(inputValue);
					}
					i = valueEnd + 1;
				} while (i < inputLine.length());

				// Adds the key and array list to the hash.
				pinyinHash.put(inputKey.intern(), inputChoices);
			} // ends loop while more text remains
			reader.close();
		}
	}
	
	private boolean handleCharacter(char keyChar) {
        // If the character can be a part of a composition, add it to the
        // composition.
		  	if(lookupList != null){
		    	if (keyChar == ' ') {
		    		lookupSelection = 0;
					selectCandidate(lookupSelection);
					commit();
					return true;
		    	}
		    	else if (('a' <= keyChar && keyChar <= 'z') || ('A' <= keyChar && keyChar <= 'Z') || (keyChar == ':') || ('0' <= keyChar && keyChar <= '9')){	
		    		// While the list is open, a key extends the composition only if the longer
		    		// string is itself a table key. For example, a tone digit after a syllable
		    		// does this.
		    		if(pinyinHash.containsKey((rawText.toString() + keyChar).toLowerCase()) ){
			    		rawText.append(keyChar);
			    		sendText(false);	
						}
					else if (('0' <= keyChar && keyChar <= '9')){
						   // digits pick a candidate on the shown page, '0' is the tenth
						   int pick = keyChar == '0' ? 9 : keyChar - '1';
						   // A digit past the last candidate beeps and commits nothing.
						   if (lookupCandidateIndex + pick >= lookupCandidateCount) {
							   Toolkit.getDefaultToolkit().beep();
							   return true;
						   }
						   selectCandidate(pick);
						   commit();
						   closeLookupWindow();
						   return true;
					 }
					 else{
						   // Any other letter commits the first candidate on the page, then starts
						   // a new composition with that letter.
						   lookupSelection = 0; 
						   selectCandidate(lookupSelection);
						   commit();
						   rawText.append(keyChar);
						   sendText(false);
					 }
					 return true;
		    	}
		    	else if (keyChar == ',' || keyChar == '<') {
					// The page start only moves in steps of 10 from 0, so it is 0 whenever there
					// is no earlier page.
					if (lookupCandidateIndex != 0) {
						lookupCandidateIndex -= 10;
						lookupList.updateCandidates(lookupCandidateIndex);
					}
					else{
						Toolkit.getDefaultToolkit().beep();
					}
		    		return true;
		    	}
		    	else if (keyChar == '.' || keyChar == '>') {
					// Moves forward only when at least one candidate lies beyond the current page.
					if (lookupCandidateIndex + 10 < lookupCandidateCount) {
						lookupCandidateIndex += 10;
						lookupList.updateCandidates(lookupCandidateIndex);
					}
					else{
						Toolkit.getDefaultToolkit().beep();
					}
		    		return true;
		    	}
		    	else if (keyChar == '\b'){ //backspace
		    		if(rawText.length()!=0){
		    			rawText.setLength(rawText.length()-1);
		    			sendText(false);
		    			return true;
		    		}
		    	}
		    	else{
		    		// Any other character first commits the first candidate, then returns false so
		    		// the client still receives that character.
		    		if(rawText.length()!=0){
		    			lookupSelection = 0; 
						selectCandidate(lookupSelection);
						commit();
		    		}
		    	}
		   }
		   else {
			   // With no list open, only letters and ':' can start a composition. Digits and other
			   // keys go to the client, with a beep if a composition is pending. A letter first
			   // commits a candidate picked by mouse.
			   if(('a' <= keyChar && keyChar <= 'z') || ('A' <= keyChar && keyChar <= 'Z') || (keyChar == ':')) {	
					if (converted)
						commit();
					rawText.append(keyChar);
					sendText(false);
					return true; 
			    }			   			   
				else
					if(rawText.length()!=0)
						Toolkit.getDefaultToolkit().beep();
				    return false;
		   }
		   return false;
	 }

    /**
     * The text must be sent before the state is cleared, because sendText reads convertedText and
     * rawText.
     */
    private void commit() {
    	sendText(true);
	    rawText.setLength(0);
	    convertedText = null;
	    converted = false;
	    closeLookupWindow();
    }
    private void sendText(boolean committed) {
        String text;
        InputMethodHighlight highlight;
        int committedCharacterCount = 0;
        // A chosen candidate takes precedence over the typed pinyin.
        if (converted){   
        	text = convertedText;
        	highlight = InputMethodHighlight.SELECTED_CONVERTED_TEXT_HIGHLIGHT;
        }
        else if(rawText.length() > 0){   
        	text = new String(rawText);
        	highlight = InputMethodHighlight.SELECTED_RAW_TEXT_HIGHLIGHT;        	
        	//search hash for pinyin
    		String pinyin = rawText.toString().toLowerCase();
    		ArrayList foundWord;
    		foundWord = (ArrayList) pinyinHash.get(pinyin.intern());
    		if (foundWord == null ){
    			// unknown pinyin: beep and fall back to the candidates of "a"
    	 		Toolkit.getDefaultToolkit().beep(); 
    			foundWord = (ArrayList) pinyinHash.get("a");
    		}
    		lookupCandidates = new String[foundWord.size()];
    		for(int i=0; i<lookupCandidates.length; i++)
    			lookupCandidates[i] = (String) foundWord.get(i);
    		if (lookupCandidates != null) {
    			
    			lookupCandidateCount = lookupCandidates.length;
    			lookupSelection = 0; 
    			lookupCandidateIndex = 0;
    			// Each change to the raw text rebuilds the list from scratch, starting on the
    			// first page with the first candidate selected.
    			if (lookupList != null) {
    				lookupList.setVisible(false);
    				lookupList = null;
    			}
    			openLookupWindow();
    		} else {
    			Toolkit.getDefaultToolkit().beep();
    		}
        	
        }
        else{ 
        	//rawText.length() == 0 
        	text = "";
        	highlight = InputMethodHighlight.SELECTED_RAW_TEXT_HIGHLIGHT;
        	closeLookupWindow();	
        }

        AttributedString attributedText = new AttributedString(text);
        if (committed) {
            // On commit, the whole text counts as committed. Otherwise only non-empty text gets a
            // highlight, because AttributedString refuses attributes on zero-length text.
            committedCharacterCount = text.length();
        } else {
        	if(text.length() > 0){
        		 attributedText.addAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT,highlight);
        	}
        }
        inputMethodContext.dispatchInputMethodEvent(
        		  InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
        		  attributedText.getIterator(),
                  committedCharacterCount,
                  TextHitInfo.leading(text.length()), 
                  null
        );
    }
    
    /**
     * The index is relative to the shown page; for example, page 10 with index 2 selects candidate
     * 12. lookupList must be open.
     */
    void selectCandidate(int index) {
    	lookupSelection = lookupCandidateIndex + index;
        lookupList.selectCandidate(lookupSelection);
        convertedText = lookupCandidates[lookupSelection];
        converted = true;
        sendText(false);
    }

    void openLookupWindow() {
        lookupList = new LookupList(this, inputMethodContext, lookupCandidates, lookupCandidateCount);
        lookupList.selectCandidate(lookupSelection);    
    }

    void closeLookupWindow() {
        if (lookupList != null) {
            lookupList.setVisible(false);
            lookupList = null;
        }
    }
}
