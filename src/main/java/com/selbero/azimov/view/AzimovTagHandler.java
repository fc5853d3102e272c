package com.selbero.azimov.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Handles the HTML list tags Html.fromHtml leaves out: "ul" items get a bullet, "ol" items a
 * number, each on its own line.
 */
public class AzimovTagHandler implements Html.TagHandler {

	/**
	 * One entry per open list: -1 for "ul", else the last number used in that "ol".
	 */
	private final Deque<Integer> mLists = new ArrayDeque<Integer>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
			if (opening) {
				mLists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
			} else if (!mLists.isEmpty()) {
				mLists.pop();
			}
			newLine(output);
		} else if (tag.equalsIgnoreCase("li")) {
			if (opening) {
				newLine(output);
				// nested lists are indented by one tab per level
				for (int i = 1; i < mLists.size(); i++) {
					output.append("\t");
				}
				if (mLists.isEmpty() || mLists.peek() < 0) {
					output.append("\u2022 ");
				} else {
					int number = mLists.pop() + 1;
					mLists.push(number);
					output.append(number + ". ");
				}
			} else {
				newLine(output);
			}
		}
	}

	private static void newLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
