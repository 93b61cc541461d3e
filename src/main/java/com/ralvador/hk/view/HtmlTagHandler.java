package com.ralvador.hk.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/** Lists (ul/ol/li) for Html.fromHtml, which before API 24 drops them. */
public class HtmlTagHandler implements Html.TagHandler {

	// one entry per open list: 0 for ul, else the next number of the ol
	private final Stack<Integer> lists = new Stack<Integer>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
			if (opening) {
				lists.push(tag.equalsIgnoreCase("ul") ? 0 : 1);
			} else if (!lists.isEmpty()) {
				lists.pop();
			}
			newLine(output);
		} else if (tag.equalsIgnoreCase("li")) {
			newLine(output);
			if (opening) {
				for (int i = 1; i < lists.size(); i++) {
					output.append("    ");
				}
				int number = lists.isEmpty() ? 0 : lists.peek();
				if (number == 0) {
					output.append("• ");
				} else {
					output.append(number + ". ");
					lists.set(lists.size() - 1, number + 1);
				}
			}
		}
	}

	private void newLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
