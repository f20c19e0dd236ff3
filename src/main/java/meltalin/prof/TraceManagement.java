package meltalin.prof;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * This view represents a log. It lets the user handles traces in a manner that fits all the other view's.
 */
public class TraceManagement extends ScrollView {

	private TextView textview;
	private List<String> lignes;

	public TraceManagement(Context context) {
		super(context);
		init();
	}

	public TraceManagement(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TraceManagement(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setBackgroundColor(Color.DKGRAY);
		textview = new TextView(getContext());
		textview.setTypeface(Typeface.MONOSPACE);
		addView(textview);
		// Also creates the line buffer that addLine needs.
		clean();
	}

	/** nettoie le log */
	public void clean() {
		textview.setText("");
		lignes = new LinkedList<String>();
	}

	/** ajoute une ligne au log */
	public void addLine(String s) {
		lignes.add(s);
	}

	/** envoie le contenu du buffer courant a l'ecran */
	public void flush() {
		String s = "";
		// Walks the buffer backwards so the newest line comes first: after addLine("a") then
		// addLine("b"), the block is "b\na\n".
		for (int i = lignes.size() - 1; i >= 0; i--)
			s += lignes.get(i) + "\n";
		// Prepends the block, keeping earlier flushed text below; lines not yet flushed are never
		// shown.
		textview.setText(s + textview.getText());
		lignes.clear();
	}

}
