/*
 * Loads up to four custom typefaces (normal, bold, italic, bold-italic) from the fonts asset
 * folder once, into static fields, and applies them to text views. getInstance creates the single
 * instance lazily. applyfont picks the typeface that matches a view's current or given style. The
 * group variants walk a view tree recursively and skip AdapterView subtrees. A typeface whose file
 * is absent stays null, and the view then keeps the typeface it already has.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

import java.io.File;

/**
 * User defined Font Customization.
 * 
 */
public class CustomFont {

	/**
	 * Each stays null unless its file exists in assets/fonts; every apply method checks for null
	 * before using it.
	 */
	private static Typeface CUSTOM_FONT_BOLD = null;
	private static Typeface CUSTOM_FONT_ITALIC = null;
	private static Typeface CUSTOM_FONT_BOLD_ITALIC = null;
	public static Typeface CUSTOM_FONT = null;

	private static CustomFont sFont = null;

	/**
	 * The context is only used on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static synchronized CustomFont getInstance(Context context) {
		if (sFont == null) {
			sFont = new CustomFont(context);
		}
		return sFont;
	}

	/**
	 * Load the custom typefaces from the "fonts" assets folder
	 * 
	 * @param context
	 *            the current context
	 */
	private CustomFont(final Context context) {

		try {

			AssetManager assetMamager = context.getAssets();

			if (assetMamager != null) {

				String fonts[] = assetMamager.list("fonts");

				for (int i = 0; i < fonts.length; i++) {

					// Only these four exact file names are loaded; any other file in the folder is
					// ignored.
					if (fonts[i].equals("normal.ttf")) {
						CUSTOM_FONT = Typeface.createFromAsset(assetMamager, "fonts" + File.separator
								+ "normal.ttf");
					} else if (fonts[i].equals("bold.ttf")) {
						CUSTOM_FONT_BOLD = Typeface.createFromAsset(assetMamager, "fonts" + File.separator
								+ "bold.ttf");
					} else if (fonts[i].equals("italic.ttf")) {
						CUSTOM_FONT_ITALIC = Typeface.createFromAsset(assetMamager, "fonts" + File.separator
								+ "italic.ttf");
					} else if (fonts[i].equals("bolditalic.ttf")) {
						CUSTOM_FONT_BOLD_ITALIC = Typeface.createFromAsset(assetMamager, "fonts" + File.separator
								+ "bolditalic.ttf");
					}

				}
			}

		} catch (Exception e) {
			// A failure is logged and loading stops; typefaces already created by then stay set.
			Logger.e("CustomFont", e);
		}

	}

	/**
	 * Sets the custom font.
	 * 
	 * @param textView
	 *            the textview
	 */
	public void applyfont(final TextView textView) {

		if (textView != null) {

			Typeface tp = textView.getTypeface();

			if (tp != null) {
				
				// The view's existing style decides which custom variant it gets, so a bold
				// TextView receives bold.ttf.
				int style = tp.getStyle();
				this.applyfont(textView, style);
				
			} else if (CUSTOM_FONT != null) {
				textView.setTypeface(CUSTOM_FONT);
			}

			// Line spacing and the paint flag are applied even when no custom typeface was loaded.
			textView.setLineSpacing(Theme.GetDimension.with(textView.getContext())
					.res(R.dimen.line_space_extra).getDimensionFloat(), 1f);

			// The OR keeps the existing paint flags and only adds the subpixel flag.
			textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	
	/**
	 * Set the font on a certain view.
	 * 
	 * @param textView
	 *            the view
	 * @param style
	 *            the style (normal, bold, etc).
	 */
	public void applyfont(final TextView textView, final int style) {

		if (textView != null) {

			// If the variant for the style is missing, the view is left as it is, with no fallback
			// to normal.ttf.
			switch (style) {
			case Typeface.BOLD:
				if (CUSTOM_FONT_BOLD != null) {
					textView.setTypeface(CUSTOM_FONT_BOLD);
				}
				break;
			case Typeface.ITALIC:
				if (CUSTOM_FONT_ITALIC != null) {
					textView.setTypeface(CUSTOM_FONT_ITALIC);
				}
				break;

			case Typeface.BOLD_ITALIC:
				if (CUSTOM_FONT_BOLD_ITALIC != null) {
					textView.setTypeface(CUSTOM_FONT_BOLD_ITALIC);
				}
				break;

			// Covers Typeface.NORMAL and any other style value.
			default:
				if (CUSTOM_FONT != null) {
					textView.setTypeface(CUSTOM_FONT);
				}
				break;
			}

		}
	}

	
	/**
	 * Apply font to group view
	 * 
	 * @param view
	 */
	public void applyGroupFont(View view) {
		if (view != null) {
			if (view instanceof TextView) {
				this.applyfont((TextView) view);
			} else if (view instanceof ViewGroup) {
				int childs = ((ViewGroup) view).getChildCount();
				for (int i = 0; i < childs; i++) {
					View curChild = ((ViewGroup) view).getChildAt(i);
					// AdapterView subtrees are not descended into, so their item views keep their
					// typefaces.
					if (!(curChild instanceof AdapterView)) {
						this.applyGroupFont(curChild);
					}
				}
			}
		}
	}

	
	/**
	 * Apply style to group view
	 * 
	 * @param view
	 * @param style
	 */
	public void applyGroupFont(View view, int style) {
		// Unlike the one-argument version, every TextView in the tree gets the same given style
		// rather than its own.
		if (view != null) {
			if (view instanceof TextView) {
				this.applyfont((TextView) view, style);
			} else if (view instanceof ViewGroup) {
				int childs = ((ViewGroup) view).getChildCount();
				for (int i = 0; i < childs; i++) {
					View curChild = ((ViewGroup) view).getChildAt(i);
					if (!(curChild instanceof AdapterView)) {
						this.applyGroupFont(curChild, style);
					}
				}
			}
		}
	}

}
