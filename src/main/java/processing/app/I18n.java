/*
 * Looks texts up once, in a bundle loaded when the class loads. When the bundle or a key is
 * missing, the source text itself comes back, so "Sketch" stays "Sketch".
 */
package processing.app;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates the IDE's texts with the bundle processing.app.i18n.Resources for the user's locale.
 *
 * 翻訳クラス
 */
public class I18n {

	/** 翻訳のバンドル (ない場合はnull) */
	static ResourceBundle i18n;

	static {
		try {
			i18n = ResourceBundle.getBundle("processing.app.i18n.Resources");
		} catch (MissingResourceException e) {
			i18n = null;
		}
	}

	/**
	 * 翻訳を返します。
	 * @param s 原文
	 * @return 翻訳 (ない場合は原文)
	 */
	public static String __(String s) {
		if (i18n == null || !i18n.containsKey(s)) {
			return s;
		}
		return i18n.getString(s);
	}
}
