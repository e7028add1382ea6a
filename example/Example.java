import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

/**
 * A client of the input method: a window with one text area whose input context selects Chinese.
 * Run it with the jar on the class path: java -cp target/zh-tonepy-1.0.jar example/Example.java
 */
public class Example {
	public static void main(String[] args) {
		Frame frame = new Frame("Chinese Pinyin w/ Tones");
		TextArea text = new TextArea(10, 40);
		frame.add(text);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		text.requestFocus();
		text.getInputContext().selectInputMethod(Locale.CHINESE);
	}
}
