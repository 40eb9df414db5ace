// Stand-in for the SVG parser library the app was built with (vectors.VectorParser): swaps one colour in the
// SVG text, then hands the parsing and rendering to com.caverock:androidsvg.
package vectors;

import com.caverock.androidsvg.SVG;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VectorParser {

	private static final Pattern HEX = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})(?![0-9a-fA-F])");

	/**
	 * Every hex colour in the text whose RGB equals searchColor's becomes replaceColor's RGB; the picture is
	 * w x h pixels. Returns null when the text does not parse.
	 */
	public static VectorImage parse(String svg, int searchColor, int replaceColor, float w, float h) {
		Matcher m = HEX.matcher(svg);
		StringBuffer swapped = new StringBuffer();
		String replacement = String.format(Locale.US, "#%06x", replaceColor & 0xFFFFFF);
		while (m.find()) {
			String hex = m.group(1);
			if (hex.length() == 3)
				hex = new String(new char[] {hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
			boolean match = Integer.parseInt(hex, 16) == (searchColor & 0xFFFFFF);
			m.appendReplacement(swapped, match ? replacement : m.group());
		}
		m.appendTail(swapped);
		try {
			SVG document = SVG.getFromString(swapped.toString());
			// A document with a viewBox is scaled to fill the w x h picture.
			if (document.getDocumentViewBox() != null) {
				document.setDocumentWidth("100%");
				document.setDocumentHeight("100%");
			}
			return new VectorImage(document.renderToPicture(Math.round(w), Math.round(h)));
		} catch (Exception e) {
			return null;
		}
	}
}
